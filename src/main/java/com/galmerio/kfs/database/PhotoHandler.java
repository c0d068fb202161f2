/*
 * Stores and looks up JPEG photos kept in a photos folder beside each bug report, where that
 * folder is the sibling "photos" directory of the file named by the report's getContactInfo().
 * Each photo is a .jpg file plus a companion query file, located through the inherited
 * queryStringPath, that holds "?time=" followed by the photo's modification time in seconds.
 * savePhoto rotates the picture by its EXIF orientation when needed, writes both files and then
 * deletes the source. readReportHeader and readReport rebuild a FileRecord from those files, and
 * the lookup methods list the folder and build records through readReportHeader. writePhoto
 * renames both files together, and parseFileName derives a default name from the record's
 * millisecond description.
 */
package com.galmerio.kfs.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.model.TransferException;
import com.galmerio.kfs.util.BitmapUtils;
import com.galmerio.kfs.log.AccessLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Vector;

public class PhotoHandler extends ReportHandler
{
    /**
     * Passed to every FileHandler read and write call; the same context also goes to
     * ReportHandler.
     */
    private Context context;

    public PhotoHandler( Context in_context )
    {
        super( in_context );
        this.context = in_context;
    }

    //return a list of report for all the photos inside a bug report
    public Vector<FileRecord> getPhotos( BugReport inBug )
    {
        Vector<FileRecord> out_list = new Vector<FileRecord>();

        if ( inBug != null )
        {
            String contactInfo = inBug.getContactInfo();
            File contactFile = new File( contactInfo );
            // The photos folder sits next to the contact-info file: for a contact path
            // /base/r1/info this is /base/r1/photos.
            File photoDirectory = new File( contactFile.getParentFile(), "photos/" );
            if ( photoDirectory.exists() )
            {
                // Only names ending in .jpg, in any letter case, are listed, so query files and
                // anything else in the folder are skipped.
                File[] fileList = photoDirectory.listFiles( new FilenameFilter()
                {
                    public boolean accept( File dir, String name )
                    {
                        return name.toLowerCase().endsWith( ".jpg" );
                    }
                } );
                // listFiles gives no fixed order, so the returned vector follows whatever order
                // the file system reports.
                for ( File fileListItem : fileList )
                {
                    FileRecord photo = readReportHeader( fileListItem.getPath() );
                    // Files whose header cannot be read come back from readReportHeader as null
                    // and are left out.
                    if ( photo != null )
                    {
                        out_list.addElement( photo );
                    }
                }
            }
        }
        return out_list;
    }

