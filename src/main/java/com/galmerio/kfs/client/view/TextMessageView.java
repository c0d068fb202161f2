/*
 * Shows a text String and has a no-argument clearText call.
 */
package com.galmerio.kfs.client.view;

public interface TextMessageView {

    void showText(String text);

    void clearText();
}
