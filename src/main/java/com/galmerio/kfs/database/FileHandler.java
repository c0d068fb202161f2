/*
 * Static helpers that read, write, append, rename and delete files for the app, most of them under
 * a KFS base directory on external storage or in private storage. Writes and deletes notify
 * MediaFileScanner so the media store follows the file system. writeFile and readFile pass paths
 * through resolveFile, which remaps paths inside the private KFS directory and creates parent
 * directories. renameFile can route through moveFile, which parks the file in a tmp folder to
 * check for case-insensitive name clashes before finishing the move.
 */
package com.galmerio.kfs.database;

import android.content.Context;
import android.os.Environment;

import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.model.TransferException;
import com.galmerio.kfs.util.MediaFileScanner;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.log.AccessLogger;
import com.google.common.io.Files;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

public class FileHandler {
	/**
	 * Returns true only if the bytes were written and the stream closed; a null or empty path
	 * gives false without touching the disk.
	 */
	public static boolean writeFile(Context context, String filepath, byte[] content) {
		boolean written = false;
		File file = resolveFile(context, filepath);

		if (file != null) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				fos.write(content);
				written = true;
			} catch (IOException e) {
				AccessLogger.getInstance().logServer(" FileHandler.write: " + e.getMessage(), "ERROR: ");
			} finally {
				try {
					if (fos != null) {
						fos.close();
						// The media scan runs after any successful close, even when the write
						// itself failed.
						new MediaFileScanner(context).scanFile(file);
					}
				} catch (IOException e) {
					written = false;
					e.printStackTrace();
				}
			}
		}
		return written;
	}

	/**
	 * Opens the path in append mode, creating the file if needed; context is unused and failures
	 * are only printed, so callers get no signal.
	 */
	public static void appendFile(Context context, String file, byte[] bytes) {
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file, true));
			bos.write(bytes);
			bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns an empty array for a null or empty path, while a missing file raises
	 * FileNotFoundException to the caller; the file is copied in 100 KiB chunks and held whole in
	 * memory.
	 */
	public static byte[] readFile(Context context, String filepath) throws IOException {
		byte[] returnData = new byte[0];
		if (filepath != null && !filepath.isEmpty()) {
			ByteArrayOutputStream ous = null;
			InputStream ios = null;
			try {
				// resolveFile also creates parent directories, even though this is a read.
				File file = resolveFile(context, filepath);
				ios = new FileInputStream(file);
				ous = new ByteArrayOutputStream();
				byte[] buffer = new byte[100 * 1024];
				int read = 0;
				while ((read = ios.read(buffer)) != -1) {
					ous.write(buffer, 0, read);
				}
				returnData = ous.toByteArray();
			} finally {
				if (ous != null) {
					ous.close();
				}

				if (ios != null) {
					try {
						ios.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return returnData;
	}

	/**
	 * The delete result is not checked; the media store entry is removed either way.
	 */
	public static void deleteFile(Context context, String filepath) {
	    if (filepath != null && !filepath.isEmpty()) {
            File myFile = new File(filepath);
            myFile.delete();
            new MediaFileScanner(context).removeFromMediaStore(myFile);
	    }
	}

    /**
     * Children are deleted first so each directory is empty when its own delete runs; a null
     * listing is logged and the delete is still attempted.
     */
    public static void deleteRecursively(String dirpath) {
        File file = new File(dirpath);
        if(file.exists()) {
            if (file.isDirectory()) {
                if (file.listFiles() != null) {
                    for (File child : file.listFiles())
                        deleteRecursively(child.getPath());
                } else {
                    AccessLogger.getInstance().logDevice("No Files found in directory", "INFO: ");
                }
            }
            file.delete();
            new MediaFileScanner(AppState.appContext).removeFromMediaStore(file);
        }
    }

	/**
	 * Without trickyCheck the rename happens only when the target name is free and renameTo's
	 * result is ignored, so a clash is silent; with it, a clash raises TransferException.
	 */
	public static void renameFile(Context context, String filePath, String newName, boolean trickyCheck) throws TransferException, IOException {
		if (filePath!=null && !filePath.isEmpty() && newName!=null && !newName.isEmpty()) {
			File file = new File(filePath);
            File newFile = new File(file.getParentFile(), newName);
            if(trickyCheck) {
                /*
                 * Moves the file to the new name through a temporary folder,
                 * failing if the folder already holds a file of that name (ignoring case).
                 */
                moveFile(file, newFile);
            } else {
                if(!newFile.exists()) {
                    file.renameTo(newFile);
                }
            }
		}
	}
	
	/**
	 * Moving the source into tmp first takes its name out of the folder, so a case-only rename
	 * such as a.xml to A.xml does not match itself in containsFileNamed; if another entry does
	 * match, the file is moved back and TransferException is thrown.
	 */
	private static void moveFile(File file, File newFile) throws TransferException, IOException {
		// Last path segment of the target, which is the new name.
		String name1 = newFile.getAbsolutePath().substring(newFile.getAbsolutePath().lastIndexOf('/')+1);
		File tempPath = new File(file.getParent() + "/tmp");
		File dirFile = new File(file.getParent());
		if(!tempPath.exists()) {
			tempPath.mkdirs();
		}
		File tempfile = new File(tempPath.getAbsolutePath() + "/" + name1);
		File remfile = new File(file.getParent() +"/"+ name1);
		try {
			Files.move(file, tempfile);
			if (containsFileNamed(dirFile, name1)) {
				Files.move(tempfile,file);
				throw new TransferException();
			} else {
				Files.move(tempfile, remfile);
			}
		} finally {
			// Deletes tmp only when it is empty, since File.delete does not remove a non-empty
			// directory.
			if (tempPath.exists()) {
				tempPath.delete();
			}
		}
	}

	/**
	 * Whole-name match, ignoring case, among the direct entries of f.
	 */
	public static boolean containsFileNamed(File f, final String filename) {
		return f.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.equalsIgnoreCase(filename);
			}
		}).length>0;
	}

	public static boolean fileExists(String fileName) {
		String name = fileName;
		if(name!=null && !name.isEmpty()) {
			File f = new File(fileName);
			return f.exists();
		} else {
			return false;
		}
	}

	/**
	 * Returns 0 for a null or empty path, the same value File.lastModified gives for a missing
	 * file.
	 */
	public static long lastModified(String filepath) {
		String name = filepath;
		if(name!=null && !name.isEmpty()) {
			File f = new File(filepath);
			return f.lastModified();
		} else {
			return 0;
		}
	}

	/**
	 * Uses KFS on external storage when the SD card is mounted, else the private KFS directory;
	 * with no context it returns the absolute path of an empty File, which is the process working
	 * directory.
	 */
	public static String getBasePath(Context context) {
		File file;
		if(DeviceInfo.isSdCardMounted()) {
			file = new File(Environment.getExternalStorageDirectory(), "KFS/");
			if(!file.exists()) {
				file.mkdirs();
			}
		} else {
			if(context != null) {
				file = context.getDir("KFS", Context.MODE_PRIVATE);
			} else {
				file = new File("");
				AccessLogger.getInstance().logServer("FileHandler.getBasePath: Context is null.", "ERROR: ");
			}
		}
		return file.getAbsolutePath();
	}

    public static String buildXmlPath(Context context, String filename, String name) {
        return getBasePath(context) + "/" + filename + "/" + name + ".xml";
    }

    private static File resolveFile(Context context, String filepath) {
        File result = null;
        if (filepath != null && !filepath.isEmpty()) {
            if (context != null) {
                File actualPath = context.getDir("KFS", Context.MODE_PRIVATE);
                String path = actualPath.getAbsolutePath();
                if (filepath.startsWith(path)) {
                    // Example: for a path ending KFS/setting_files/a.xml, indexOf points at K,
                    // startIndex is one before it and endIndex lands on the slash after KFS, so
                    // relpath is /setting_files/a.xml and is appended to the private directory.
                    int startIndex = filepath.indexOf("KFS/") - 1;
                    String targetPath = "KFS/";
                    int endIndex = startIndex + targetPath.length();
                    String relpath = filepath.substring(endIndex);
                    result = new File(actualPath.getAbsolutePath() + relpath);
                    result.getParentFile().mkdirs();
                } else {
                    result = new File(filepath);
                    result.getParentFile().mkdirs();
                }
            } else {
                result = new File(filepath);
                result.getParentFile().mkdirs();
            }
        }
        return result;
    }

    public static File existingFile(String filename) {
        File file = new File(filename);
        if(file.exists()) {
            return file;
        } else {
            return null;
        }
    }

    /**
     * Converts the long length to int through its decimal string, so a length above
     * Integer.MAX_VALUE makes parseInt throw NumberFormatException; null gives 0.
     */
    public static int fileSize(File file) {
        int n = 0;
        if (file != null) {
            long l = file.length();
            n = Integer.parseInt(String.valueOf(l / 1));
        }
        return n;
    }

    /**
     * Same layout as buildXmlPath: base, dir and filename joined with slashes, plus .xml.
     */
    public static String buildXmlPathWithBase(Context context, String dir, String filename) {
        return FileHandler.getBasePath(context) + "/" + dir + "/" + filename + ".xml";
    }

}
