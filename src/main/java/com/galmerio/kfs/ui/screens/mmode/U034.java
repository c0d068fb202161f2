/*
 * Shows a menu of links to the LSU output adjustment screens, making visible only the links whose
 * group contains at least one setting ID present in MModeListScreen.modesToDisplay. The static
 * u034Map assigns each setting ID to a header, and getHeader looks an ID up in it.
 * refreshDeviceStatus turns each header it finds into a visible, clickable link. onClick opens the
 * matching child screen for a result, onActivityResult latches the IS_DIRTY flag the children
 * return, and onResume then reloads modesToDisplay from the saved template. finish passes the flag
 * on to this screen's own parent.
 */
package com.galmerio.kfs.ui.screens.mmode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.ui.screens.BaseScreen;
import com.galmerio.kfs.ui.screens.MModeListScreen;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class U034 extends BaseScreen implements View.OnClickListener {

    /**
     * Each constant's name is both the key in u034Map and the string getHeader returns, which
     * refreshDeviceStatus turns back into a constant with valueOf; renaming a constant changes
     * both.
     */
    public enum U034Header {
        OUT_TOP, OUT_LEFT, OUT_BW, OUT_34, OUT_FULL, OUT_HALF, OUT_14
    }

    // Maps each header string to its MM item IDs
    public static Map<String, Vector<String>> u034Map;
    static {
        // Built once when the class loads and then exposed read-only, so callers can look groups
        // up but not change the map.
        Map<String, Vector<String>> aMap = new HashMap<String, Vector<String>>();
        Vector<String> v = null;

        // OUT TOP
        v = new Vector<String>();
        v.add("SETTING_LSU_OUT_TOP_MPT_L");
        v.add("SETTING_LSU_OUT_TOP_MPT_S");
        v.add("SETTING_LSU_OUT_TOP_MPT_HALF_L");
        v.add("SETTING_LSU_OUT_TOP_MPT_HALF_S");
        v.add("SETTING_LSU_OUT_TOP_CASSETTE_L");
        v.add("SETTING_LSU_OUT_TOP_CASSETTE_S");
        v.add("SETTING_LSU_OUT_TOP_CASSETTE_HALF_L");
        v.add("SETTING_LSU_OUT_TOP_CASSETTE_HALF_S");
        v.add("SETTING_LSU_OUT_TOP_CASSETTE_1");
        v.add("SETTING_LSU_OUT_TOP_CASSETTE_2");
        v.add("SETTING_LSU_OUT_TOP_CASSETTE_3");
        v.add("SETTING_LSU_OUT_TOP_CASSETTE_4");
        v.add("SETTING_LSU_OUT_TOP_DUPLEX_L");
        v.add("SETTING_LSU_OUT_TOP_DUPLEX_S");
        v.add("SETTING_LSU_OUT_TOP_DUPLEX_HALF_L");
        v.add("SETTING_LSU_OUT_TOP_DUPLEX_HALF_S");
        v.add("SETTING_SOFTWARE_DRAWING_OFFSET_TOP");
        v.add("SETTING_SOFTWARE_DRAWING_OFFSET_TOP_MPT");
        v.add("SETTING_SOFTWARE_DRAWING_OFFSET_TOP_CASSETTE");
        v.add("SETTING_SOFTWARE_DRAWING_OFFSET_TOP_DUPLEX");
        aMap.put(U034Header.OUT_TOP.toString(), v);

        // OUT LEFT
        v = new Vector<String>();
        v.add("SETTING_LSU_OUT_LEFT_MPT");
        v.add("SETTING_LSU_OUT_LEFT_CASSETTE_1");
        v.add("SETTING_LSU_OUT_LEFT_CASSETTE_2");
        v.add("SETTING_LSU_OUT_LEFT_CASSETTE_3");
        v.add("SETTING_LSU_OUT_LEFT_CASSETTE_4");
        v.add("SETTING_LSU_OUT_LEFT_CASSETTE_5");
        v.add("SETTING_LSU_OUT_LEFT_CASSETTE_6");
        v.add("SETTING_LSU_OUT_LEFT_CASSETTE_7");
        v.add("SETTING_LSU_OUT_LEFT_DUPLEX");
        v.add("SETTING_SOFTWARE_DRAWING_OFFSET_LEFT");
        v.add("SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_MPT");
        v.add("SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE1");
        v.add("SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE2");
        v.add("SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE3");
        v.add("SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE4");
        v.add("SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_CASSETTE5");
        v.add("SETTING_SOFTWARE_DRAWING_OFFSET_LEFT_DUPLEX");
        v.add("SETTING_LSU_OUT_LEFT_OFFSET_MPT");
        v.add("SETTING_LSU_OUT_LEFT_OFFSET_CASSETTE_1");
        v.add("SETTING_LSU_OUT_LEFT_OFFSET_CASSETTE_2");
        v.add("SETTING_LSU_OUT_LEFT_OFFSET_CASSETTE_3");
        v.add("SETTING_LSU_OUT_LEFT_OFFSET_CASSETTE_4");
        v.add("SETTING_LSU_OUT_LEFT_OFFSET_DUPLEX");
        aMap.put(U034Header.OUT_LEFT.toString(), v);

        // OUT BW
        v = new Vector<String>();
        v.add("SETTING_LSU_OUT_TOP_BW_MPT_L");
        v.add("SETTING_LSU_OUT_TOP_BW_MPT_S");
        v.add("SETTING_LSU_OUT_TOP_BW_CASSETTE_L");
        v.add("SETTING_LSU_OUT_TOP_BW_CASSETTE_S");
        v.add("SETTING_LSU_OUT_TOP_BW_DUPLEX_L");
        v.add("SETTING_LSU_OUT_TOP_BW_DUPLEX_S");
        aMap.put(U034Header.OUT_BW.toString(), v);

        // OUT 34
        v = new Vector<String>();
        v.add("SETTING_LSU_OUT_TOP_3_4_MPT_L");
        v.add("SETTING_LSU_OUT_TOP_3_4_MPT_S");
        v.add("SETTING_LSU_OUT_TOP_3_4_CASSETTE_L");
        v.add("SETTING_LSU_OUT_TOP_3_4_CASSETTE_S");
        v.add("SETTING_LSU_OUT_TOP_3_4_DUPLEX_L");
        v.add("SETTING_LSU_OUT_TOP_3_4_DUPLEX_S");
        v.add("SETTING_LSU_OUT_TOP_OFFSET_MPT_3_4");
        v.add("SETTING_LSU_OUT_TOP_OFFSET_CASSETTE_3_4");
        v.add("SETTING_LSU_OUT_TOP_OFFSET_DUPLEX_3_4");
        v.add("SETTING_LSU_OUT_TOP_OFFSET_PF_3_4");
        aMap.put(U034Header.OUT_34.toString(), v);

        // OUT FULL
        v = new Vector<String>();
        v.add("SETTING_LSU_OUT_TOP_OFFSET_MPT");
        v.add("SETTING_LSU_OUT_TOP_OFFSET_CASSETTE");
        v.add("SETTING_LSU_OUT_TOP_OFFSET_DUPLEX");
        v.add("SETTING_LSU_OUT_TOP_OFFSET_PF");
        aMap.put(U034Header.OUT_FULL.toString(), v);

        // OUT HALF
        v = new Vector<String>();
        v.add("SETTING_LSU_OUT_TOP_OFFSET_MPT_HALF");
        v.add("SETTING_LSU_OUT_TOP_OFFSET_CASSETTE_HALF");
        v.add("SETTING_LSU_OUT_TOP_OFFSET_DUPLEX_HALF");
        v.add("SETTING_LSU_OUT_TOP_OFFSET_PF_HALF");
        // These four IDs are the ones LSUOutTopHalf edits, so the half link appears only when at
        // least one of them is in the mode map.
        aMap.put(U034Header.OUT_HALF.toString(), v);

        // OUT 14
        v = new Vector<String>();
        v.add("SETTING_LSU_OUT_TOP_OFFSET_MPT_1_4");
        v.add("SETTING_LSU_OUT_TOP_OFFSET_CASSETTE_1_4");
        v.add("SETTING_LSU_OUT_TOP_OFFSET_DUPLEX_1_4");
        aMap.put(U034Header.OUT_14.toString(), v);

        // The unmodifiable view throws UnsupportedOperationException on any attempt to put or
        // remove entries.
        u034Map = Collections.unmodifiableMap(aMap);
    }

    // Views
    private TextView outTopText, outLeftText, outBwText, out14Text, out34Text, outFullText, outHalfText;
    /**
     * Container views shown together with each link text; refreshDeviceStatus only ever makes
     * these visible and never hides one.
     */
    private View outTopView, outLeftView, outBwView, out14View, out34View, outFullView, outHalfView;

    /**
     * Latched true by onActivityResult once any child screen reports a change, then passed on by
     * finish.
     */
    private boolean dirty = false;

    // UI
    private ToolbarHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup Screen
        this.setContentView(R.layout.mm_u034);
        super.setTitle(R.string.MM_U034);

        // Initialize toolbar
        this.helper = new ToolbarHelper(this);
        this.helper.setupToolbar();

        // Set up back button
        this.getSupportActionBar().setDisplayShowTitleEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set up permissions
        this.setPermissionManager(this);

        // Set u034 title
        ((TextView) this.findViewById(R.id.txtU034Desc)).setText(this.getString(R.string.MM_U034_NAME).toUpperCase(Locale.ENGLISH));

        // Initialize text objects
        this.outTopText = (TextView) findViewById(R.id.txtLSUOutTop);
        this.outLeftText = (TextView) findViewById(R.id.txtLSUOutLeft);
        this.outBwText = (TextView) findViewById(R.id.txtLSUOutTopBW);
        this.out14Text = (TextView) findViewById(R.id.txtLSUOutTop14);
        this.out34Text = (TextView) findViewById(R.id.txtLSUOutTop34);
        this.outFullText = (TextView) findViewById(R.id.txtLSUOutTopFull);
        this.outHalfText = (TextView) findViewById(R.id.txtLSUOutTopHalf);

        // Initialize view objects shown alongside each link
        this.outTopView = findViewById(R.id.LSUOutTopView);
        this.outLeftView = findViewById(R.id.LSUOutLeftView);
        this.outBwView = findViewById(R.id.LSUOutTopBWView);
        this.out14View = findViewById(R.id.LSUOutTop14View);
        this.out34View = findViewById(R.id.LSUOutTop34View);
        this.outFullView = findViewById(R.id.LSUOutTopFullView);
        this.outHalfView = findViewById(R.id.LSUOutTopHalfView);


        // Views are looked up before this check, but with missing permissions or no application
        // context the screen closes before any link is shown.
        if (!this.allRequiredPermissionsGranted() || AppState.appContext == null) {
            this.finish();
            return;
        }

        // Links are computed only here, once per creation; onResume does not recompute them.
        this.refreshDeviceStatus();
    }

    private void refreshDeviceStatus() {
        String section = null;

        // Each ID in the mode list's map is matched to its header; when several IDs share a group,
        // they just make the same link visible again.
        for (String modeId : MModeListScreen.modesToDisplay.keySet()) {
            section = U034.getHeader(modeId);

            // Ignore unknown ID's
            if (section.isEmpty()) {
                // getHeader returns an empty string for an ID in no group, and valueOf would throw
                // on that string, so such IDs are skipped first.
                continue;
            }

            // Get corresponding header for modeId
            U034Header header = U034Header.valueOf(section);

            // In every case linkText and setText get the same view, and so do linkView and
            // setView.
            TextView linkText = null;
            View linkView = null;
            TextView setText = null;
            View setView = null;

            // Show and enable the links for the headers of the modeId's in map
            switch (header) {
                case OUT_TOP:
                    linkText = outTopText;
                    linkView = outTopView;
                    setText = outTopText;
                    setView = outTopView;
                    break;
                case OUT_LEFT:
                    linkText = outLeftText;
                    linkView = outLeftView;
                    setText = outLeftText;
                    setView = outLeftView;
                    break;
                case OUT_BW:
                    linkText = outBwText;
                    linkView = outBwView;
                    setText = outBwText;
                    setView = outBwView;
                    break;
                case OUT_34:
                    linkText = out34Text;
                    linkView = out34View;
                    setText = out34Text;
                    setView = out34View;
                    break;
                case OUT_FULL:
                    linkText = outFullText;
                    linkView = outFullView;
                    setText = outFullText;
                    setView = outFullView;
                    break;
                case OUT_HALF:
                    linkText = outHalfText;
                    linkView = outHalfView;
                    setText = outHalfText;
                    setView = outHalfView;
                    break;
                case OUT_14:
                    linkText = out14Text;
                    linkView = out14View;
                    setText = out14Text;
                    setView = out14View;
                    break;
            }

            // findViewById returns null when the layout lacks a view, so a link is shown and wired
            // only when both its views exist.
            if (linkText != null && linkView != null) {
                setText.setVisibility(View.VISIBLE);
                setView.setVisibility(View.VISIBLE);
                // This activity is the single click listener for all links; onClick tells them
                // apart by view ID.
                linkText.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View view) {
        Intent action = null;

        // Each link ID opens its own adjustment screen; any other view ID leaves action null, and
        // nothing starts.
        switch (view.getId()) {
            case R.id.txtLSUOutLeft:
                action = new Intent(this, LSUOutLeft.class);
                break;
            case R.id.txtLSUOutTop:
                action = new Intent(this, LSUOutTop.class);
                break;
            case R.id.txtLSUOutTop14:
                action = new Intent(this, LSUOutTop14.class);
                break;
            case R.id.txtLSUOutTop34:
                action = new Intent(this, LSUOutTop34.class);
                break;
            case R.id.txtLSUOutTopBW:
                action = new Intent(this, LSUOutTopBW.class);
                break;
            case R.id.txtLSUOutTopFull:
                action = new Intent(this, LSUOutTopFull.class);
                break;
            case R.id.txtLSUOutTopHalf:
                action = new Intent(this, LSUOutTopHalf.class);
                break;
        }

        if (action != null) {
            // Request code 10 is the one onActivityResult checks before reading the child's
            // IS_DIRTY extra.
            this.startActivityForResult(action, 10);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 10) {
            // Once dirty is set, later results are not read, so a child reporting no change cannot
            // clear it; a missing extra counts as false.
            if (!dirty) {
                dirty = data.getBooleanExtra("IS_DIRTY", false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check IS_DIRTY signal
        if (this.allRequiredPermissionsGranted()) {
            // After a child has saved changes into the template, modesToDisplay is replaced by the
            // template's items, so the next child screen loads the saved values; LSUOutTopHalf
            // reads this map on its first load.
            if (this.dirty && MModeListScreen.savedTemplate != null) {
                // Reload modes from saved template
                MModeListScreen.modesToDisplay = MModeListScreen.savedTemplate.copyItems();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void finish() {
        // As in the child screens, the result is set only when permissions are granted; it reports
        // whether any child changed something.
        if (this.allRequiredPermissionsGranted()) {
            // Pass IS_DIRTY signal to parent screen
            Intent data = new Intent();
            data.putExtra("IS_DIRTY", this.dirty);

            if (this.getParent() == null) {
                this.setResult(Activity.RESULT_OK, data);
            } else {
                this.getParent().setResult(Activity.RESULT_OK, data);
            }
        }

        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home button closes through finish, so the IS_DIRTY result is still set.
            case android.R.id.home:
                this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Scans every group for the ID and returns that group's header name, or an empty string when
     * none matches, including for a null ID. The break leaves only the inner loop, so scanning
     * goes on through the remaining groups; if an ID were listed under two headers, the one
     * visited last in HashMap order would win.
     */
    public static String getHeader(String modeId) {
        String result = "";

        for(Map.Entry<String, Vector<String>> entry : u034Map.entrySet()) {
            for(String item : entry.getValue()) {
                if (item.equals(modeId)) {
                    result = entry.getKey();
                    break;
                }
            }
        }

        return result;
    }
}
