/*
 * Pairs a name string with an Android Drawable. Both are fixed at construction, exposed only
 * through getters, and not checked for null.
 */
package com.galmerio.kfs.client.model;

import android.graphics.drawable.Drawable;

public class NamedDrawable {
    private String name;
    private Drawable drawable;

    public NamedDrawable(String name, Drawable drawable) {
        this.name = name;
        this.drawable = drawable;
    }

    public String getName() {
        return name;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
