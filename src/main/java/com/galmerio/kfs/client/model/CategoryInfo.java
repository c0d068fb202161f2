package com.galmerio.kfs.client.model;

import com.b.b.a.c_2;

/**
 * POJO of a Category object
 *
 */
public class CategoryInfo {
    /**
     * Field names in the annotations are the JSON keys; the setters fill an instance to send.
     */
    @c_2(a = "category")
    private String category;
    @c_2(a = "description")
    private String description;

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