    //Returns a Vector of BugReport that match a search criteria
    public Vector<BugReport> filterReports( String inFilterString, Vector<BugReport> inReportList )
    {
        // A report matches when its user name contains the filter or when any of its photo file
        // names does, both tests ignoring case; an empty filter matches every report that has a
        // photos folder.
        Vector<BugReport> out_list = new Vector<BugReport>();
        if ( inReportList != null )
        {
            Iterator<BugReport> bugListIter = inReportList.iterator();
            while ( bugListIter.hasNext() )
            {
                BugReport report = bugListIter.next();
                String contactInfo = report.getContactInfo();
                File contactFile = new File( contactInfo );
                File photoDirectory = new File( contactFile.getParentFile(), "photos/" );
                // Reports without a photos folder are never returned, even when the user name
                // matches.
                if ( photoDirectory.exists() )
                {
                    if ( report.getUserName().toLowerCase().contains( inFilterString.toLowerCase() ) )
                    {
                        File[] fileList = photoDirectory.listFiles( new FilenameFilter()
                        {
                            public boolean accept( File dir, String name )
                            {
                                return name.toLowerCase().endsWith( ".jpg" );
                            }
                        } );
                        // On a user-name match the report is added as long as the folder could be
                        // listed, even if it holds no .jpg files.
                        if ( fileList != null )
                        {
                            out_list.add( report );
                        }
                    }
                    else
                    {
                        File[] fileList = photoDirectory.listFiles( new FilenameFilter()
                        {
                            public boolean accept( File in_dir, String in_name )
                            {
                                return in_name.toLowerCase().endsWith( ".jpg" );
                            }
                        } );
                        for ( File fileListItem : fileList )
                        {
                            FileRecord photo = readReportHeader( fileListItem.getPath() );
                            if ( photo != null )
                            {
                                // getPath holds only the file name here, as readReportHeader sets
                                // it, so the filter is matched against names like a.jpg rather
                                // than full paths.
                                if ( photo.getPath().toLowerCase().contains( inFilterString.toLowerCase() ) )
                                {
                                    out_list.add( report );
                                    // Stopping at the first matching photo adds each report at
                                    // most once.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return out_list;
    }

    /**
     * Returns header records for the photos of inBug whose file name contains inFilterString,
     * ignoring case; a null report or a missing folder gives an empty vector.
     */
    public Vector<FileRecord> findPhotosByName( String inFilterString, BugReport inBug )
    {
        Vector<FileRecord> out_list = new Vector<FileRecord>();
        if ( inBug != null )
        {
            String contactInfo = inBug.getContactInfo();
            File contactFile = new File( contactInfo );
            File photoDirectory = new File( contactFile.getParentFile(), "photos/" );
            if ( photoDirectory.exists() )
            {
                File[] fileList = photoDirectory.listFiles( new FilenameFilter()
                {
                    public boolean accept( File dir, String name )
                    {
                        return name.toLowerCase().endsWith( ".jpg" );
                    }
                } );
                for ( File fileListItem : fileList )
                {
                    String fileName = fileListItem.getName();
                    if ( fileName.toLowerCase().contains( inFilterString.toLowerCase() ) )
                    {
                        // The header, including its query file, is read only for names that match
                        // the filter.
                        FileRecord photo = readReportHeader( fileListItem.getPath() );
                        out_list.add( photo );
                    }
                }
            }
        }
        return out_list;
    }

    /**
     * Returns the header of the first .jpg, in listing order, that can be read, or null when the
     * report is null, has no photos folder, or no header reads.
     */
    public FileRecord getFirstPhoto( BugReport inBug )
    {
        FileRecord out_photo = null;
        if ( inBug != null )
        {
            String contactInfo = inBug.getContactInfo();
            File contactFile = new File( contactInfo );
            File photoDirectory = new File( contactFile.getParentFile(), "photos/" );
            if ( photoDirectory.exists() )
            {
                File[] fileList = photoDirectory.listFiles( new FilenameFilter()
                {
                    public boolean accept( File dir, String name )
                    {
                        return name.toLowerCase().endsWith( ".jpg" );
                    }
                } );
                for ( File fileListItem : fileList )
                {
                    out_photo = readReportHeader( fileListItem.getPath() );
                    if ( out_photo != null )
                    {
                        break;
                    }
                }
            }
        }
        return out_photo;
    }

    /**
     * Builds a full record for one photo, including its bytes, and returns null after logging when
     * the path is not a regular file or a read fails. The checksum field holds the full path and
     * the path field only the file name.
     */
    @Override
    public FileRecord readReport( String inFilePath )
    {
        FileRecord photo = new FileRecord();
        try
        {
            // isFile is false for missing paths as well as directories, so both end in the same
            // logged error.
            if ( !( new File( inFilePath ) ).isFile() )
            {
                throw new IOException( inFilePath + " is a directory." );
            }
            photo.setChecksum( inFilePath );
            byte fileBuffer[] = null;
            fileBuffer = FileHandler.readFile( context, photo.getChecksum() );
            photo.setData( fileBuffer );
            photo.setPath( ( new File( inFilePath ) ).getName() );
            // The query file is optional; without it the mime type and description keep their
            // FileRecord defaults.
            String queryFile = queryStringPath( photo );
            if ( FileHandler.fileExists( queryFile ) )
            {
                byte[] queryBuffer = FileHandler.readFile( context, queryFile );
                // Load query string
                photo.setMimeType( new String( queryBuffer ) );
                String queryStr = new String( queryBuffer );
                // The text after '=' is seconds, so "?time=1234" gives the description "1234000",
                // in milliseconds, which parseFileName later formats.
                photo.setDescription( String.valueOf( Long.parseLong( queryStr.substring( queryStr.indexOf( '=' ) + 1 ) ) * 1000 ) );
            }
            // savePhoto and readReportHeader set the same two constants, so records from all three
            // paths agree.
            photo.setFileType( 407 );
            photo.setFileSize( 413 );
            // The record's file name is the grandparent folder's name: for /base/r1/photos/a.jpg
            // it is r1.
            photo.setFileName( ( new File( inFilePath ) ).getParentFile().getParentFile().getName() );
        }
        catch ( IOException e )
        {
            photo = null;
            AccessLogger.getInstance().logServer( "PhotoHandler.readReport: " + e.getMessage(), "ERROR: " );
        }

        return photo;
    }

    public void savePhoto( String inFilePath, String inName, BugReport inBug )
    {
        try
        {
            // The record takes the report's user name as its file name, and the source file's
            // modification time goes into both the mime type and the description.
            FileRecord photo = new FileRecord();
            photo.setFileName( inBug.getUserName() );
            photo.setFileType( 407 );
            photo.setFileSize( 413 );
            long photoModifiedMillis = FileHandler.lastModified( inFilePath );
            // Seconds go into the query string and milliseconds into the description: a
            // lastModified of 1234567 gives "?time=1234" and "1234567", so a later
            // readReportHeader recovers 1234000 and the sub-second part is lost.
            photo.setMimeType( "?time=" + photoModifiedMillis / 1000 );
            photo.setDescription( String.valueOf( photoModifiedMillis ) );

            byte[] picByteArray = FileHandler.readFile( context, inFilePath );

            //Check the exif to rotate the picture if needed
            ExifInterface exif = new ExifInterface( inFilePath );
            int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
            // Only the three pure rotations cause re-encoding; mirrored orientations and
            // ORIENTATION_NORMAL keep the original bytes.
            boolean needRotate = orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_180
                    || orientation == ExifInterface.ORIENTATION_ROTATE_270;
            if ( needRotate )
            {
                // The whole image is decoded into memory and the rotated bitmap is re-encoded as
                // JPEG at quality 100, so the stored bytes differ from the source file.
                Bitmap bitmap = BitmapUtils.rotateImage( inFilePath, BitmapFactory.decodeByteArray( picByteArray, 0, picByteArray.length ) );
                ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                bitmap.compress( Bitmap.CompressFormat.JPEG, 100, outstr );
                bitmap.recycle();
                picByteArray = outstr.toByteArray();
                outstr.close();
            }

            photo.setData( picByteArray );
            // An empty name asks for a generated one, a name without .jpg gets it appended (shot
            // becomes shot.jpg), and a name ending in .jpg is kept; a null name leaves the path as
            // FileRecord initialises it for buildReportPath to handle.
            if ( inName != null )
            {
                if ( inName.equals( "" ) )
                {
                    photo.setPath( parseFileName( photo ) );
                }
                else if ( !inName.endsWith( ".jpg" ) )
                {
                    photo.setPath( inName + ".jpg" );
                }
                else
                {
                    photo.setPath( inName );
                }
            }
            // The target is built only after the path is settled, because buildReportPath appends
            // that path to the photos folder.
            photo.setChecksum( buildReportPath( photo, inBug ) );
            // The source file is deleted only when both the image and its query file have been
            // written, so a failed write leaves the original in place.
            if ( FileHandler.writeFile( context, photo.getChecksum(), photo.getData() )
                    && FileHandler.writeFile( context, queryStringPath( photo ), photo.getMimeType().getBytes() ) )
            {
                FileHandler.deleteFile( context, inFilePath );
            }
        }
        catch ( IOException e )
        {
            AccessLogger.getInstance().logServer( "PhotoHandler.savePhoto: " + e.getMessage(), "ERROR: " );
        }
    }

    /**
     * Renames a stored photo and its query file to inNewName, adding .jpg when it is missing, and
     * returns the name used; a null name, or an empty one that becomes just .jpg, falls back to
     * parseFileName. With a null photo nothing is renamed and inNewName comes back unchanged.
     */
    public String writePhoto( FileRecord inPhoto, String inNewName, boolean inOverwrite )
            throws TransferException, IOException
    {
        if ( inPhoto != null )
        {
            if ( inNewName == null )
            {
                inNewName = parseFileName( inPhoto );
            }
            else
            {
                if ( !inNewName.endsWith( ".jpg" ) )
                {
                    inNewName += ".jpg";
                }
                // Checked after the suffix is added, so both "" and ".jpg" arrive here.
                if ( inNewName.equals( ".jpg" ) )
                {
                    inNewName = parseFileName( inPhoto );
                }
            }
            FileHandler.renameFile( context, inPhoto.getChecksum(), inNewName, inOverwrite );
            // The query file is renamed to the new photo name plus .query, for example
            // x.jpg.query; the overwrite flag applies to both renames.
            FileHandler.renameFile( context, queryStringPath( inPhoto ), inNewName + ".query", inOverwrite );
        }
        return inNewName;
    }

    /**
     * Names a new file under the base folder after the current time in milliseconds; two calls
     * within the same millisecond give the same path.
     */
    public String newPhotoPath()
    {
        return FileHandler.getBasePath( context ) + "/" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Deletes each photo through the inherited deleteReport and then removes the photos folder
     * along with whatever is left in it.
     */
    public void deletePhotos( BugReport inBug )
    {
        if ( inBug != null )
        {
            Vector<FileRecord> allPhotos = getPhotos( inBug );
            Iterator<FileRecord> iter = allPhotos.iterator();
            while ( iter.hasNext() )
            {
                FileRecord photo = iter.next();
                deleteReport( photo );
            }
            File contactFile = new File( inBug.getContactInfo() );
            String photoFolderName = contactFile.getParent() + "/photos/";
            FileHandler.deleteRecursively( photoFolderName );
        }
    }

    /**
     * Returns <folder of the contact-info file>/photos/<path>, first filling in a generated name
     * when the record's path is empty; the record is changed in place.
     */
    private String buildReportPath( FileRecord inPhoto, BugReport inBug )
    {
        String contactInfo = inBug.getContactInfo();
        File contactFile = new File( contactInfo );
        String reportName = contactFile.getParent();
        if ( inPhoto.getPath().equals( "" ) )
        {
            inPhoto.setPath( parseFileName( inPhoto ) );
        }
        reportName += "/photos/" + inPhoto.getPath();
        return reportName;
    }

    /**
     * Builds <fileName>_<time><extension>, where time is the millisecond description formatted as
     * yyyyMMddHHmmssSSS in the default time zone and the extension comes from formatExtension
     * applied to the file size field.
     */
    private String parseFileName( FileRecord inPhoto )
    {
        String out_name = "";
        if ( inPhoto != null )
        {
            String data = "";
            try
            {
                long photoMillisTime = Long.parseLong( inPhoto.getDescription() );
                Calendar photoDate = Calendar.getInstance();
                photoDate.setTimeInMillis( photoMillisTime );
                SimpleDateFormat formatter = new SimpleDateFormat( "yyyyMMddHHmmssSSS" );
                data = formatter.format( photoDate.getTime() );
            }
            catch ( NumberFormatException e1 )
            {
                // A missing or non-numeric description ends up here and leaves the time part
                // empty, giving names such as r1_ followed by the extension.
                e1.printStackTrace();
            }
            out_name = inPhoto.getFileName() + "_" + data + formatExtension( inPhoto.getFileSize() );
        }
        return out_name;
    }

    /**
     * Works like readReport but never loads the image bytes, so listing photos reads only each
     * query file.
     */
    @Override
    public FileRecord readReportHeader( String inFilePath )
    {
        FileRecord photo = new FileRecord();
        try
        {
            if ( !( new File( inFilePath ) ).isFile() )
            {
                throw new IOException( inFilePath + " is a directory." );
            }

            photo.setChecksum( inFilePath );
            photo.setPath( ( new File( inFilePath ) ).getName() );
            String queryFile = queryStringPath( photo );
            if ( FileHandler.fileExists( queryFile ) )
            {
                byte[] queryBuffer = FileHandler.readFile( context, queryFile );
                // Load query string
                photo.setMimeType( new String( queryBuffer ) );
                String queryStr = new String( queryBuffer );
                photo.setDescription( String.valueOf( Long.parseLong( queryStr.substring( queryStr.indexOf( '=' ) + 1 ) ) * 1000 ) );
            }

            photo.setFileType( 407 );
            photo.setFileSize( 413 );
            photo.setFileName( ( new File( inFilePath ) ).getParentFile().getParentFile().getName() );
        }
        catch ( IOException e )
        {
            photo = null;
            AccessLogger.getInstance().logServer( "PhotoHandler.readReport: " + e.getMessage(), "ERROR: " );
        }

        return photo;
    }

    /**
     * True only when the photos folder holds at least one .jpg; query files on their own do not
     * count.
     */
    public boolean hasPhotos( BugReport inBug )
    {
        boolean out_hasPhotos = false;
        if ( inBug != null )
        {
            String contactInfo = inBug.getContactInfo();
            File contactFile = new File( contactInfo );
            File photoDirectory = new File( contactFile.getParentFile(), "photos/" );
            if ( photoDirectory.exists() )
            {
                File[] fileList = photoDirectory.listFiles( new FilenameFilter()
                {
                    public boolean accept( File dir, String name )
                    {
                        return name.toLowerCase().endsWith( ".jpg" );
                    }
                } );
                if ( fileList.length > 0 )
                {
                    out_hasPhotos = true;
                }
            }
        }
        return out_hasPhotos;
    }
}
