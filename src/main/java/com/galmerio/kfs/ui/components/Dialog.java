package com.galmerio.kfs.ui.components;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.log.AccessLogger;

/**
 * Static helpers for building and showing alert and progress dialogs. There is at most one wait
 * dialog at a time, held in a static field.
 */
public class Dialog {

	private static PopupWait waitDialog;
	private static ProgressDialog progressDialog;
	/**
	 * The handler is bound to the thread that first loads this class. A message with arg1 equal to
	 * 1 dismisses the progressDialog field.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1)
				dismissCurrentProgress();
		}
	};



	//////////////////////////////
	// PUBLIC DIALOG FUNCTIONS
	//////////////////////////////


	////////////////////////////////////////////////////////////
	// METHOD OVERLOAD FOR PROMPT ME DIALOG
	////////////////////////////////////////////////////////////


	/**
	 * Creates a prompt dialog with a title, dialog text, button text, and OnClickListener
	 * @param context
	 * @param title
	 * @param dialogText
	 * @param buttonText
	 * @param listener
	 */
	public static AlertDialog promptMe(final Context context, final String title,
							 final String dialogText, final String buttonText,
							 final DialogInterface.OnClickListener listener) {
		// show() can throw when the context can no longer host a window. The error is logged and
		// the dialog is still returned, so callers may receive one that is not showing.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(dialogText);
		builder.setCancelable(true);
		builder.setPositiveButton(buttonText, listener);

		final AlertDialog promptDialog = builder.create();
		try {
			promptDialog.show();

		} catch (Exception e) {
			AccessLogger.getInstance().logDevice(e.getMessage(), "ERROR: ");
		}

		return promptDialog;
	}

	/**
	 * Creates a prompt dialog with a dialog text resource ID, button text, and OnClickListener
	 * @param context
	 * @param messageResId
	 * @param buttonText
	 * @param listener
	 * @return
	 */
	public static AlertDialog promptMe(final Context context,
							 final int messageResId, final String buttonText,
							 final DialogInterface.OnClickListener listener) {
		// These overloads resolve resource ids to strings and pass a null title, so no title is
		// set.
		return promptMe(context,null, context.getResources().getString(messageResId), buttonText, listener);
	}

	/**
	 * Creates a prompt dialog with a dialog text, button resource text ID, and OnClickListener
	 * @param context
	 * @param dialogText
	 * @param buttonResId
	 * @param listener
	 * @return
	 */
	public static AlertDialog promptMe(final Context context,
							 final String dialogText, final int buttonResId,
							 final DialogInterface.OnClickListener listener) {
		return promptMe(context,null, dialogText, context.getResources().getString(buttonResId), listener);
	}

	/**
	 * Creates a prompt dialog with a dialog text resource ID, button resource text ID, and OnClickListener
	 * @param context
	 * @param messageResId
	 * @param buttonResId
	 * @param listener
	 * @return
	 */
	public static AlertDialog promptMe(final Context context,
							 final int messageResId, final int buttonResId,
							 final DialogInterface.OnClickListener listener) {
		return promptMe(context, null, context.getResources().getString(messageResId), context.getResources().getString(buttonResId), listener);
	}



	////////////////////////////////////////////////////////////
	// METHOD OVERLOAD FOR QUESTION ME DIALOG
	////////////////////////////////////////////////////////////

