/*
 * Converts maintenance data between XML elements and MaintenanceRequest objects in both
 * directions. parseResponse walks a response element, keeping the request id, collecting simple
 * values and flattening a struct into key/value pairs along with the element names it found;
 * fillRequest then copies that state into a request. The static builders go the other way,
 * wrapping a request id and its values in a maintenance_data element. Values accumulate across
 * parseResponse calls, since nothing clears the map.
 */
package com.galmerio.kfs.model;

import com.galmerio.kfs.accounting.XmlElement;
import com.galmerio.kfs.ui.screens.MModeListScreen;
import com.galmerio.kfs.ui.screens.mmode.U485;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class MaintenanceMessage
{
    private String requestId;
    private Map<String, String> values;

    // Element names taken from the parsed struct
    private String structType;
    private String structSubtype;
    private String structTag;

    public MaintenanceMessage()
    {
        requestId = new String();
        structType = new String();
        structSubtype = new String();
        structTag = new String();

        values = new HashMap<String, String>();
    }

    // Parsing the response
    public void parseResponse(XmlElement element)
    {
        // Get all child elements
        Vector<XmlElement> elementList = element.getChildren();

        XmlElement childElement = null;
        String name = new String();

        // Look at each child if it is from a list of possible known
        // elements
        for (Iterator<XmlElement> iter = elementList.iterator(); iter
                .hasNext();)
        {
            childElement = (XmlElement) iter.next();
            // The branches below are checked in order, so a name containing both "enum" and
            // "struct" is stored as a simple value; names matching none are skipped.
            name = childElement.getName();

            // Parse out the request id field
            if (name.equals("request_id"))
            {
                setRequestId(childElement.getText());
            }
            // Parse simple string or integer elements
            else if (name.equals("int_value") || name.equals("string_value")
                    || name.contains("enum"))
            {
                String key = childElement.getName();
                String value = childElement.getText();

                values.put(key, value);
            }
            // Parse out structs
            else if (name.contains("struct"))
            {
                // With several struct children, the last one's name wins here while the pairs of
                // all of them land in the same map.
                structTag = name;
                parseStruct(childElement);
            }
        }
    }

    // Generating the request
    public static XmlElement buildRequest(MaintenanceRequest request)
    {
        Vector<XmlElement> elementList = new Vector<XmlElement>();
        elementList.add(new XmlElement("request_id", request.getRequestId()));
        // A request with no list name and exactly one value becomes a single element named by that
        // key, e.g. {k=5} gives <k>5</k>; any other request, including one with no values, takes
        // the list branch.
        if (request.getListName().isEmpty() && request.getValues().size() == 1)
        {
            // Handle simple integer and string request types
            java.util.Map.Entry<String, String> entry = (Map.Entry<String, String>) request
                    .getValues().entrySet().iterator().next();
            elementList.add(new XmlElement(entry.getKey(), entry.getValue()));
        }
        else
        {
            // Handle list types of requests
            if (U485.isSpecialCase(request.getRequestId()))
            {
                // Emits one element per value, all named by the key name; the map's keys are not
                // written.
                String keyName = request.getKeyName();
                for (String value : request.getValues().values())
                {
                    elementList.add(new XmlElement(keyName, value));
                }
            }
            else
            {
                elementList.addAll(buildParameterList(request));
            }
        }
        return new XmlElement("maintenance_data", elementList);
    }

    /**
     * Writes only the request id, adding enum_fax_port with MModeListScreen.PORT when the id is
     * exactly "FAX_CLEAR_COM_REC"; the request's values are not included.
     */
    public static XmlElement buildFaxClearRequest(MaintenanceRequest request)
    {
        Vector<XmlElement> elementList = new Vector<XmlElement>();
        elementList.add(new XmlElement("request_id", request.getRequestId()));
        if (request.getRequestId().equals(
                "FAX_CLEAR_COM_REC"))
        {
            // Special for Fax Clear request, need to add port items
            elementList.add(new XmlElement("enum_fax_port",
                    MModeListScreen.PORT));
        }
        return new XmlElement("maintenance_data", elementList);
    }

    // Builds one list element for each key/value pair
    private static Vector<XmlElement> buildParameterList(MaintenanceRequest request)
    {
        Map<String, String> values = request.getValues();
        Vector<XmlElement> childList = new Vector<XmlElement>();

        // Order follows the HashMap copy from getValues, not insertion order. An entry {A=1}
        // becomes <list><key>A</key><value>1</value></list> using the request's list, key and
        // value names, and the value element is left out when valueName is empty.
        for (java.util.Map.Entry<String, String> entry : values.entrySet())
        {
            // Add a key element to the element list
            Vector<XmlElement> pairs = new Vector<XmlElement>();
            pairs.add(new XmlElement(request.getKeyName(), entry.getKey()));
            // Add optional value elements to the value list
            if (!request.getValueName().isEmpty())
            {
                pairs.add(new XmlElement(request.getValueName(), entry
                        .getValue()));
            }
            // Add the pair to the parent node
            childList.add(new XmlElement(request.getListName(), pairs));
        }

        return childList;
    }

    /**
     * Expects at least one child, since iter.next() on an empty struct throws
     * NoSuchElementException. Children are read as alternating key and value texts, and the first
     * two also set structType and structSubtype from their names. For
     * <s><id>A</id><v>1</v><id>B</id><v>2</v></s> the result is structType "id", structSubtype "v"
     * and values A=1, B=2; a struct with one child records only structType and stores no value.
     */
    private void parseStruct(XmlElement element)
    {
        Vector<XmlElement> elementList = element.getChildren();
        Iterator<XmlElement> iter = elementList.iterator();
        XmlElement valueElement = iter.next();
        structType = valueElement.getName();

        String key = valueElement.getText();

        if (iter.hasNext())
        {
            valueElement = iter.next();
            structSubtype = valueElement.getName();
            String value = valueElement.getText();
            values.put(key, value);

            while (iter.hasNext())
            {
                valueElement = iter.next();
                key = valueElement.getText();

                if (iter.hasNext())
                {
                    valueElement = iter.next();
                    value = valueElement.getText();
                    values.put(key, value);
                }
                else
                {
                    // A trailing element without a partner is ignored
                    break;
                }
            }
        }
    }

    public String getRequestId()
    {
        return requestId;
    }

    public void setRequestId(String requestId)
    {
        this.requestId = requestId;
    }

    /**
     * Overwrites the request's id, names and values with the parsed ones and returns that same
     * request; setValues keeps this message's map, so later parseResponse calls here also change
     * the request's values.
     */
    public MaintenanceRequest fillRequest(MaintenanceRequest request)
    {
        request.setRequestId(getRequestId());
        request.setKeyName(structType);
        request.setValueName(structSubtype);
        request.setListName(structTag);
        request.setValues(values);
        return request;
    }
}
