package com.galmerio.kfs.database;

import android.content.Context;

import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.report.send.ReportQueue;
import com.galmerio.kfs.ui.components.SavingMonitor;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Class that handles Reports I/O into the phone
 */
public class ReportHandler {

	private Context context;

	public ReportHandler(Context context) {
		this.context = context;
	}

	/**
	 * Saves a report to the filesystem 
	 * @param e File data
	 * @param rt Constraints and information
	 */
	public void save(FileRecord e, BugReport rt) {
		if( e != null && rt != null) {
			// An empty checksum means no path has been assigned yet, so one is built from the
			// record and stored back as its checksum, and later reads, writes and deletes use it.
			if(e.getChecksum().equals("")) {
				e.setChecksum( buildReportPath(e, rt) );
			}
			FileHandler.writeFile(context, e.getChecksum(), e.getData());
		}
	}
	/** 
	 * Saves a query string to the filesystem 
	 * @param e Report data holding the query string
	 */
	public void saveQuery(FileRecord e) {
		if( !e.getMimeType().isEmpty() ) {
			FileHandler.writeFile(context, queryStringPath(e), e.getMimeType().getBytes());
		}
	}

	/** 
	 * Reads a report completely from the filesystem
	 * @param path Path of the file
	 * 
	 * @return File object
	 */
	public FileRecord readReport(String path) {
		// Returns null rather than a partial record when the path is a directory or a read fails;
		// callers must check for null.
		FileRecord file = new FileRecord();
		try {
			File f = new File(path);

			if( f.isFile() ) {
				file.setChecksum(path);
				// The file name is kept apart from the full path because parseFileName and
				// queryStringPath both work on the bare name.
				file.setPath( path.substring(path.lastIndexOf('/')+1) );
				byte[] data = FileHandler.readFile(context, file.getChecksum());

				String queryPath = queryStringPath(file);
				// The query sidecar is optional; with no sidecar the MIME type stays at the
				// record's default.
				if( FileHandler.fileExists(queryPath) ) {
					byte[] query = FileHandler.readFile(context, queryPath);
					file.setMimeType(new String(query));
				}
				file.setData(data);
				parseFileName(file);
			} else {
				throw new IOException(path + " is a directory.");
			}
		} catch (IOException e) {
			file = null;
			AccessLogger.getInstance().logServer("ReportHandler.readReport: " + e.getMessage(), "ERROR: ");
		}
		return file;
	}

	/**
	 * Writes a report data onto the filesystem
	 * @param file Report to write
	 * @param data Raw data
	 */
	public void writeReport(FileRecord file, byte[] data) {
		FileHandler.writeFile(context, file.getChecksum(), data);
	}

	/** 
	 * Reads a report metadata from the filesystem
	 * @param path Path of the file
	 * 
	 * @return File object, without raw data
	 */
	public FileRecord readReportHeader( String path ) {

		FileRecord file = new FileRecord();

		try {
			File f = new File(path);

			if( f.isFile() ) {
				file.setChecksum(path);
				file.setPath( path.substring(path.lastIndexOf('/')+1) );

				// Read the query
				String queryPath = queryStringPath(file);
				if( FileHandler.fileExists(queryPath) ) {
					byte[] query = FileHandler.readFile(context, queryPath);
					file.setMimeType(new String(query));
				}

				// Parse the name
				parseFileName(file);
			} else {
				throw new IOException(path + " is a directory.");
			}
		} catch (IOException e) {
			file = null;
			AccessLogger.getInstance().logServer("ReportHandler.readReport: " + e.getMessage(), "ERROR: ");
		}

		return file;
	}

