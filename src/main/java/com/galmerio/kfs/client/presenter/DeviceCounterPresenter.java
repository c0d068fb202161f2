/*
 * Fetches a device's counters through the API wrapper and turns them either into groups of field
 * specs for a grouped list view or into an error message. loadCounters checks the network and
 * passes itself to the request as listener, so the result comes back through onSuccess or
 * onFailure. onSuccess builds one spec per counter category and fills the specs from the response
 * counters with applyCounterValue and markRelatedCounter. It then drops groups with nothing to
 * show in removeEmptyEntries and hands the rest to the view. Non-success statuses become resource
 * strings in errorMessage, and the unauthorized text sends the user to login.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;
import android.util.Log;

import retrofit2.Response;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.CounterListener;
import com.galmerio.kfs.client.model2.CounterCategory;
import com.galmerio.kfs.client.model2.CounterItem;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.model.CounterResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.ui.device.CounterFragment;
import com.galmerio.kfs.client.view.GroupedListView;
import com.galmerio.kfs.model.FieldSpec;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The presenter class to communicate with client and build appropriate objects
 * of the response.
 */

public class DeviceCounterPresenter extends SessionHandler implements CounterListener {

	private ApiClient service;
	private ApiClient2 api;
	private GroupedListView view;
	private Context context;

	/**
	 * The constructor.
	 * 
	 * @param view
	 *            the instance of view to show data obtained.
	 * @param context
	 *            the application context
	 */
	public DeviceCounterPresenter(GroupedListView view, Context context) {
		// The view must be a CounterFragment; any other GroupedListView makes this cast throw
		// ClassCastException.
		this.view = (CounterFragment) view;
		this.context = context;
		// Runs after context is stored, because the client is built from the base URL that is read
		// with that context.
		initialize();
	}

