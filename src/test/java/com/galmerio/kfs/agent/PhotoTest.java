package com.galmerio.kfs.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.database.PhotoHandler;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.ui.screens.ImageSaveScreen;
import com.galmerio.kfs.ui.screens.NavDrawerMainActivity;
import com.galmerio.kfs.ui.screens.PhotoViewScreen;
import com.galmerio.kfs.ui.screens.RenameImageScreen;

import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** A photo taken from the Photos drawer's FAB, named, listed per device, viewed and renamed. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends AgentScreens {
	@Before
	public void signInWithCamera() throws Exception {
		signedIn("admin", "Admin2024x", "HQ1000");
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
	}

	private static void answer(int field, String text) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(field)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void photoIsTakenNamedListedViewedAndRenamed() throws Exception {
		BugReport device = printer();
		ActivityController<NavDrawerMainActivity> main = agent();
		drawer(main.get(), R.id.nav_photo_list);
		main.get().onFabClick(null);

		// the camera answers: it has written the picture where the app asked
		ActivityController<? extends Activity> save = nextController(main.get());
		IntentForResult camera = shadowOf(save.get()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(save.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
		save.pause().resume();
		idle();
		answer(R.id.txtNameValue, "toner");
		assertTrue(save.get().isFinishing());

		main.pause().resume();
		idle();
		GridView grid = main.get().findViewById(R.id.thumbnailGridView);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		PhotoViewScreen view = (PhotoViewScreen) next(main.get());
		assertEquals("toner.jpg", view.getTitle().toString());

		shadowOf(view).clickMenuItem(1); // "Rename"
		RenameImageScreen rename = (RenameImageScreen) next(view);
		answer(R.id.txtNewNameValue, "drum");
		assertTrue(rename.isFinishing());
		Vector<FileRecord> photos = new PhotoHandler(app).getPhotos(device);
		assertEquals(1, photos.size());
		assertTrue(photos.get(0).getChecksum().endsWith("/drum.jpg"));
	}
}
