/*
 * Declares int setters for range, color, tint, offset, padding, margin, center and bounds, plus
 * String display methods running from name to header. setBounds takes only left, top and right.
 * The offset, padding, margin and center setters each take an x, a y and an index.
 */
package com.galmerio.kfs.client.view;

public interface RangeView {

    /**
     * The two-int range has a three-int variant that adds a step. Neither signature constrains min
     * to be below max.
     */
    void setRange(int min, int max);

    void setRangeStep(int min, int max, int step);

    void showName(String value);

    /**
     * Color and tint pass red, green and blue as separate ints, and the signature puts no limit on
     * their range.
     */
    void setColor(int red, int green, int blue);

    void showPath(String value);

    void setTint(int red, int green, int blue);

    void showSize(String value);

    void setOffset(int x, int y, int index);

    void showDate(String value);

    void setPadding(int x, int y, int index);

    void showOwner(String value);

    void setMargin(int x, int y, int index);

    void clear();

    void showType(String value);

    void setBounds(int left, int top, int right);

    void hideProgress();

    void showTag(String value);

    void setCenter(int x, int y, int index);

    void showNote(String value);

    void showSource(String value);

    void showTarget(String value);

    void showResult(String value);

    void showDetail(String value);

    void showSummary(String value);

    void showExtra(String value);

    void showFooter(String value);

    void showHeader(String value);
}
