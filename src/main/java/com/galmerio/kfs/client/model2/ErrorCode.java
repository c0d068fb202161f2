/*
 * Device error kinds, each pairing a numeric code 1 to 16 with an Android string resource id for
 * its message. fromCode turns a code into a constant, and getMessageResourceId then supplies the
 * text to show.
 */
package com.galmerio.kfs.client.model2;

import com.galmerio.kfs.R;

public enum ErrorCode {
    SYSTEM_ERROR(1, R.string.ERRORCODE_SYSTEM_ERROR),
    PAPER_JAM(2, R.string.ERRORCODE_PAPER_JAM),
    TONER_LOW(3, R.string.ERRORCODE_TONER_LOW),
    TONER_EMPTY(4, R.string.ERRORCODE_TONER_EMPTY),
    REPLACE_MK(5, R.string.ERRORCODE_REPLACE_MK),
    UNKNOWN_TONER_INSTALLED(6, R.string.ERRORCODE_UNKNOWN_TONER),
    FULL_WASTE_TONER_BOX(7, R.string.ERRORCODE_FULL_WASTE_TONER_BOX),
    WASTE_TONER_BOX_ALMOST_FULL(8, R.string.ERRORCODE_ALMOST_FULL_WASTE_TONER_BOX),
    MK_CHANGE(9, R.string.ERRORCODE_MK_CHANGED),
    TONER_CHANGE(10, R.string.ERRORCODE_TONER_CHANGED),
    STAPLE_ERROR(11, R.string.ERRORCODE_STAPLE_ERROR),
    PUNCH_ERROR(12, R.string.ERRORCODE_PUNCH_ERROR),
    STORAGE_MEMORY_ERROR(13, R.string.ERRORCODE_MEMORY_STORAGE_ERROR),
    OTHER_ERROR(14, R.string.ERRORCODE_OTHER_ERROR),
    /**
     * This OFFLINE is an error code, 15, separate from DeviceStatus.OFFLINE, whose code is 4.
     */
    OFFLINE(15, R.string.ERRORCODE_OFFLINE),
    PREDICTED_ALERT(16, R.string.ERRORCODE_PREDICTED_ALERT);

    /**
     * These public final fields can be read directly or through the getters below; both give the
     * same values.
     */
    public final int code;
    public final int messageResourceId;
    private ErrorCode(int code, int messageResourceId) {
        this.code = code;
        this.messageResourceId = messageResourceId;
    }

    public int getCode() {
        return code;
    }

    public int getMessageResourceId() {
        return messageResourceId;
    }
    
    public static ErrorCode fromCode(int code) {
        for (ErrorCode errorCode : values()) {
            if (errorCode.getCode() == code) {
                return errorCode;
            }
        }
        // Codes outside 1 to 16, such as 0 or 17, return null, so callers must check before
        // reading the message id.
        return null;
    }
}