	/**
	 * Creates a question dialog with a title, dialog text, positive button text, negative button text,
	 * positive OnClickListener, and negative OnClickListener
	 * @param context
	 * @param title
	 * @param dialogText
	 * @param positiveText
	 * @param negativeText
	 * @param positiveListener
	 * @param negativeListener
	 * @return
	 */
	public static AlertDialog questionMe(final Context context, final String title,
							   final String dialogText, final String positiveText, final String negativeText,
							   final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {

		// The builder setup mirrors promptMe, but adds a second button wired to negativeListener.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(dialogText);
		builder.setCancelable(true);
		builder.setPositiveButton(positiveText, positiveListener);
		builder.setNegativeButton(negativeText, negativeListener);

		final AlertDialog promptDialog = builder.create();

		try {
			promptDialog.show();

		} catch (Exception e) {
			AccessLogger.getInstance().logDevice(e.getMessage(), "ERROR: ");
		}

		return promptDialog;
	}

	/**
	 * Creates a question dialog with a dialog text, positive button resource text ID, negative button resource text ID,
	 * positive OnClickListener, and negative OnClickListener
	 * @param context
	 * @param dialogText
	 * @param positiveResId
	 * @param negativeResId
	 * @param positiveListener
	 * @param negativeListener
	 */
	public static AlertDialog questionMe(final Context context,
							   final String dialogText, final int positiveResId, final int negativeResId,
							   final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
		return questionMe(context, null, dialogText, context.getResources().getString(positiveResId), context.getResources().getString(negativeResId), positiveListener, negativeListener);
	}

	/**
	 * Creates a question dialog with a title resource ID, dialog text resource ID, positive button text, negative button text,
	 * positive OnClickListener, and negative OnClickListener
	 * @param context
	 * @param titleResId
	 * @param messageResId
	 * @param positiveText
	 * @param negativeText
	 * @param positiveListener
	 * @param negativeListener
	 */
	public static AlertDialog questionMe(final Context context,
							   final int titleResId, final int messageResId,
							   final String positiveText, final String negativeText,
							   final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {

		return questionMe(context, context.getResources().getString(titleResId), context.getResources().getString(messageResId),
				positiveText, negativeText, positiveListener, negativeListener);
	}

	/**
	 * Creates a question dialog with a dialog text resource ID, positive button text, negative button text,
	 * positive OnClickListener, and negative OnClickListener
	 * @param context
	 * @param messageResId
	 * @param positiveText
	 * @param negativeText
	 * @param positiveListener
	 * @param negativeListener
	 * @return
	 */
	public static AlertDialog questionMe(final Context context,
							   final int messageResId, final String positiveText, final String negativeText,
							   final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
		return questionMe(context, null, context.getResources().getString(messageResId), positiveText, negativeText, positiveListener, negativeListener);
	}

	/**
	 * Creates a question dialog with a dialog text resource ID, positive button resource text ID, negative button resource text ID,
	 * positive OnClickListener, and negative OnClickListener
	 * @param context
	 * @param dialogResId
	 * @param positiveResId
	 * @param negativeResId
	 * @param positiveListener
	 * @param negativeListener
	 * @return
	 */
	public static AlertDialog questionMe(final Context context,
							   final int dialogResId, final int positiveResId, final int negativeResId,
							   final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
		return questionMe(context, null, context.getResources().getString(dialogResId),
				context.getResources().getString(positiveResId), context.getResources().getString(negativeResId), positiveListener, negativeListener);
	}

	/**
	 * Creates a question dialog with a title resource ID, dialog text resource ID, positive button resource text ID, negative button resource text ID,
	 * positive OnClickListener, and negative OnClickListener
	 * @param context
	 * @param titleResId
	 * @param messageResId
	 * @param positiveResId
	 * @param negativeResId
	 * @param positiveListener
	 * @param negativeListener
	 * @return
	 */
	public static AlertDialog questionMe(final Context context,
			final int titleResId, final int messageResId, final int positiveResId, final int negativeResId,
			final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
		return questionMe(context, context.getResources().getString(titleResId), context.getResources().getString(messageResId),
			context.getResources().getString(positiveResId), context.getResources().getString(negativeResId), positiveListener, negativeListener);
	}

	//////////////////////////////
	// CREATE A CUSTOM DIALOG
	//////////////////////////////

	/**
	 * Creates a dialog with a custom layout, title, positive button text, negative button text,
	 * positive OnClickListener, and negative OnClickListener.
	 * @param context
	 * @param layout
	 * @param title
	 * @param positiveText
	 * @param negativeText
	 * @param positiveListener
	 * @param negativeListener
	 * @return
	 */
	public static AlertDialog createDialogForView(final Context context,
										View layout, final String title,
										final String positiveText, final String negativeText,
										final DialogInterface.OnClickListener positiveListener,
										final DialogInterface.OnClickListener negativeListener) {
		// Unlike the one-button variant, this builds the dialog but does not show it; the caller
		// must call show().
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		builder.setCancelable(true);
		// A null button text leaves that button out entirely. An empty string still adds one.
		if (positiveText != null) {
			builder.setPositiveButton(positiveText, positiveListener);
		}
		if (negativeText != null) {
			builder.setNegativeButton(negativeText, negativeListener);
		}
		final AlertDialog dialog = builder.create();
		// Touching outside is ignored, but the back key can still cancel the dialog because it
		// stays cancelable.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				// Consume the search key
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
		if(title != null){
			// The title is set on the built dialog rather than through the builder, so a null
			// title leaves the dialog without one.
			dialog.setTitle(title);
		}
		return dialog;
	}

	/**
	 * Creates a dialog with only one button.
	 * @param context
	 * @param layout
	 * @param title - can be null
	 * @param buttonText
	 * @param clickListener
	 * @return
	 */
	public static AlertDialog createDialogForView(final Context context, View layout, final String title,
			final String buttonText, final DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout);
		builder.setCancelable(true);
		// Here an empty button text is treated like null and no button is added. This variant
		// shows the dialog immediately.
		if (buttonText != null && buttonText.length() > 0) {
			builder.setPositiveButton(buttonText, clickListener);
		}
		final AlertDialog dialog = builder.create();
		if(title != null) {
			dialog.setTitle(title);
		}
		try {
			dialog.show();
		} catch (Exception e) {
			AccessLogger.getInstance().logDevice(e.getMessage(), "ERROR: ");
		}
		return dialog;
	}


	/**
	 * Creates a dialog with only one button.
	 * @param context
	 * @param layout
	 * @param titleId
	 * @param buttonTextId
	 * @param clickListener
	 * @return
	 */
	public static AlertDialog createDialogForView(final Context context, View layout, final int titleId,
								   final int buttonTextId, final DialogInterface.OnClickListener clickListener) {
		return  createDialogForView(context, layout, context.getResources().getString(titleId), context.getResources().getString(buttonTextId), clickListener);
	}

	/**
	 * Creates a dialog with a custom layout and title.
	 * @param context
	 * @param layout
	 * @param titleResId
	 * @return
	 */
	public static AlertDialog createDialogForView(Context context, View layout, final int titleResId) {
		// Calls the seven-argument variant with no buttons and no listeners. The dialog is
		// returned unshown.
		return createDialogForView(context, layout, context.getResources().getString(titleResId), null, null, null, null);
	}

	/**
	 * Creates a dialog with a custom layout and title.
	 * @param context
	 * @param layout
	 * @param title
	 * @return
	 */
	public static AlertDialog createDialogForView(Context context, View layout, final String title) {
		return createDialogForView(context, layout, title, null, null, null, null);
	}

	/**
	 * Creates a dialog with a custom layout, title, positive button resource text ID, negative button resource text ID,
	 * positive OnClickListener, and negative OnClickListener
	 * @param context
	 * @param layout
	 * @param title
	 * @param positiveResId
	 * @param negativeResId
	 * @param positiveListener
	 * @param negativeListener
	 * @return
	 */
	public static AlertDialog createDialogForView(Context context, View layout, final String title,
										final int positiveResId, final int negativeResId,
										final DialogInterface.OnClickListener positiveListener,
										final DialogInterface.OnClickListener negativeListener) {
		return createDialogForView(context, layout, title, context.getResources().getString(positiveResId),
				context.getResources().getString(negativeResId), positiveListener, negativeListener);
	}

	/**
	 * Creates a dialog with a custom layout, title, positive button resource text ID, negative button resource text ID,
	 * positive OnClickListener, and negative OnClickListener
	 * @param context
	 * @param layout
	 * @param titleResId
	 * @param positiveResId
	 * @param negativeResId
	 * @param positiveListener
	 * @param negativeListener
	 * @return
	 */
	public static AlertDialog createDialogForView(Context context, View layout, final int titleResId,
										final int positiveResId, final int negativeResId,
										final DialogInterface.OnClickListener positiveListener,
										final DialogInterface.OnClickListener negativeListener) {
		return createDialogForView(context, layout, context.getResources().getString(titleResId), context.getResources().getString(positiveResId),
				context.getResources().getString(negativeResId), positiveListener, negativeListener);
	}



	//////////////////////////////
	// PROGRESS DIALOG
	//////////////////////////////

	/**
	 * Display a progress wait dialog.
	 * Will not display if one is already displayed.
	 * Will close on request (dismissProgressDialog)
	 * @param context
	 */
	public static void showProgressDialog(final Context context, String msg) {
		// A second call while a wait dialog is showing does nothing, so the message of the first
		// call stays.
		if (!progressWaitDialogIsShowing()) {
			waitDialog = new PopupWait(context);
			waitDialog.setCancelable(false);
			waitDialog.setCanceledOnTouchOutside(false);
			waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					// Consume the search key
					return keyCode == KeyEvent.KEYCODE_SEARCH;
				}
			});

