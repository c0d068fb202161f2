/*
 * Declares a form view with twenty-two String setters, one for each field from title to footer,
 * plus a showProgress and hideProgress pair. Every setter takes text, so values such as size,
 * count or modified time must arrive already formatted as Strings.
 */
package com.galmerio.kfs.client.view;

public interface FieldFormView {

    void setTitle(String value);

    void setSubtitle(String value);

    void setDate(String value);

    void setSize(String value);

    void setOwner(String value);

    void setPath(String value);

    void setType(String value);

    void setStatus(String value);

    void setCount(String value);

    void setCreator(String value);

    void setModified(String value);

    void setAccess(String value);

    void setTag(String value);

    void setNote(String value);

    void setSource(String value);

    void setTarget(String value);

    void setResult(String value);

    void setError(String value);

    void setDetail(String value);

    void setSummary(String value);

    void setExtra(String value);

    void setFooter(String value);

    void showProgress();

    void hideProgress();
}
