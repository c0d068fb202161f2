package com.galmerio.kfs.client.model;

/**
 * One row of the permission list: a model2.Permission code, its localized label and whether the
 * user holds it.
 */
public class PermissionItem {
    private int id;
    private String label;
    private boolean selected;

    public PermissionItem(int id, String label, boolean selected) {
        this.id = id;
        this.label = label;
        this.selected = selected;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isGranted() {
        return selected;
    }
}
