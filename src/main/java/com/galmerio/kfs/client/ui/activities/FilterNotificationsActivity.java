/*
 * Lets the user choose a notification type and a subtype that depends on it, then returns a type
 * code and a subtype label to the caller. Choosing a type refills the shared subtypes list with
 * that type's string array and notifies the adapter, so the second spinner always lists the
 * options for the current type. On the filter button, the type label is matched against localized
 * strings to get a NotificationType2 code. The subtype position is turned into a display label
 * through the enum for that type. The result is returned with code 1 under
 * KEY_FILTER_NOTIFICATION_TYPE and KEY_FILTER_SUBTYPE.
 */
package com.galmerio.kfs.client.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.display.NotificationHelper;
import com.galmerio.kfs.client.model2.ErrorCode;
import com.galmerio.kfs.client.model2.NotificationType2;
import com.galmerio.kfs.client.model2.TonerColor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterNotificationsActivity extends PermissionActivity implements View.OnClickListener {

    private String selectedType;
    private String selectedSubtype;
    /**
     * Kept apart from selectedSubtype because subtypeLabel uses the position as an enum code for
     * the event and toner types, and uses the text only for page count.
     */
    private int selectedSubtypeIndex;
    /**
     * This same list instance is given to subtypeAdapter, and ArrayAdapter keeps a reference to
     * it, so it must be changed in place rather than replaced.
     */
    private List<String> subtypes;
    private List<String> notificationTypes;
    private ArrayAdapter<String> subtypeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initPermissionHelperWithLayout(this, R.layout.client_layout_filter_notifications);
        if (hasRequiredPermissions()) {
            initActionBar();
            setupSpinners();
        }
    }

    public void initActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.FILTER_TITLE));
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
    }

    public void setupSpinners() {
        AppCompatSpinner notificationTypeSpinner = (AppCompatSpinner) findViewById(R.id.spinner_notification_type);
        AppCompatSpinner subtypeSpinner = (AppCompatSpinner) findViewById(R.id.spinner_subtype);
        Button filterButton = (Button) findViewById(R.id.button_filter);

        notificationTypes = new ArrayList<>();
        subtypes = new ArrayList<>();

        notificationTypes.addAll(Arrays.asList(getResources().getStringArray(R.array.list_notification_type)));
        // The default subtype array is shown until the type spinner reports its first selection.
        subtypes.addAll(Arrays.asList(getResources().getStringArray(R.array.list_subtype_default)));

        subtypeAdapter = createAdapter(subtypes);

        notificationTypeSpinner.setAdapter(createAdapter(notificationTypes));
        subtypeSpinner.setAdapter(subtypeAdapter);

        filterButton.setOnClickListener(this);

        notificationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // Indexes the backing list directly, which matches the adapter because both use
                // the same list.
                selectedType = notificationTypes.get(position);
                // Runs on every type selection, including the initial one, so the subtype list
                // always follows the current type.
                updateSubtypes(selectedType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing
            }
        });

        subtypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                selectedSubtypeIndex = position;
                selectedSubtype = subtypes.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(mi);
    }

    private ArrayAdapter<String> createAdapter(List<String> list) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.client_layout_tv_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void updateSubtypes(String selectedType) {
        // Clearing and refilling in place keeps the adapter's reference valid; the
        // notifyDataSetChanged at the end makes the spinner redraw the new entries.
        subtypes.clear();
        // Types are recognized by comparing localized label text; any label outside the three
        // known ones falls back to the default subtype array.
        if (selectedType.equals(getString(R.string.NOTIFICATION_TYPE_EVENT))) {
            subtypes.addAll(Arrays.asList(getResources().getStringArray(R.array.list_notification_filter_event_type)));
        } else if (selectedType.equals (getString (R.string.NOTIFICATION_TYPE_TONER_LEVEL_ALERT))) {
            subtypes.addAll(Arrays.asList(getResources().getStringArray(R.array.list_notification_filter_toner_alert_type)));
        } else if (selectedType.equals(getString (R.string.NOTIFICATION_TYPE_PAGE_COUNT))) {
            subtypes.addAll(Arrays.asList(getResources().getStringArray(R.array.list_notification_filter_page_count_type)));
        } else {
            subtypes.addAll(Arrays.asList(getResources().getStringArray(R.array.list_subtype_default)));
        }
        if (selectedSubtypeIndex < subtypes.size()) {
            selectedSubtype = subtypes.get(selectedSubtypeIndex);
        }
        subtypeAdapter.notifyDataSetChanged();
    }

    private int notificationTypeCode (String selectedType) {
        if (selectedType.equals(getString ((R.string.NOTIFICATION_TYPE_EVENT)))) {
            return NotificationType2.EVENT.getCode();
        } else if (selectedType.equals(getString ((R.string.NOTIFICATION_TYPE_TONER_LEVEL_ALERT)))) {
            return NotificationType2.TONER_LEVEL_ALERT.getCode();
        } else if (selectedType.equals(getString ((R.string.NOTIFICATION_TYPE_PAGE_COUNT)))) {
            return NotificationType2.PAGE_COUNT.getCode();
        }
        // 0 is returned for any label other than the three known types, including the default
        // entry.
        return 0;
    }

    private String subtypeLabel (String notificationType, int selectedSubType) {
        // Example: with the toner alert label and the third subtype chosen, the type code maps
        // back to TONER_LEVEL_ALERT and position 2 is passed to TonerColor.fromCode, so the order
        // of each subtype array has to line up with those enum codes.
        NotificationType2 type = NotificationType2.fromCode(notificationTypeCode(notificationType));
        String result = getString(R.string.NONE);
        // If fromCode finds no type, the localized NONE string initialized above is returned
        // unchanged.
        if (type != null) {
            switch (type) {
                case EVENT:
                    result = NotificationHelper.getEventName(this, ErrorCode.fromCode(selectedSubType));
                    break;
                case TONER_LEVEL_ALERT:
                    result = NotificationHelper.getTonerColorName(this, TonerColor.fromCode(selectedSubType));
                    break;
                case PAGE_COUNT:
                    // Page count subtypes are returned as the chosen text itself, not converted
                    // from the position.
                    result = selectedSubtype;
                    break;
                default:
                    // return "none"
                    break;
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_filter:
                Intent resultIntent = new Intent();
                resultIntent.putExtra ("KEY_FILTER_NOTIFICATION_TYPE", notificationTypeCode(selectedType));
                resultIntent.putExtra ("KEY_FILTER_SUBTYPE", subtypeLabel (selectedType, selectedSubtypeIndex));
                // The result is sent with code 1; the type is an int code and the subtype is a
                // display string.
                setResult(1, resultIntent);
                finish();
                break;
        }
    }
}
