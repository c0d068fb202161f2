package com.galmerio.kfs.ui.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.database.PhotoHandler;
import com.galmerio.kfs.database.ReportHandler;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.PhotoViewPagerAdapter;

import java.io.File;
import java.util.Vector;

/**
 * Shows a device's photos at full size, one page each, starting at currentId. The shown photo can
 * be renamed through RenameImageScreen or deleted.
 */
public class PhotoViewScreen extends BaseScreen {

    /**
     * Set by the screen that opens this one: the index of the first photo shown, the device and
     * its photos. RenameImageScreen sets renamedPhotoName and reloads photoList.
     */
    public static int currentId;
    public static BugReport device;
    public static Vector<FileRecord> photoList;
    public static String renamedPhotoName;

    private static final int MENU_RENAME = 1;
    private static final int MENU_DELETE = 2;

    private ViewPager pager;
    private PhotoViewPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPermissionManager(this);
        if (!allRequiredPermissionsGranted() || AppState.appContext == null || photoList == null) {
            finish();
            return;
        }
        setContentView(R.layout.photo_view_screen);
        new ToolbarHelper(this).setupToolbar();
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pager = (ViewPager) findViewById(R.id.photo_view_screen_pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                adapter.loadBitmapsOnPageChange(currentId, position);
                currentId = position;
                showTitle();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pager == null) {
            return;
        }
        // After a rename the list is reloaded, so the page of the new name is looked up.
        if (renamedPhotoName != null) {
            for (int i = 0; i < photoList.size(); i++) {
                if (new File(photoList.elementAt(i).getChecksum()).getName().equals(renamedPhotoName)) {
                    currentId = i;
                }
            }
            renamedPhotoName = null;
        }
        showPhotos();
    }

    private void showPhotos() {
        if (photoList.isEmpty()) {
            finish();
            return;
        }
        if (currentId < 0 || currentId >= photoList.size()) {
            currentId = 0;
        }
        adapter = new PhotoViewPagerAdapter(this, photoList);
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentId, false);
        showTitle();
    }

    private void showTitle() {
        setTitle(new File(photoList.elementAt(currentId).getChecksum()).getName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_RENAME, Menu.NONE, R.string.photo_view_screen_rename);
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.MENU_DELETE);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case MENU_RENAME:
                RenameImageScreen.photo = photoList.elementAt(currentId);
                startActivity(new Intent(this, RenameImageScreen.class));
                return true;
            case MENU_DELETE:
                Dialog.questionMe(this, getString(R.string.photo_view_screen_delete_confirm), R.string.MENU_DELETE,
                        R.string.STATUS_CANCEL_BUTTON, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deletePhoto();
                            }
                        }, null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void deletePhoto() {
        PhotoHandler handler = new PhotoHandler(this);
        handler.deleteReport(photoList.elementAt(currentId));
        photoList = handler.getPhotos(device);
        ReportHandler.sortByTimestamp(photoList);
        showPhotos();
    }
}
