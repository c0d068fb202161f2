/*
 * Describes one maintenance request: its id, command name, value map, allowed actions, parameter
 * descriptions and the XML names used when values are written as a list. getValues and
 * getParameters return copies, so callers change stored state only through the setters and value
 * helpers. MaintenanceMessage fills the names and values from a parsed response and reads them
 * back when building requests.
 */
package com.galmerio.kfs.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MaintenanceRequest
{
    // Basic information for maintenance requests
    private String requestId;
    private String commandName;

    private Map<String, String> values;
    private List<MaintenanceRequest2.AccessMode> actions;
    private List<ParameterInfo> parameters;

    // List and custom data object names
    private String listName;
    private String keyName;
    private String valueName;

    public MaintenanceRequest()
    {
        requestId = new String();
        commandName = new String();
        keyName = new String();
        valueName = new String();
        listName = new String();

        parameters = new Vector<ParameterInfo>();
        values = new HashMap<String, String>();
        actions = new ArrayList<MaintenanceRequest2.AccessMode>();
    }

    /**
     * Ends up with its own values map and new ParameterInfo objects because those getters copy,
     * but the actions list is the original's object, and each copied ParameterInfo shares its enum
     * member Vector with the original.
     */
    public MaintenanceRequest(MaintenanceRequest orig)
    {
        requestId = orig.getRequestId();
        commandName = orig.getCommandName();

        actions = orig.getActions();
        parameters = orig.getParameters();
        values = orig.getValues();

        keyName = orig.getKeyName();
        valueName = orig.getValueName();
        listName = orig.getListName();
    }

    public String getRequestId()
    {
        return requestId;
    }

    public void setRequestId(String requestId)
    {
        this.requestId = requestId;
    }

    public String getCommandName()
    {
        return commandName;
    }

    public void setCommandName(String commandName)
    {
        this.commandName = commandName;
    }

    public List<MaintenanceRequest2.AccessMode> getActions()
    {
        return actions;
    }

    public void setActions(List<MaintenanceRequest2.AccessMode> actions)
    {
        this.actions = actions;
    }

    /**
     * Returns a new Vector of per-item copies, so editing the result does not touch this request;
     * getFirstParameter, by contrast, returns the stored object itself.
     */
    public Vector<ParameterInfo> getParameters()
    {
        Vector<ParameterInfo> parameters = new Vector<ParameterInfo>();

        for (ParameterInfo info : this.parameters)
        {
            parameters.add(new ParameterInfo(info));
        }

        return parameters;
    }

    public void setParameters(List<ParameterInfo> parameters)
    {
        this.parameters = parameters;
    }

    /**
     * Falls back to a fresh default ParameterInfo when the list is empty.
     */
    public ParameterInfo getFirstParameter()
    {
        ParameterInfo newParameter = new ParameterInfo();

        if (!parameters.isEmpty())
        {
            newParameter = parameters.get(0);
        }

        return newParameter;
    }

    public void putValue(String key, String value)
    {
        values.put(key, value);
    }

    /**
     * The first key is the first in HashMap iteration order, not the first inserted; with a single
     * entry it is simply that entry's key. An empty map is left unchanged.
     */
    public void setFirstValue(String value)
    {
        if (!values.isEmpty())
        {
            String key = (String)values.keySet().toArray()[0];
            values.put(key, value);
        }
    }

    /**
     * Same as setFirstValue, storing the decimal text, so 42 is stored as "42".
     */
    public void setFirstValueNumber(int value)
    {
        if (!values.isEmpty())
        {
            String key = (String)values.keySet().toArray()[0];
            values.put(key, String.valueOf(value));
        }
    }

    /**
     * Returns an empty string when there are no values.
     */
    public String getFirstValue()
    {
        String newValue = new String();
        if (!values.values().isEmpty())
        {
            newValue = (String)values.values().toArray()[0];
        }

        return newValue;
    }

    /**
     * Returns a new map with the same entries, so putting into the result does not change the
     * request; putValue or addAllValues change it.
     */
    public Map<String, String> getValues()
    {
        Map<String, String> valuesCopy = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : values.entrySet())
        {
            valuesCopy.put(entry.getKey(), entry.getValue());
        }

        return valuesCopy;
    }

    /**
     * Stores the given map itself, not a copy, so later changes the caller makes to it show
     * through here.
     */
    public void setValues(Map<String, String> values)
    {
        this.values = values;
    }

    public void addAllValues(Map<String, String> values)
    {
        for (Map.Entry<String, String> entry : values.entrySet())
        {
            this.values.put(entry.getKey(), entry.getValue());
        }
    }

    public String getKeyName()
    {
        return keyName;
    }

    public void setKeyName(String key_name)
    {
        this.keyName = key_name;
    }

    public String getValueName()
    {
        return valueName;
    }

    public void setValueName(String value_name)
    {
        this.valueName = value_name;
    }

    public void setListName(String list_name)
    {
        this.listName = list_name;
    }

    public String getListName()
    {
        return listName;
    }
}
