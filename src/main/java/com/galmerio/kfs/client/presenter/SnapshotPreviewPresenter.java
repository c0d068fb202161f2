package com.galmerio.kfs.client.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import retrofit2.Response;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.ImageTextListener;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.model.ImageTextResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.view.ImagePreviewView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Loads a snapshot preview. The server may return image text directly or a URL that is then
 * downloaded.
 */
public class SnapshotPreviewPresenter extends SessionHandler implements ImageTextListener {

	private ImagePreviewView view;
	private ApiClient2 requestSender;
	private ApiClient apiClient;
	private Context context;
	
	public SnapshotPreviewPresenter(Context context, ImagePreviewView view) {
		this.context = context; 
		this.view = view;
		initServices();
	}
	
	private void initServices() {
		apiClient = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context), context);
		requestSender = new ApiClient2(apiClient.getService());
	}

	/**
	 * Requests KFS for preview of the snapshot
	 */
	public void loadPreview(String id) {
		AccessLogger.getInstance().logServer("Getting Snapshot Preview...", "INFO: ");
		view.showLoading();
		if (SessionHelper.checkNetworkConnected(context)) {
			// A null id sends no request and leaves the loading indicator showing.
			if (id != null) {
				requestSender.fetchAttachment(id, this);
			}
		} else {
			view.hideLoading();

			AccessLogger.getInstance().logServer("NO INTERNET CONNECTION", "ERROR: ");
			view.showImageName(context.getString(R.string.HTTP_STATUS_CODE_701));
		}
	}

	/*
	 * ************************************************************************************
	 * CALLBACKS	
	 * ************************************************************************************
	 */
	
	/**
	 * Callback upon successful response for retrieving Snapshot Preview
	 * 
	 * @param response Response from the server containing status and data.
	 */
	@Override
	public void onSuccess(Response<ImageTextResponse> response) {		
		int statusCode = response.code();
		ImageTextResponse body = response.body();

		int errorCode;
		// Unlike SnapshotPresenter, the branch here is chosen by statusCode as well as by whether
		// the body is present.
		if (statusCode == 200 && body != null) {
			errorCode = resolveErrorCode(body.getStatus());
		} else {
			errorCode = 710;
		} 
		
		String errorMessage;
		if (errorCode == 200) {
			AccessLogger.getInstance().logServer("Received Snapshot Preview.", "INFO: ");
			// Image text takes precedence over the URL. If both are null, loading is hidden and
			// the no-preview message is shown.
			if (body.getText() != null) {
				view.showImagePath(body.getText());
				view.hideLoading();
			} else if (body.getImageUrl() != null){
				// PreviewLoadTask hides loading itself when the download finishes.
				new PreviewLoadTask(view, body.getImageUrl()).execute();
			} else {
				view.hideLoading();
				view.showImageName(context.getString(R.string.NO_SNAPSHOT_PREVIEW));
			}		
		}
		else {
			ResponseStatus responseStatus;
			if (statusCode != 200 || body == null) {
				responseStatus = new ResponseStatus();
				responseStatus.setCode(statusCode);
				responseStatus.setMessageResource(response.message());
				errorMessage = describeError(responseStatus);
				
				AccessLogger.getInstance().logServer("Failed to get Snapshot Preview: " + errorMessage, "ERROR: ");
			}
			else {
				errorMessage = describeError(body.getStatus());

				AccessLogger.getInstance().logServer("Error: " + errorMessage, "ERROR: ");
			}
			// A time-out is detected by matching the text against the REPORT_DETAIL 401 string,
			// which is what describeError returns for 401.
			if (errorMessage.equals(context.getString(R.string.REPORT_DETAIL_ERROR_RESPONSE_MESSAGE_401))) {
				redirectToLogin(context);
			} else {
				view.showImageName(errorMessage);
			}
			view.hideLoading();
		}
	}
	
	/**
	 * Callback upon failure response for retrieving Snapshot Preview
	 * 
	 * @param message Message from the failed server callback.
	 */
	@Override
	public void onFailure(String message) {
		AccessLogger.getInstance().logServer("onErrorGetReportDetail method: " + message, "ERROR: ");
		
		view.hideLoading();
		view.showImageName(context.getString(R.string.HTTP_STATUS_CODE_701));
	}
	
	/**
	 * Returns a message corresponding to the given error response code.
	 * 
	 * If the error status is 400 and the message key says that no snapshot preview exists,
	 * the dedicated message for a missing preview is returned.
	 * 
	 * @param status	ErrorMessage containing status and message of KFS response.
	 * @return			Corresponding String message from the string resources
	 */
	private String describeError(ResponseStatus status) {
		int errorCode = status.getCode();
		String errorMessage = status.getMessageResource();
		
		if (errorCode == 400) {
			if (errorMessage.equals("string-no_snapshot_preview")) {
				return context.getString(R.string.NO_SNAPSHOT_PREVIEW);
			}else {
				return context.getString(R.string.REPORT_DETAIL_ERROR_RESPONSE_MESSAGE_400);
			}
			
		} else if (errorCode == 401) {
			return context.getString(R.string.REPORT_DETAIL_ERROR_RESPONSE_MESSAGE_401);
		} else if (errorCode == 403) {
			return context.getString(R.string.REPORT_DETAIL_ERROR_RESPONSE_MESSAGE_403);
		} else if (errorCode == 404) {
			return context.getString(R.string.REPORT_DETAIL_ERROR_RESPONSE_MESSAGE_404);
		} else if (errorCode == 500) {
			return context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
		} else {
			return context.getString(R.string.HTTP_STATUS_CODE_701);
		}
	}
	
	/**
	 * Asynchronous Task that downloads the Preview image and displays it
	 *
	 */
	public static class PreviewLoadTask extends AsyncTask<String, Void, Bitmap> {
		private ImagePreviewView view;
		private String url;
		private Bitmap bmp;
		
		PreviewLoadTask(ImagePreviewView view, String url) {
			this.view = view;
			this.url = url;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			HttpURLConnection connection = null;
			try {
				// The URL comes from the server response. A malformed URL or a failed read is
				// logged and leaves bmp null.
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream in = connection.getInputStream();
				try {
					bmp = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
				
			} catch (MalformedURLException e) {
				AccessLogger.getInstance().logServer("Preview Error: " + e.getLocalizedMessage(), "ERROR: ");
				e.printStackTrace();
			} catch (IOException e) {
				AccessLogger.getInstance().logServer("Preview Error: " + e.getLocalizedMessage(), "ERROR: ");
				e.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}	
			
			// Returns null when the download or decoding failed.
			return bmp;		
		} 

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // The download may have failed and left no bitmap
            if (result != null) {
                // The view receives the bitmap made by createBitmap, not the decoded one.
                Bitmap immutableBitmap = Bitmap.createBitmap(result);
                view.showBitmap(immutableBitmap);
            }
            view.hideLoading();
        }
	}
}