	private void initialize() {
		service = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context),
				context);
		// Every request goes through this wrapper, which is built on the service object of the
		// shared client.
		api = new ApiClient2(service.getService());
	}

	/**
	 * Submits a request to get the counters of the device with the specified
	 * id.
	 * 
	 * @param id
	 *            the unique identifier of the device
	 */
	public void loadCounters(String id) {
		// The loading indicator is hidden again in every outcome: here when offline, or at the end
		// of onSuccess or onFailure.
		view.showLoading(); // show progressdialog loading
		if (com.galmerio.kfs.app.state.SessionHelper.checkNetworkConnected(context)) {
			AccessLogger.getInstance().logServer("Getting device counters...",
					"INFO: ");
			// Passes this presenter as listener, so the response arrives in onSuccess or
			// onFailure.
			api.fetchEntry(id, this);
		} else {
			view.hideLoading(); // hide progressdialog loading
			AccessLogger.getInstance().logServer("NO INTERNET CONNECTION",
					"ERROR: ");
			view.showHeader(context.getString(R.string.HTTP_STATUS_CODE_701));
		}
	}

	/**
	 * Handles the response to the request for the counters of the device.
	 * 
	 * @param result
	 *            the response that contains the device counters
	 */
	@Override
	public void onSuccess(Response<CounterResponse> result) {
		int code = result.code();
		CounterResponse response = result.body();
		String error;
		// A missing body gives status 710, which skips the success branch; the HTTP code then
		// decides the error text.
		int status = response != null ? resolveErrorCode(response.getStatus())
				: 710;
		if (status
				== 200) { // success data
			AccessLogger.getInstance().logServer("Received device counters.",
					"INFO: ");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.putAll(response.getCounters());
			long lastUpdate = response.getLastUpdate();
			LinkedHashMap<String, FieldSpec> store = new LinkedHashMap<String, FieldSpec>();
			// Creates one spec per category in enum order, and the LinkedHashMap keeps that order
			// for the view. The six categories flagged required are removed later unless a counter
			// makes them editable.
			for (CounterCategory counter : CounterCategory.values()) {
				FieldSpec spec = new FieldSpec();
				spec.setFieldName(context.getString(counter.getResourceId()));
				if (counter == CounterCategory.FUNCTION
						|| counter == CounterCategory.PAPER_SIZE
						|| counter == CounterCategory.DUPLEX
						|| counter == CounterCategory.MULTIPLE_PAGE
						|| counter == CounterCategory.SCANNED
						|| counter == CounterCategory.LIFE_COUNT) {
					spec.setRequired(true);
				}
				store.put(counter.name(), spec);
			}
			for (String key : map.keySet()) {
				if (CounterItem.fromName(key) != null) {
					CounterItem item = CounterItem.fromName(key);
					// Each counter value must be an Integer; another type throws
					// ClassCastException, and a null throws NullPointerException on unboxing.
					int count = (Integer) map.get(key);
					FieldSpec spec = store.get(item.getCategory().name());
					applyCounterValue(count, item, spec);
					markRelatedCounter(store, item.getCategory().name());
					// Must follow markRelatedCounter, which may store a different spec under this
					// key; this line puts the category's own spec back.
					store.put(item.getCategory().name(), spec); // replace value
				}
			}
			// For example, an item from the first list in applyCounterValue with category FUNCTION
			// and count 120 sets that spec's min value to 120 and marks it editable, so the spec
			// survives; a required category that got no counter is removed.
			removeEmptyEntries(store);
			String last = String.valueOf(lastUpdate);
			this.view.showGroups(store, last); // set the data to display
		} else { // error or server error
			// A 200 code with a null body still lands here and builds a status with code 200,
			// which errorMessage maps to the 701 text.
			if (code != 200 || response == null) {
				ResponseStatus error1 = new ResponseStatus();
				error1.setCode(code);
				error1.setMessageResource(result.message());
				error = errorMessage(error1);
				AccessLogger.getInstance().logServer(
						"Failed to get device counters: " + error, "ERROR: ");
			} else {
				error = errorMessage(response.getStatus());
				AccessLogger.getInstance().logServer("Error: " + error,
						"ERROR: ");
			}
			// Compares the text, not the code, so only a status mapped to the 401 message triggers
			// the login redirect.
			if (error.equals(context
					.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401))) { // unauthorized access
				redirectToLogin(context);
			} else {
				this.view.showHeader(error); // show error message
			}
		}
		view.hideLoading(); // hide progressdialog loading
	}

	/**
	 * The item decides which field the count fills. Items in the first list set the minimum, items
	 * in the second make the spec visible and set the maximum, and any other item sets decimals. A
	 * later item of the same category overwrites the same field.
	 */
	private void applyCounterValue(int count, CounterItem item, FieldSpec spec) {
		if (item == CounterItem.COPIER_BW
				|| item == CounterItem.PRINTER_BW
				|| item == CounterItem.FAX_BW
				|| item == CounterItem.OTHER_BW
				|| item == CounterItem.FUNCTION_BW
				|| item == CounterItem.A3_BW
				|| item == CounterItem.B4_BW
				|| item == CounterItem.A4_BW
				|| item == CounterItem.B5_BW
				|| item == CounterItem.A5_BW
				|| item == CounterItem.FOLIO_BW
				|| item == CounterItem.LEDGER_BW
				|| item == CounterItem.LEGAL_BW
				|| item == CounterItem.LETTER_BW
				|| item == CounterItem.STATEMENT_BW
				|| item == CounterItem.BANNER1_BW
				|| item == CounterItem.BANNER2_BW
				|| item == CounterItem.OTHER1_BW
				|| item == CounterItem.OTHER2_BW) {
			spec.setMinValue(count);
		} else if (item == CounterItem.COPIER_COLOR_TOTAL
				|| item == CounterItem.PRINTER_COLOR_TOTAL
				|| item == CounterItem.FAX_COLOR_TOTAL
				|| item == CounterItem.OTHER_COLOR_TOTAL
				|| item == CounterItem.FUNCTION_COLOR
				|| item == CounterItem.A3_COLOR_TOTAL
				|| item == CounterItem.B4_COLOR_TOTAL
				|| item == CounterItem.A4_COLOR_TOTAL
				|| item == CounterItem.B5_COLOR_TOTAL
				|| item == CounterItem.A5_COLOR_TOTAL
				|| item == CounterItem.FOLIO_COLOR_TOTAL
				|| item == CounterItem.LEDGER_COLOR_TOTAL
				|| item == CounterItem.LEGAL_COLOR_TOTAL
				|| item == CounterItem.LETTER_COLOR_TOTAL
				|| item == CounterItem.STATEMENT_COLOR_TOTAL
				|| item == CounterItem.BANNER1_COLOR_TOTAL
				|| item == CounterItem.BANNER2_COLOR_TOTAL
				|| item == CounterItem.OTHER1_COLOR_TOTAL
				|| item == CounterItem.OTHER2_COLOR_TOTAL) {
			spec.setVisible(true);
			spec.setMaxValue(count);
		} else {
			spec.setDecimals(count);
		}
	}

	/**
	 * Checks the six required category names in a fixed order with contains, so the first name
	 * found inside key picks the spec; that spec is made editable and stored under key. A key that
	 * matches none leaves the store unchanged.
	 */
	private void markRelatedCounter(Map<String, FieldSpec> store, String key) {
		String function = CounterCategory.FUNCTION.name();
		String paper = CounterCategory.PAPER_SIZE.name();
		String duplex = CounterCategory.DUPLEX.name();
		String multiple = CounterCategory.MULTIPLE_PAGE.name();
		String scanned = CounterCategory.SCANNED.name();
		String life = CounterCategory.LIFE_COUNT.name();
		FieldSpec ref = null;
		if (key.contains(function)) {
			ref = store.get(function);
		} else if (key.contains(paper)) {
			ref = store.get(paper);
		} else if (key.contains(duplex)) {
			ref = store.get(duplex);
		} else if (key.contains(multiple)) {
			ref = store.get(multiple);
		} else if (key.contains(scanned)) {
			ref = store.get(scanned);
		} else if (key.contains(life)) {
			ref = store.get(life);
		}
		if (ref != null) {
			ref.setEditable(true);
			store.put(key, ref);
		}
	}

	private void removeEmptyEntries(Map<String, FieldSpec> store) {
		// Removes through the iterator, since removing from the map inside a for-each loop would
		// throw ConcurrentModificationException.
		Iterator<Map.Entry<String, FieldSpec>> iter = store.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, FieldSpec> entry = iter.next();
			// Drops required categories that no counter made editable, and optional ones whose
			// min, max and decimals are all -1.
			if (entry.getValue().isRequired() && !entry.getValue().isEditable()) {
				iter.remove();
			} else if (!entry.getValue().isRequired() && 
					entry.getValue().getMinValue() == -1 &&
					entry.getValue().getMaxValue() == -1 &&
					entry.getValue().getDecimals() == -1) {
				iter.remove();
			}
		}
	}

	/**
	 * Handles errors during the process of retrieving device counters.
	 * 
	 * @param errorMessage
	 *            the error message
	 */
	@Override
	public void onFailure(String errorMessage) {
		Log.e("test", errorMessage);
		AccessLogger.getInstance().logServer(
				"Failed to get device counters: " + errorMessage, "ERROR: ");
		view.hideLoading(); // hide progressdialog loading
		// Any transport failure shows the same 701 text used when there is no network.
		view.showHeader(context.getString(R.string.HTTP_STATUS_CODE_701));
	}

	/**
	 * Maps 400, 401, 403, 404 and 500 to their message resources; every other code, including 200
	 * and 710, falls back to the 701 text.
	 */
	private String errorMessage(ResponseStatus response) {
		int status = response.getCode();
		String error;
		if (status == 400) {
			error = context.getString(R.string.ERROR_RESPONSE_MESSAGE_400);
		} else if (status == 401) {
			error = context
					.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_401);
		} else if (status == 403) {
			error = context
					.getString(R.string.UPDATE_USER_ERROR_RESPONSE_MESSAGE_403);
		} else if (status == 404) {
			error = context
					.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_404);
		} else if (status == 500) {
			error = context
					.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
		} else {
			error = context.getString(R.string.HTTP_STATUS_CODE_701);
		}
		return error;
	}
}
