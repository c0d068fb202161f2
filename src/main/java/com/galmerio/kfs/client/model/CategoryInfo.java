/*
 * Holds a category name and description that Gson writes under the keys category and description.
 * There are no getters, so values can only be set through the two setters.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * POJO of a Category object
 *
 */
public class CategoryInfo {
    @SerializedName("category")
    private String category;
    @SerializedName("description")
    private String description;

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
