/*
 * Manages saved template files under a setting_files folder inside FileHandler's base path,
 * arranged in one level of subfolders. The single instance comes from getInstance, which also sets
 * and creates that folder, so the other methods rely on basePath being set. saveTemplate encodes
 * the current template from MModeListScreen's static state and writes it after a free-space check.
 * The listing, search and count methods scan the subfolders for .xml names to enforce a file limit
 * and detect existing files.
 */
package com.galmerio.kfs.database;

import android.content.Context;

import com.galmerio.kfs.ui.screens.MModeListScreen;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.device.DeviceInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

public class SettingFiles extends FileHandler {

    private Context context = null;
    private String basePath = null;
    private static SettingFiles instance = null;

    private SettingFiles(Context context) {
        this.context = context;
    }

    /**
     * synchronized so concurrent first calls build only one instance; initPaths runs before the
     * instance is returned.
     */
    public static synchronized SettingFiles getInstance(Context context) {
        if (instance == null) {
            instance = new SettingFiles(context);
            instance.initPaths();
        }
        return instance;
    }

    /**
     * basePath ends with a slash, which saveTemplate relies on when it appends the subfolder.
     */
    private void initPaths() {
        basePath = getBasePath(context) + "/setting_files/";
        File f = new File(basePath);
        f.mkdirs();
    }

    public String getBasePath() {
        return basePath;
    }

    /**
     * Returns false for an empty encoding or too little space; otherwise true, since writeFile's
     * own result is not checked.
     */
    public boolean saveTemplate(String subfolder, String filename, boolean all, String label) {
        String path = basePath +subfolder + File.separator;
        File dir = new File(path);
        dir.mkdirs();
        path = dir.getAbsolutePath()+ File.separator + filename;
        byte[ ] templateinBytes;
        if(all)
            templateinBytes = MModeListScreen.savedTemplate.encodeFullTemplate();
        else
            templateinBytes = MModeListScreen.savedTemplate.encodeSubset(MModeListScreen.selectedModes.keySet());
        if(templateinBytes.length > 0){
            //Check if there's enough free storage
            if(hasSpaceFor(templateinBytes.length)){
                writeFile(this.context, path, templateinBytes);
                // A subset counts as complete when it covers every displayed mode except the
                // action entries, e.g. 10 displayed, 2 actions and 8 selected; then saveAll is set
                // and the file name and label are saved as the configuration.
                if(all || MModeListScreen.selectedModes.size() == (MModeListScreen.modesToDisplay.size() - MModeListScreen.actionCount)){
                    MModeListScreen.saveAll = true;
                    AppPreferences.saveConfiguration(context, filename, label);
                }
                return true;
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Only the direct .xml entries of one subfolder, with the extension matched ignoring case; a
     * missing subfolder gives an empty list.
     */
    public Vector<File> listXmlFiles(String subfolder) {
        File dir = new File(basePath, subfolder);
        Vector<File> files = new Vector<File>();
        if(dir.exists()) {
            File[] xmlfiles = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toLowerCase(Locale.ENGLISH).endsWith(".xml");
                }
            });
            if(xmlfiles != null) {
                for(File xmlfile : xmlfiles) {
                    files.add(xmlfile);
                }
            }
        }
        return files;
    }

    /**
     * A subfolder whose name contains keyWord, case-sensitively, adds all its XML files; any other
     * subfolder adds only XML files whose names contain keyWord ignoring case. For keyWord abc,
     * folder abc_1 yields every .xml in it while folder other yields only names like myABC.xml;
     * plain files in the base folder list as null and add nothing.
     */
    public Vector<File> searchFiles(final String keyWord) {
        File dir = new File(this.basePath);
        Vector<File> files = new Vector<File>();
        File[] subDirs = dir.listFiles();
        if(subDirs != null) {
            for(File subDir : subDirs) {
                if(subDir.isDirectory() && subDir.getName().contains(keyWord)) {
                    File[] xmlfiles = subDir.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.toLowerCase(Locale.ENGLISH).endsWith(".xml");
                        }
                    });
                    if(xmlfiles != null) {
                        files.addAll(Arrays.asList(xmlfiles));
                    }
                } else {
                    File[] xmlfiles = subDir.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            if (name.toLowerCase().contains(keyWord.toLowerCase())) {
                                return name.toLowerCase(Locale.ENGLISH).endsWith(".xml");
                            }
                            return false;
                        }
                    });
                    if(xmlfiles != null) {
                        files.addAll(Arrays.asList(xmlfiles));
                    }
                }
            }
        }
        return files;
    }

    /**
     * Lists the XML files in the sub-directories of the base path, excluding the files directly in /setting_files/
     */
    public Vector<File> listSubdirectoryFiles() {
        File dir = new File(basePath);
        Vector<File> files = new Vector<File>();
        File[] subDirs = dir.listFiles();
        if(subDirs != null) {
            for(File subDir : subDirs) {
                if(subDir.isDirectory()) {
                    File[] xmlfiles = subDir.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.toLowerCase(Locale.ENGLISH).endsWith(".xml");
                        }
                    });
                    if(xmlfiles != null) {
                        files.addAll(Arrays.asList(xmlfiles));
                    }
                }
            }
        }
        return files;
    }

    /**
     * Returns the number of files stored.
     * @return Number of files stored.
     */
    public int countFiles() {
        return listSubdirectoryFiles().size();
    }

    /**
     * Returns true if the number of stored files has reached the limit.
     * @return True if this list has reached maximum limit, false otherwise.
     */
    public boolean isLimitReached() {
        // The limit is 100 XML files across the subfolders, and reaching exactly 100 already
        // counts as full.
        return (countFiles() >= 100);
    }

    /**
     * filename is compared with the whole name, extension included, ignoring case, so it must
     * carry .xml to match.
     */
    public boolean containsFile(String subfolder, String filename) {
        Vector<File> files = listXmlFiles(subfolder);
        for(File file: files) {
            if(file.getName().equalsIgnoreCase(filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if there's enough free storage for the incoming template
     */
    private boolean hasSpaceFor(int fileSize){
        // Compares available storage with the encoded byte length, and equal values still count as
        // enough: 500 free for 500 bytes gives 0 and true.
        long freeSpace = DeviceInfo.getAvailableStorage() - fileSize;
        if(freeSpace >= 0)
            return true;
        else
            return false;
    }
}
