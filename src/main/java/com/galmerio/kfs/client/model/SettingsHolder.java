/*
 * Pairs a SnapshotSetting from the model2 package with an enabled flag; both are plain fields set
 * and read through accessors, with no Gson annotations.
 */
package com.galmerio.kfs.client.model;

import com.galmerio.kfs.client.model2.SnapshotSetting;

public class SettingsHolder {

    private SnapshotSetting settings;
    private boolean enabled;

    public SnapshotSetting getSettings() {
        return settings;
    }

    public void setSettings(SnapshotSetting settings) {
        this.settings = settings;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
