/*
 * Plain mutable pair of a label and an integer count; unlike most classes here its fields carry no
 * @SerializedName.
 */
package com.galmerio.kfs.client.model;

public class LabelCount {

    private String label;

    private int count;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
