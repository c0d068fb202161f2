/*
 * Translates device option keys into localized display labels. getLocalizedLabel asks
 * createLabelMap for a freshly built table of key text to label resource id, then resolves the id
 * through the given context. An unknown key comes back unchanged and a null key gives an empty
 * string. No state is kept between calls, so every lookup reads the resources of the context
 * passed in.
 */
package com.galmerio.kfs.client.labels;

import android.content.Context;

import com.galmerio.kfs.R;

import java.util.HashMap;

/**
 * Has only static methods and no fields, so each call depends only on its context and key
 * arguments.
 */
public class DeviceOptionLabels {

    /**
     * Get the localized label for a device option key.  If the key is not found the key itself
     * is returned; a null key gives an empty string.
     * @param context Android app context
     * @param key String key
     * @return String localized label
     */
    public static String getLocalizedLabel(Context context, String key){
        // Starts empty so a null key falls through to an empty string without further work.
        String label = "";
        if(key!=null){
            // A HashMap only returns null here when the key is absent, because every stored value
            // is a non-null resource id. The table is built here to test membership and built
            // again on the next line to read the id, so one hit costs two full rebuilds of the
            // map.
            if(createLabelMap(context).get(key)!=null){
                // Resolves the label id in the context's current locale. For example, a key equal
                // to the text of KEY_DEVICEOPTIONS_PLATEN gives the text of
                // VALUE_DEVICEOPTIONS_PLATEN.
                label = context.getString(createLabelMap(context).get(key));
            } else {
                // Keys with no entry are shown as they are, so a key "FOO" is labelled "FOO"
                // rather than being hidden.
                label = key;
            }
        } else {
            // Repeats the initial value so the null-key branch reads explicitly.
            label = "";
        }
        // Never returns null: a null key gives an empty string, and any other key gives either its
        // label or the key itself.
        return label;
    }

