/*
 * Gson-mapped response carrying an image URL string, a text string and the shared status; each
 * string is null when its key is absent.
 */
package com.galmerio.kfs.client.model;

import com.google.gson.annotations.SerializedName;

/**
 * イメージ・テキストレスポンス.
 */
public class ImageTextResponse {

    @SerializedName("imageUrl")
    private String imageUrl;

    @SerializedName("text")
    private String text;

    @SerializedName("status")
    private ResponseStatus status;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getText() {
        return text;
    }

    public ResponseStatus getStatus() {
        return status;
    }
}
