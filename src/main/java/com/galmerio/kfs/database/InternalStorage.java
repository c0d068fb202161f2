/*
 * Wraps a Context to write, open and delete files by bare name in the app's private internal file
 * area. Failures are logged under the InternalStorage tag instead of thrown, so callers see only a
 * boolean, a null stream or nothing.
 */
package com.galmerio.kfs.database;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class InternalStorage {
    
    Context context;

    public InternalStorage(Context context) {
        this.context = context;
    }

    /**
     * MODE_PRIVATE replaces any existing content; returns true only when both write and close
     * succeed.
     */
    public boolean writeInternal(String filename, byte[] content) {
        FileOutputStream fos;
        boolean success = false;
        try {
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                fos.write(content);
                // If write throws, the stream is closed in the handler below.
                fos.close();
                success = true;
            } catch (IOException e) {
                Log.d("InternalStorage", e.getLocalizedMessage());
                e.printStackTrace();
                try {
                    fos.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            Log.d("InternalStorage", e.getLocalizedMessage());
            e.printStackTrace();
        }
        return success;
    }
        
    /**
     * Returns null when the file cannot be opened; the caller owns the returned stream and must
     * close it.
     */
    public BufferedInputStream openInputStream(String filename) {
        FileInputStream fis;
        BufferedInputStream bufString = null;
        try {
            fis = context.openFileInput(filename);
            bufString = new BufferedInputStream(fis);
        } catch (FileNotFoundException e) {
            Log.d("InternalStorage", e.getLocalizedMessage());
            e.printStackTrace();
        }
        
        return bufString;
    }

    /**
     * A failed delete, including one for a missing file, is only logged.
     */
    public void deleteInternalFile(String filename) {
        boolean success = context.deleteFile(filename);
        if(!success)
            Log.d("InternalStorage", "Unable to delete mmode task: "+filename);
    }
}
