/*
 * Mutable tree-node bean with no JSON bindings, filled and read only through plain setters and
 * getters. The group search filter matches against its label, and a whole node is serialized into
 * app preferences when a sub group is opened.
 */
package com.galmerio.kfs.client.model;

public class GroupNode {

    private String key;
    private String label;
    private boolean expanded;
    private int level;
    private int count;
    private int index;
    /**
     * Holds strings rather than GroupNode objects. The array reference is stored as given, so
     * later changes to the caller's array show through here.
     */
    private String[] children;
    private int position;
    private int sortOrder;
    /**
     * Stays null until setParentId is called, so a freshly built node reports no parent.
     */
    private String parentId;

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String[] getChildren() {
        return children;
    }

    public void setChildren(String[] children) {
        this.children = children;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