	/**
	 * Returns list of reports available on the folder
	 * of the given bug report
	 * @param rt Bug report to filter reports from
	 * @return A vector of reports (without data attached)
	 */
	public Vector<FileRecord> listReports(BugReport rt) {
		// Always returns a vector, empty when rt is null or the snapshots folder is missing.
		Vector<FileRecord> ret = new Vector<FileRecord>();
		if(rt != null) {
			String contactInfo = rt.getContactInfo();
			File contactInfoFile = new File(contactInfo);
			File dir = new File(contactInfoFile.getParentFile(), "snapshots/");
			if(dir.exists()) {
				// Only .txt, .zip and .html are listed, matching the extensions formatExtension
				// produces, except ".jpg" which is never listed.
				File[] files = dir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						String nameLD = name.toLowerCase();
						return  nameLD.endsWith(".txt") || 
						nameLD.endsWith(".zip") || 
						nameLD.endsWith(".html");
					}
				});
				if(files != null) {
					for(File file : files) {
						FileRecord report = readReportHeader(file.getPath());
						if(report != null) {
							ret.addElement(report);
						}
					}
				} else {
					AccessLogger.getInstance().logDevice("No Report files found in directory", "INFO: ");
				}
			}
		}
		return ret;
	}

	/** 
	 * Deletes a report from the filesystem
	 * @param r Report data to delete
	 */
	public void deleteReport(FileRecord r) {
		String reportPath = r.getChecksum();
		File report = new File(reportPath);

		if( report.exists() ) {
			// The queue entries are dropped before the files so a queued send does not point at a
			// file that is gone.
			ReportQueue.deleteReports(r.getChecksum(), AppState.appContext);
			FileHandler.deleteFile(context, r.getChecksum());
			FileHandler.deleteFile(context, queryStringPath(r));
		}
	}

	/**
	 * Deletes all old reports of the current tracking
	 *
	 * @param rt Tracking
	 */
	public void deleteOldReports(BugReport rt) {
		if(rt != null) {
			Vector<FileRecord> reports = listReports(rt);
			for(FileRecord f: reports) {
				// The report currently being saved is fetched on each pass, so a save that starts
				// mid-loop is still protected.
				String current = SavingMonitor.getInstance().getCurrent();
				if(current != null) {
					// Only the report whose checksum equals the one being saved is kept; every
					// other report is deleted.
					if(!f.getChecksum().equals(current)) {
						deleteReport(f);
					}
					AccessLogger.getInstance().logServer("del: " + current, "DEBUG: ");
				} else {
					// No current queued image saving. Free to delete
					deleteReport(f);
				}
			}
			File contactInfoPath = new File(rt.getContactInfo());
			String snapshotDir = contactInfoPath.getParent() + "/snapshots/";
			// The whole snapshots folder is then removed recursively after the per-report deletes,
			// unless a report is being saved.
			if(SavingMonitor.getInstance().getCurrent() == null) {
				FileHandler.deleteRecursively(snapshotDir);
			}
		}
	}

	/**
	 * Creates a file name, based on the File name, type and timestamp
	 * @param r Report data to use on filename
	 * @return File name with standard extension 
	 */
	public static String buildFileName(FileRecord r) {
		String ret = "";
		if(r != null) {
			String tstampStr = "";
			try {
				// The description holds epoch milliseconds; if it is not a number the timestamp
				// part is left empty, giving "name_TYPE_.ext".
				long tstamp = Long.parseLong(r.getDescription());
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(tstamp);
				SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
				tstampStr = timestampFormat.format(cal.getTime());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			ret = r.getFileName() +
			"_" + reportTypeName(r.getFileType()) + 
			"_" + tstampStr + 
			formatExtension(r.getFileSize());
		}
		return ret;
	}

	/**
	 * Returns the integer code of the given Report Type
	 * 
	 * @param s Report Category as String
	 * @return Report Category as Integer
	 */
	public static int parseReportType(String s) {
		// Codes must match reportTypeName one for one; unknown names map to 0, which
		// reportTypeName turns back into "".
		return ( s.equalsIgnoreCase("APPLICATION_STATUS") ? 16 : (
				s.equalsIgnoreCase("DEBUG_LOG") ? 64 : (
						s.equalsIgnoreCase("FAX_REPORT") ? 128 : (
								s.equalsIgnoreCase("EVENT_LOG") ? 32 : (
										s.equalsIgnoreCase("MAINTENANCE_REPORT") ? 8 : (
												s.equalsIgnoreCase("NETWORK_STATUS_PAGE") ? 4 : ( 
														s.equalsIgnoreCase("IMAGE") ? 407 :  ( 
																s.equalsIgnoreCase("SERVICE_STATUS_PAGE") ? 2 : ( 
																		s.equalsIgnoreCase("STATUS_PAGE") ? 1 : ( 
																				s.equalsIgnoreCase("EVENT_LOG_MBA") ? 409 : (
																						s.equalsIgnoreCase("SNAPSHOT_MBA") ? 408 : 0 )))))))))));
	}

	/**
	 * Returns the integer code of the given Report Format
	 * 
	 * @param s Report Format as String
	 * @return Report Format as Integer
	 */
	public static int formatCode(String s) {
		// Accepts both a bare format word and a leading-dot extension; note "text" rather than
		// "txt" for the bare form.
		return ( s.equalsIgnoreCase("html") || s.equals(".html") ? 411 : (
				s.equalsIgnoreCase("zip") || s.equals(".zip") ? 412 : (
						s.equalsIgnoreCase("text") || s.equals(".txt") ? 410 : 0 )));
	}

	/**
	 * Reverse parsing of the file name, splitting into multiple pieces of information, and saving them into the FileRecord data
	 * 
	 * @param f Report data to be changed
	 */
	private void parseFileName(FileRecord f) {
		if(f != null) {
			try {
				String fileName = f.getPath();

				// The type is everything between the first and last underscore, so a type with
				// underscores such as EVENT_LOG survives, but a description containing '_' breaks
				// the split.
				String mimeType = fileName.substring(fileName.indexOf('_') + 1, fileName.lastIndexOf('_'));
				// The extension starts at the first dot, so a dot inside the name part would shift
				// both the extension and the timestamp.
				String fileExt = fileName.substring(fileName.indexOf('.'));
				String fileDesc = fileName.substring(0, fileName.indexOf('_'));

				f.setFileType(parseReportType(mimeType));
				f.setFileSize(formatCode(fileExt));
				f.setFileName(fileDesc);

				// The timestamp needs at least 14 digits; exactly 17 digits adds milliseconds, and
				// any other length leaves them at 0.
				String tstampStr = fileName.substring(fileName.lastIndexOf('_')+1, fileName.indexOf('.'));
				Calendar cal = Calendar.getInstance();
				int year = Integer.parseInt(tstampStr.substring(0, 4));
				// Calendar months are zero-based, hence the minus one.
				int month = Integer.parseInt(tstampStr.substring(4, 6)) - 1;
				int day = Integer.parseInt(tstampStr.substring(6, 8));
				int hour = Integer.parseInt(tstampStr.substring(8, 10));
				int min = Integer.parseInt(tstampStr.substring(10, 12));
				int sec = Integer.parseInt(tstampStr.substring(12, 14));
				int ms = 0;
				if(tstampStr.length() == 17) {
					ms = Integer.parseInt(tstampStr.substring(14, 17));
				}
				cal.set(year, month, day, hour, min, sec);
				cal.set(Calendar.MILLISECOND, ms);
				f.setDescription(String.valueOf(cal.getTimeInMillis()));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Transforms a report data into query string filename
	 * @param e Report data to convert
	 * @return Path of the QueryString file
	 */
	protected String queryStringPath(FileRecord e) {
		String path = e.getChecksum();
		// For "/a/snapshots/r.txt" this gives "/a/snapshots/queryString/r.txt.query".
		return path.substring(0, path.lastIndexOf('/') + 1) + "queryString/" + e.getPath() + ".query";
	}

	/**
	 * Builds the filesystem path for this dataset
	 * @param r Report data used to build the file path
	 * @param rt Bug report whose directory holds the snapshots
	 * @return Path of the report file
	 */
	private String buildReportPath(FileRecord r, BugReport rt) {
		String contactInfo = rt.getContactInfo();
		File contactInfoPath = new File(contactInfo);
		String reportPath = contactInfoPath.getParent() + "/snapshots/";
		// An existing path is reused, so a record keeps the same file name across saves.
		if( r.getPath().equals("") ) {
			r.setPath(buildFileName(r));
		}
		reportPath += r.getPath();
		return reportPath;
	}

	/**
	 * Sorts the given repository of files by TimeStamp, with more recent files coming first
	 * @param reports Vector of reports to sort
	 */
	public static void sortByTimestamp(Vector<FileRecord> reports) {
		// Sorts in place, newest first; records with a non-numeric description compare as equal to
		// anything.
		Collections.sort(reports, new Comparator<Object>() {
			@Override public int compare(Object o1, Object o2) {
				return compareReports((FileRecord) o1, (FileRecord) o2);
			}
			// Comparison using timestamp
			public int compareReports(FileRecord a, FileRecord b) {
				long aTstamp, bTstamp;
				try {
					aTstamp = Long.parseLong(a.getDescription());
					bTstamp = Long.parseLong(b.getDescription());
				} catch (NumberFormatException ne) {
					ne.printStackTrace();
					return 0;
				}
				if(aTstamp > bTstamp) {
					return -1;
				} else if(aTstamp < bTstamp) {
					return 1;
				}
				return 0;
			}
		});
	}

	/**
	 * Returns true if there's a report inside for this tracking
	 *
	 * @param rt Tracking
	 */
	public boolean hasReports(BugReport rt) {
		if(rt != null) {
			String contactInfo = rt.getContactInfo();
			File contactInfoFile = new File(contactInfo);
			File dir = new File(contactInfoFile.getParentFile(), "snapshots/");
			if(dir.exists()) {
				File[] files = dir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						String nameLD = name.toLowerCase();
						return  nameLD.endsWith(".txt") || 
						nameLD.endsWith(".zip") || 
						nameLD.endsWith(".html");
					}
				});
				// True as soon as one matching file exists; files are not opened or parsed.
				if(files != null && files.length > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Translates an integer report type to the corresponding label string
	 * @param rtype Report type code
	 * @return Report Type as String
	 */
	public static String reportTypeName(int rtype) {
		String ret = "";
		switch(rtype) {
		case 16 : ret = "APPLICATION_STATUS"; break;
		case 64 : ret = "DEBUG_LOG"; break;
		case 128 : ret = "FAX_REPORT"; break;
		case 32 : ret = "EVENT_LOG"; break;
		case 8 : ret = "MAINTENANCE_REPORT"; break;
		case 4 : ret = "NETWORK_STATUS_PAGE"; break;
		case 407 : ret = "IMAGE"; break;
		case 2 : ret = "SERVICE_STATUS_PAGE"; break;
		case 1 : ret = "STATUS_PAGE"; break;
		case 408 : ret = "SNAPSHOT_MBA"; break;
		case 409 : ret = "EVENT_LOG_MBA"; break;
		}
		return ret;
	}

	/**
	 * Translates an integer report format to the corresponding file extension
	 * @param rtype Report format code
	 * @return File extension as String
	 */
	protected static String formatExtension(int rtype) {
		String ret = "";
		switch(rtype) {
		case 411 : ret = ".html"; break;
		case 412 : ret = ".zip"; break;
		case 410 : ret = ".txt"; break;
		case 413 : ret = ".jpg"; break;
		}
		return ret;
	}
}
