/*
 * Declares a large settings contract with String setters for server, account, proxy, timeout,
 * locale and theme, for printer and scan options, and for device identity. It also has label and
 * value pair setters, and calls to clear, reset, save and show or hide advanced options. Most
 * option values are Strings, including port, retry count, copies and dpi, so callers must format
 * numbers before passing them.
 */
package com.galmerio.kfs.client.view;

public interface SettingsView {

    void setServerAddress(String value);

    /**
     * setKeyValue is overloaded, and the compile-time type of the second argument picks the
     * version. A boxed Integer unboxes into the int version, while a null argument selects the
     * String version because int cannot hold null.
     */
    void setKeyValue(String key, String value);

    void setKeyValue(String key, int value);

    void setUserName(String value);

    void setLabelPair(String label, String value);

    /**
     * Besides the int overload of setKeyValue, this is the only setter here that takes a number
     * rather than text.
     */
    void setColorIndex(int index);

    void setPassword(String value);

    void setSecondPair(String first, String second);

    void setDomain(String value);

    void setThirdPair(String label, String value);

    void setProxyHost(String value);

    void setFourthPair(String label, String value);

    void setProxyPort(String value);

    void clearFields();

    void setTimeout(String value);

    void showAdvanced();

    void setRetryCount(String count);

    void hideAdvanced();

    void setLocale(String locale);

    void resetDefaults();

    void setTheme(String theme);

    void saveSettings();

    void setPrinterName(String name);

    void setPaperSize(String size);

    void setDuplex(String mode);

    void setOrientation(String orientation);

    void setCopies(String copies);

    void setQuality(String quality);

    void setColorMode(String mode);

    void setScanDpi(String dpi);

    void setFileFormat(String format);

    void setOutputFolder(String folder);

    void setDeviceName(String name);

    void setDeviceModel(String model);

    void setDeviceId(String id);

    void setSerial(String serial);

    void setFirmware(String version);

    void setRegion(String region);
}
