/*
 * Holds the limits and choices for one maintenance parameter as the text they came in, with int
 * views that parse on demand. Text getters pass through orEmpty, so they return an empty string
 * even after a setter stored null, and the int getters read through them. TemplateMessageBuilder
 * writes the text forms back out.
 */
package com.galmerio.kfs.model;

import java.util.Vector;

public class ParameterInfo
{
    // Parsed values from a parameter_info tag
    private String parameterType;
    private MaintenanceRequest2.AccessMode relatedAction;
    private String decimalPointText;
    private String stepChangeText;
    private String minimumText;
    private String maximumText;
    private Vector<String> validEnumMembers;

    public ParameterInfo()
    {
        parameterType = new String();
        relatedAction = MaintenanceRequest2.AccessMode.NONE;
        decimalPointText = new String();
        stepChangeText = new String();
        minimumText = new String();
        maximumText = new String();
        validEnumMembers = new Vector<String>();
    }

    /**
     * Copies every field, but validEnumMembers is the same Vector object, so adding a member to
     * the copy also adds it to the original.
     */
    public ParameterInfo(ParameterInfo orig)
    {
        this.parameterType = orig.getParameterType();
        this.relatedAction = orig.getRelatedAction();
        this.decimalPointText = orig.getDecimalPointText();
        this.stepChangeText = orig.getStepChangeText();
        this.minimumText = orig.getMinimumText();
        this.maximumText = orig.getMaximumText();
        this.validEnumMembers = orig.getValidEnumMembers();
    }

    /**
     * Empty text means 0: "" gives 0, "15" gives 15, "-3" gives -3. Text that is not a plain
     * integer, such as "1.5", makes Integer.parseInt throw NumberFormatException.
     */
    private int parseIntOrZero(String value)
    {
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    // Getters and setters
    public String getParameterType()
    {
        return orEmpty(parameterType);
    }

    public void setParameterType(String parameterType)
    {
        this.parameterType = parameterType;
    }

    public MaintenanceRequest2.AccessMode getRelatedAction()
    {
        return relatedAction;
    }

    /**
     * Accepts null, and getRelatedAction returns whatever was stored, with no orEmpty-style
     * fallback.
     */
    public void setRelatedAction(MaintenanceRequest2.AccessMode relatedAction)
    {
        this.relatedAction = relatedAction;
    }

    public String getDecimalPointText()
    {
        return orEmpty(decimalPointText);
    }

    /**
     * Reads through getDecimalPointText, so a null field counts as empty and yields 0 instead of
     * failing.
     */
    public int getDecimalPoint()
    {
        return parseIntOrZero(getDecimalPointText());
    }

    public void setDecimalPointText(String decimalPointText)
    {
        this.decimalPointText = decimalPointText;
    }

    public String getStepChangeText()
    {
        return orEmpty(stepChangeText);
    }

    public int getStepChange()
    {
        return parseIntOrZero(getStepChangeText());
    }

    public void setStepChangeText(String stepChangeText)
    {
        this.stepChangeText = stepChangeText;
    }

    public String getMinimumText()
    {
        return orEmpty(minimumText);
    }

    public int getMinimumValue()
    {
        return parseIntOrZero(getMinimumText());
    }

    public void setMinimumText(String minimumValue)
    {
        this.minimumText = minimumValue;
    }

    public String getMaximumText()
    {
        return orEmpty(maximumText);
    }

    public int getMaximumValue()
    {
        return parseIntOrZero(getMaximumText());
    }

    public void setMaximumText(String maximumValue)
    {
        this.maximumText = maximumValue;
    }

    public void addValidEnumMember(String validEnumMember)
    {
        validEnumMembers.add(validEnumMember);
    }

    /**
     * Returns the stored Vector itself; callers can change the list through it.
     */
    public Vector<String> getValidEnumMembers()
    {
        return validEnumMembers;
    }

    private String orEmpty(String value)
    {
        return value == null ? "" : value;
    }

}