			// The context must be an Activity; any other Context throws ClassCastException here.
			Activity callingActivity = (Activity) context;

			// The dialog is not shown while the activity is finishing or recreating, which avoids
			// a leaked or failed window. In that case the cancel flag is left unchanged.
			if (!callingActivity.isFinishing() && !callingActivity.isChangingConfigurations()) {
				waitDialog.show();

				// The cancel flag is true exactly while a wait dialog has been shown.
				// dismissProgressDialog resets it.
				AppState.cancelRequested = true;
			}
		}
	}

	/**
	 * Display a progress wait dialog.
	 * Will not display if one is already displayed.
	 * Will close on request (dismissProgressDialog)
	 * @param context
	 */
	public static void showProgressDialog(final Context context, int msgResId) {
		showProgressDialog(context, context.getResources().getString(msgResId));
	}

	/**
	 * Dismiss the progress wait dialog
	 */
	public static void dismissProgressDialog() {
		// The flag is cleared first, so it ends up false even if dismissing fails.
		AppState.cancelRequested = false;
		try {
			if (waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The reference is always dropped, even if dismiss threw, so the next show creates a
			// fresh dialog.
			waitDialog = null;
		}
	}



	//////////////////////////////
	// UTILITY FUNCTIONS
	//////////////////////////////

	public static boolean progressWaitDialogIsShowing() {
		if (waitDialog != null) {
			return waitDialog.isShowing();
		} else {
			return false;
		}
	}

	private static void dismissCurrentProgress() {
		// This field is only read here and never assigned in this class. The dismissal depends on
		// it being set from elsewhere.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}



	//////////////////////////////
	// DIALOG LISTS
	//////////////////////////////

	public static AlertDialog createListDialog(final Context context, final int titleResourceId,
									 final int iconResourceId, final DialogInterface.OnClickListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleResourceId).setItems(iconResourceId, listener);
		return builder.create();
	}

	public static AlertDialog createListDialog(final Context context, final int titleResourceId,
									 final CharSequence[] listContent, final DialogInterface.OnClickListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleResourceId).setItems(listContent, listener);
		return builder.create();
	}

	public static AlertDialog createListDialogWithIcon(final Context context, final int titleId,
											 final ListAdapter adapter, final DialogInterface.OnClickListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleId).setAdapter(adapter, listener);
		return builder.create();
	}

}