    /**
     * Fill-in the hash map of Keys to Resource ids.
     * @param context Android app context
     * @return HashMap of keys to resource ids.
     */
    private static HashMap<String,Integer> createLabelMap(Context context) {
    	// Keys are the texts of KEY_ string resources, not constants, so an incoming key matches
    	// only if it equals that text exactly, case included, under the context's configuration.
    	// If two KEY_ resources resolve to the same text, the later put replaces the earlier id.
    	HashMap<String,Integer> m = new HashMap<>();
    	// Each entry pairs the text of a KEY_DEVICEOPTIONS_ resource with the id of the
    	// VALUE_DEVICEOPTIONS_ resource of the same suffix, and the caller turns that id into the
    	// shown label.
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_DOCUMENT_FINISHER), R.string.VALUE_DEVICEOPTIONS_DOCUMENT_FINISHER);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_PUNCH_UNIT), R.string.VALUE_DEVICEOPTIONS_PUNCH_UNIT);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_SIMPLE_FINISHER), R.string.VALUE_DEVICEOPTIONS_SIMPLE_FINISHER);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_FINISHER_LEFT_TRAY), R.string.VALUE_DEVICEOPTIONS_FINISHER_LEFT_TRAY);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_TOP_TRAY), R.string.VALUE_DEVICEOPTIONS_TOP_TRAY);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_MAIN_TRAY), R.string.VALUE_DEVICEOPTIONS_MAIN_TRAY);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_REAR_TRAY), R.string.VALUE_DEVICEOPTIONS_REAR_TRAY);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_FINISHER_TRAY_FACE_DOWN), R.string.VALUE_DEVICEOPTIONS_FINISHER_TRAY_FACE_DOWN);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_JOB_SEPARATOR_TRAY_FACE_DOWN), R.string.VALUE_DEVICEOPTIONS_JOB_SEPARATOR_TRAY_FACE_DOWN);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_RIGHT_TRAY), R.string.VALUE_DEVICEOPTIONS_RIGHT_TRAY);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_LOWER_LEFT_TRAY), R.string.VALUE_DEVICEOPTIONS_LOWER_LEFT_TRAY);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_UPPER_LEFT_TRAY), R.string.VALUE_DEVICEOPTIONS_UPPER_LEFT_TRAY);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_FINISHER_TRAY), R.string.VALUE_DEVICEOPTIONS_FINISHER_TRAY);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_FINISHER_TOP_TRAY), R.string.VALUE_DEVICEOPTIONS_FINISHER_TOP_TRAY);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_FINISHER_TRAY_A), R.string.VALUE_DEVICEOPTIONS_FINISHER_TRAY_A);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_FINISHER_TRAY_B), R.string.VALUE_DEVICEOPTIONS_FINISHER_TRAY_B);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_FINISHER_TRAY_C), R.string.VALUE_DEVICEOPTIONS_FINISHER_TRAY_C);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_MAILBOX_TRAY_1), R.string.VALUE_DEVICEOPTIONS_MAILBOX_TRAY_1);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_MAILBOX_TRAY_2), R.string.VALUE_DEVICEOPTIONS_MAILBOX_TRAY_2);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_MAILBOX_TRAY_3), R.string.VALUE_DEVICEOPTIONS_MAILBOX_TRAY_3);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_MAILBOX_TRAY_4), R.string.VALUE_DEVICEOPTIONS_MAILBOX_TRAY_4);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_MAILBOX_TRAY_5), R.string.VALUE_DEVICEOPTIONS_MAILBOX_TRAY_5);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_MAILBOX_TRAY_6), R.string.VALUE_DEVICEOPTIONS_MAILBOX_TRAY_6);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_MAILBOX_TRAY_7), R.string.VALUE_DEVICEOPTIONS_MAILBOX_TRAY_7);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_MAILBOX_TRAY_A), R.string.VALUE_DEVICEOPTIONS_MAILBOX_TRAY_A);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_JOB_SEPARATOR_TRAY), R.string.VALUE_DEVICEOPTIONS_JOB_SEPARATOR_TRAY);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_CASSETTE1), R.string.VALUE_DEVICEOPTIONS_CASSETTE1);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_CASSETTE2), R.string.VALUE_DEVICEOPTIONS_CASSETTE2);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_CASSETTE3), R.string.VALUE_DEVICEOPTIONS_CASSETTE3);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_CASSETTE4), R.string.VALUE_DEVICEOPTIONS_CASSETTE4);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_CASSETTE5), R.string.VALUE_DEVICEOPTIONS_CASSETTE5);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_CASSETTE6), R.string.VALUE_DEVICEOPTIONS_CASSETTE6);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_CASSETTE7), R.string.VALUE_DEVICEOPTIONS_CASSETTE7);
    	// Combined options such as a finisher with a punch unit have their own key, so they are
    	// matched as a whole rather than built from the separate finisher and punch unit entries.
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_DOCUMENT_FINISHER_WITH_PUNCH_UNIT), R.string.VALUE_DEVICEOPTIONS_DOCUMENT_FINISHER_WITH_PUNCH_UNIT);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_MAILBOX), R.string.VALUE_DEVICEOPTIONS_MAILBOX);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_BOOKLET_FOLDER), R.string.VALUE_DEVICEOPTIONS_BOOKLET_FOLDER);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_BRIDGE_UNIT), R.string.VALUE_DEVICEOPTIONS_BRIDGE_UNIT);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_SIMPLE_FINISHER_WITH_PUNCH_UNIT), R.string.VALUE_DEVICEOPTIONS_SIMPLE_FINISHER_WITH_PUNCH_UNIT);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_JOB_SEPARATOR), R.string.VALUE_DEVICEOPTIONS_JOB_SEPARATOR);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_BULK_FEEDER), R.string.VALUE_DEVICEOPTIONS_BULK_FEEDER);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_HANGER_FINISHER), R.string.VALUE_DEVICEOPTIONS_HANGER_FINISHER);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_INNER_FINISHER), R.string.VALUE_DEVICEOPTIONS_INNER_FINISHER);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_MP_TRAY), R.string.VALUE_DEVICEOPTIONS_MP_TRAY);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_TABLE), R.string.VALUE_DEVICEOPTIONS_TABLE);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_DOCUMENT_PROCESSOR), R.string.VALUE_DEVICEOPTIONS_DOCUMENT_PROCESSOR);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_FINISHER_BRIDGE), R.string.VALUE_DEVICEOPTIONS_FINISHER_BRIDGE);
    	m.put(context.getString(R.string.KEY_DEVICEOPTIONS_PLATEN), R.string.VALUE_DEVICEOPTIONS_PLATEN);
        // A new map is returned on every call, so changes made to it by a caller never reach later
        // lookups.
        return m;
    }

}
