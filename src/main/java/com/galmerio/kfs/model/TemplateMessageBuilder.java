/*
 * Turns a MaintenanceRequest into a maintenance_template element holding its id, supported
 * actions, the command name under a restart element and one param entry for each parameter. The
 * request is only read, and getParameters hands back copies, so building a template leaves the
 * request unchanged. Child order in every element follows the order of the add calls.
 */
package com.galmerio.kfs.model;

import com.galmerio.kfs.accounting.XmlElement;

import java.util.Vector;

public class TemplateMessageBuilder
{
    public static XmlElement buildTemplateMessage(MaintenanceRequest request)
    {
        Vector<XmlElement> elementList = new Vector<XmlElement>();

        elementList.add(new XmlElement("request_id", request.getRequestId()));
        elementList.add(buildActionList(request));
        elementList.add(new XmlElement("restart", request.getCommandName()));
        elementList.add(buildParameterInfo(request));

        return new XmlElement("maintenance_template", elementList);
    }

    private static XmlElement buildActionList(MaintenanceRequest request)
    {
        Vector<XmlElement> elementList = new Vector<XmlElement>();
        for (MaintenanceRequest2.AccessMode action : request.getActions())
        {
            elementList.add(new XmlElement("action", action.toString()));
        }
        return new XmlElement("supported_action_list", elementList);
    }

    private static XmlElement buildParameterInfo(MaintenanceRequest request)
    {
        Vector<XmlElement> childList = buildParameterEntries(request);
        return new XmlElement("parameter_info", childList);
    }

    private static Vector<XmlElement> buildParameterEntries(
            MaintenanceRequest request)
    {
        Vector<XmlElement> childList = new Vector<XmlElement>();

        // Limits are written as the raw text from the getters, so an unset limit appears as an
        // empty element rather than 0, and one valid_enum_member element follows the fixed fields
        // for each enum member, in Vector order.
        for (ParameterInfo entry : request.getParameters())
        {
            Vector<XmlElement> elementChildList = new Vector<XmlElement>();

            elementChildList.add(new XmlElement("parameter_type", entry
                    .getParameterType()));
            elementChildList.add(buildRelatedAction(entry));
            elementChildList.add(new XmlElement("decimal_point", entry
                    .getDecimalPointText()));
            elementChildList.add(new XmlElement("step_change_value", entry
                    .getStepChangeText()));
            elementChildList.add(new XmlElement("minimum_value", entry
                    .getMinimumText()));
            elementChildList.add(new XmlElement("maximum_value", entry
                    .getMaximumText()));

            for (String validEnumMember : entry.getValidEnumMembers())
            {
                elementChildList.add(new XmlElement("valid_enum_member",
                        validEnumMember));
            }

            childList.add(new XmlElement("param", elementChildList));
        }

        return childList;
    }

    /**
     * Wraps the single related action in its own action element, matching the action elements of
     * supported_action_list.
     */
    private static XmlElement buildRelatedAction(ParameterInfo info)
    {
        Vector<XmlElement> elementList = new Vector<XmlElement>();
        elementList.add(new XmlElement("action", info.getRelatedAction()
                .toString()));

        return new XmlElement("related_request_action", elementList);
    }

}
