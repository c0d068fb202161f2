/*
 * Turns maintenance-mode XML into model objects using an XmlPullParser. parseResponse reads a
 * maintenance_response stream, parseTemplate reads a template document holding a response, a
 * request and file attributes, and parseFileAttributes pulls only the file attributes from a
 * template. Each private parse method starts on its element's start tag, walks the children until
 * its own end tag, hands known children to a nested parse method or to readText, and skips the
 * rest. Every helper must therefore leave the parser on the end tag of the element it consumed.
 * The three name fields are shared between parseMaintenanceData and parseStruct while one data
 * block is read.
 */
package com.galmerio.kfs.accounting;

import android.util.Xml;

import com.galmerio.kfs.model.FileAttributes;
import com.galmerio.kfs.model.MaintenanceRequest;
import com.galmerio.kfs.model.MaintenanceRequest2;
import com.galmerio.kfs.model.MaintenanceRequest2.AccessMode;
import com.galmerio.kfs.model.ParameterInfo;
import com.galmerio.kfs.ui.components.MModeRequestID;
import com.galmerio.kfs.ui.screens.mmode.U485;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses maintenance mode XML responses, templates and their file attributes.
 */
public class MaintenanceXmlParser {
    //We don't use namespaces
    private static final String NAMESPACE = null;
    
    /**
     * Tag name of the last struct element read by parseStruct, reset for each maintenance_data
     * block and stored as its list name. As instance state it is overwritten if one instance
     * parses two documents at once.
     */
    private String structName = "";
    /**
     * Tag of the key element in the last struct pair, or of the last special-case value element;
     * becomes the key name.
     */
    private String lastName = "";
    /**
     * Tag of the value element in the last struct pair; becomes the value name.
     */
    private String prevName = "";

    /**
     * Reads a whole response stream whose root must be maintenance_response, and closes the stream
     * in every case, including when parsing throws.
     */
    public MaintenanceRequest2 parseResponse(InputStream in) 
    		throws XmlPullParserException, IOException {
    	
    	try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespace processing off, getName returns the raw tag text, so the name
			// comparisons below match it exactly, prefix included.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			
			//You need this "start tag" to "anchor" to the parser into 
			//the correct location in the documents
			parser.nextTag();
			return parseResponseBody(parser, "maintenance_response");
			
    	} finally {
    		in.close();
    	}
    }

	/**
	 * The tag name is passed in so that a template's maintenance_request body can reuse this
	 * method. Only maintenance_mode is read. With several of them the last replaces the earlier
	 * ones, and with none an empty object is returned.
	 */
	private MaintenanceRequest2 parseResponseBody(XmlPullParser parser, String maintenanceResponseTag) 
			throws XmlPullParserException, IOException {
		
		MaintenanceRequest2 response = new MaintenanceRequest2();
		parser.require(XmlPullParser.START_TAG, NAMESPACE, maintenanceResponseTag);
		
		// Loop rule used throughout: next() ends the loop at this element's end tag, which works
		// only because every branch leaves the parser on the end tag of the child it consumed.
		while (parser.next() != XmlPullParser.END_TAG) {
			
			final int eventType = parser.getEventType();
			if (eventType != XmlPullParser.START_TAG)
				continue;
				
			final String name = parser.getName();
			if (name.equals("maintenance_mode"))
				response = parseMaintenanceMode(parser);
			else
				skipElement(parser);
		}
		
		return response;
	}
	
	/**
	 * Collects device id, action and every template or data block into one object; blocks that
	 * come back null because of an unsupported request id are left out.
	 */
	private MaintenanceRequest2 parseMaintenanceMode(XmlPullParser parser) 
			throws XmlPullParserException, IOException {
		
		MaintenanceRequest2 response = new MaintenanceRequest2();
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "maintenance_mode");
		
		while (parser.next() != XmlPullParser.END_TAG) {
			
			final int eventType = parser.getEventType();
			if (eventType != XmlPullParser.START_TAG)
				continue;
			
			final String name = parser.getName();
			if (name.equals("device_id"))
				response.setDeviceId(readText(parser, "device_id"));
			else if (name.equals("action"))
				response.setAction(readText(parser, "action"));
			else if (name.equals("maintenance_template")) {
				final MaintenanceRequest template = parseMaintenanceTemplate(parser);
				if (template != null)
					response.putItem(template);
			}
			else if (name.equals("maintenance_data")) {
				final MaintenanceRequest data = parseMaintenanceData(parser);
				if (data != null)
					response.putItem(data);
			}
			else
				skipElement(parser);
		}
		
		return response;
	}
	
	/**
	 * Returns null if the request_id is not supported
	 */
	private MaintenanceRequest parseMaintenanceTemplate(XmlPullParser parser) 
			throws XmlPullParserException, IOException {
		
		MaintenanceRequest template = new MaintenanceRequest();
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "maintenance_template");
		// Once set, every later child is skipped rather than parsed because the template object is
		// gone; children read before the request_id are discarded with it. A template without any
		// request_id is kept with no id set.
		boolean returnNull = false;
		
		while (parser.next() != XmlPullParser.END_TAG) {
			
			final int eventType = parser.getEventType();
			if (eventType != XmlPullParser.START_TAG)
				continue;
			
			final String name = parser.getName();
			if (returnNull)
				skipElement(parser);
			else if (name.equals("request_id")) {
				final String requestID = readText(parser, "request_id");
				// The request ID is valid, so include it.
				if (MModeRequestID.isSupported(requestID))
					template.setRequestId(requestID);
				// The request ID is invalid, so the whole template needs to be thrown out.
				else {
				    template = null;
				    returnNull = true;
				}
			}
			else if (name.equals("supported_action_list"))
				template.setActions(parseSupportedActions(parser));
			else if (name.equals("restart"))
				template.setCommandName(readText(parser, "restart"));
			else if (name.equals("parameter_info"))
				template.setParameters(parseParameterInfo(parser));
			else
				skipElement(parser);
		}
		
		return template;
	}

	/**
	 * Each action text must match an AccessMode constant name exactly, or valueOf throws
	 * IllegalArgumentException, including for an empty element, and that ends the whole parse.
	 */
	private List<AccessMode> parseSupportedActions(XmlPullParser parser) 
			throws XmlPullParserException, IOException {
		
		List<AccessMode> actions = new ArrayList<AccessMode>();
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "supported_action_list");
		
		while (parser.next() != XmlPullParser.END_TAG) {
			
			final int eventType = parser.getEventType();
			if (eventType != XmlPullParser.START_TAG)
				continue;
			
			final String name = parser.getName();
			if (name.equals("action"))
				actions.add(AccessMode.valueOf(readText(parser, "action")));
			else
				skipElement(parser);
		}
		
		return actions;
	}
	
	private List<ParameterInfo> parseParameterInfo(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		
		List<ParameterInfo> params = new ArrayList<ParameterInfo>();
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "parameter_info");
		
		while (parser.next() !=  XmlPullParser.END_TAG) {
			
			final int eventType = parser.getEventType();
			if (eventType != XmlPullParser.START_TAG)
				continue;
			
			final String name = parser.getName();
			if (name.equals("param"))
				params.add(parseParam(parser));
			else
				skipElement(parser);
		}
		
		return params;
	}
	
	/**
	 * Scalar fields keep their last occurrence, while valid_enum_member may repeat and each one is
	 * added.
	 */
	private ParameterInfo parseParam(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		
		ParameterInfo param = new ParameterInfo();
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "param");
		
		while (parser.next() != XmlPullParser.END_TAG) {
			
			final int eventType = parser.getEventType();
			if (eventType != XmlPullParser.START_TAG)
				continue;
			
			final String name = parser.getName();
			if (name.equals("parameter_type"))
				param.setParameterType(readText(parser, "parameter_type"));
			else if (name.equals("related_request_action"))
				param.setRelatedAction(parseRelatedRequestAction(parser));
			else if (name.equals("decimal_point"))
				param.setDecimalPointText(readText(parser, "decimal_point"));
			else if (name.equals("step_change_value"))
				param.setStepChangeText(readText(parser, "step_change_value"));
			else if (name.equals("minimum_value"))
				param.setMinimumText(readText(parser, "minimum_value"));
			else if (name.equals("maximum_value"))
				param.setMaximumText(readText(parser, "maximum_value"));
			else if (name.equals("valid_enum_member"))
				param.addValidEnumMember(readText(parser, "valid_enum_member"));
			else
				skipElement(parser);
		}
		
		return param;
	}
	
	private AccessMode parseRelatedRequestAction(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		
		// Stays NONE when the element has no action child; with several actions the last one wins.
		AccessMode action = AccessMode.NONE;
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "related_request_action");
		
		while (parser.next() != XmlPullParser.END_TAG) {
			
			final int eventType = parser.getEventType();
			if (eventType != XmlPullParser.START_TAG)
				continue;
			
			final String name = parser.getName();
			if (name.equals("action"))
				action = AccessMode.valueOf(readText(parser, "action"));
			else
				skipElement(parser);
		}
		
		return action;
	}
	
	/**
	 * Returns the element's text and leaves the parser on its end tag. For an empty element such
	 * as <x/>, the first next() is already the end tag, so the result stays empty and no further
	 * move is needed.
	 */
	private String readText(XmlPullParser parser, String tag) 
			throws XmlPullParserException, IOException {
		
		String result = "";
		parser.require(XmlPullParser.START_TAG, null, tag);
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}

		return result;
	}
	
	/**
	 * Consumes the current element and all its descendants by counting tags, finishing on the
	 * element's own end tag. Example: for <a><b/></a> depth goes 1, then 2 at <b>, 1 at </b>, 0 at
	 * </a>, and the loop stops there; text events leave depth unchanged.
	 */
	private void skipElement(XmlPullParser parser) 
			throws XmlPullParserException, IOException {
		
		// Counting starts at 1 for the current start tag, so any other position would end on the
		// wrong tag.
		if (parser.getEventType() != XmlPullParser.START_TAG)
			throw new IllegalStateException();
		
		int depth = 1;
		while (depth != 0) {
			
			switch(parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
			
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}
	
	private MaintenanceRequest parseMaintenanceData(XmlPullParser parser) 
			throws XmlPullParserException, IOException {
		
		MaintenanceRequest data = new MaintenanceRequest();
		// Clear the shared name fields so that names from an earlier data block do not leak into
		// this one.
		prevName = "";
		lastName = "";
		structName = "";
		// Values for special-case request ids, keyed by arrival order as "0", "1" and so on.
		Map<String, String> enumValues = new HashMap<String, String>();
		int mapIndex = 0;
		
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "maintenance_data");
		boolean returnNull = false;
		while (parser.next() != XmlPullParser.END_TAG) {
			
			final int eventType = parser.getEventType();
			if (eventType != XmlPullParser.START_TAG)
				continue;
			
			final String name = parser.getName();
			if (returnNull)
				skipElement(parser);
			else if (name.equals("request_id")) {
				final String requestID = readText(parser, "request_id");
				// The request ID is valid, so include it.
				if (MModeRequestID.isSupported(requestID))
					data.setRequestId(requestID);
				// The request ID is invalid, so the whole maintenance data needs to be thrown out.
				else {
				    data = null;
				    returnNull = true;
				}
			}
			else if (name.equals("int_value") ||
					 name.equals("string_value") ||
					 name.contains("enum")) {
				
				// Any tag containing enum is read as a plain value here, and this test comes
				// before the struct test, so a tag containing both words is never parsed as a
				// struct.
				final String value = readText(parser, name);
				// The test uses the request id read so far, so request_id must come before the
				// values for the special case to apply. Example: two enum_value elements A then B
				// give {"0"="A", "1"="B"} and a key name of enum_value.
				if (U485.isSpecialCase(data.getRequestId())) {
					enumValues.put(String.valueOf(mapIndex), value);
					lastName = name;
					mapIndex++;
				}
				else
					data.putValue(name, value);
			}
			else if (name.contains("struct"))
				data.addAllValues(parseStruct(parser, name));
			else
				skipElement(parser);
		}
		
		// Data is null only after an unsupported request id, and the caller then drops the block.
		// The names come from the last struct or special-case value read; any that were never seen
		// stay empty.
		if (data != null) {
			data.setListName(structName);
			data.setKeyName(lastName);
			data.setValueName(prevName);
			
			// If there are enum values that should be treated like a select list, add them into the
			// maintenance data here so that they will be interpreted correctly later on.
			if (!enumValues.isEmpty()) {
				data.addAllValues(enumValues);
			}
		}
		
		return data;
	}
	
	/**
	 * Reads children as key/value pairs: each start tag is a key element, and the value element
	 * must follow the key's end tag directly, because the next event is taken as its start tag.
	 * Example: <list_struct><id>1</id><label>One</label></list_struct> gives {"1"="One"}, key name
	 * id, value name label. A later duplicate key overwrites the earlier one.
	 */
	private Map<String, String> parseStruct(XmlPullParser parser, String tag) 
			throws XmlPullParserException, IOException {
		
		Map<String, String> structMap = new HashMap<String, String>();
		structName = tag;
		parser.require(XmlPullParser.START_TAG, NAMESPACE, tag);
		
		while (parser.next() != XmlPullParser.END_TAG) {
			
			final int eventType = parser.getEventType();
			if (eventType != XmlPullParser.START_TAG)
				continue;
			
			lastName = parser.getName();
			final String keyValue = readText(parser, lastName);
			// Moves from the key's end tag to the next event, which is expected to be the value's
			// start tag.
			parser.next();
			prevName = parser.getName();
			final String value = readText(parser, prevName);
			structMap.put(keyValue, value);
		}
		
		return structMap;
	}
	
	/**
	 * Parses a saved template held in memory, whose root element must be template; the stream is
	 * closed whatever the outcome.
	 */
	public MaintenanceRequest2 parseTemplate(byte[] fileBytes) 
			throws XmlPullParserException, IOException {
		
		InputStream in = new ByteArrayInputStream(fileBytes);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			
			//You need this "start tag" to "anchor" to the parser into 
			//the correct location in the documents
			parser.nextTag();
			return parseTemplateDocument(parser);
			
    	} finally {
    		in.close();
    	}
	}
	
	/**
	 * The response and request bodies are parsed into separate objects. mergeFrom is then called
	 * on the response body, which is the object returned, with the request body as its argument,
	 * and the file attributes are attached. A missing part leaves an empty object, so the merge
	 * and attach steps always receive non-null values.
	 */
	private MaintenanceRequest2 parseTemplateDocument(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		
		MaintenanceRequest2 template = new MaintenanceRequest2();
		MaintenanceRequest2 response = new MaintenanceRequest2();
		FileAttributes attributes = new FileAttributes();
		parser.require(XmlPullParser.START_TAG, NAMESPACE, "template");
		
		while (parser.next() != XmlPullParser.END_TAG) {
			
			final int eventType = parser.getEventType();
			if (eventType != XmlPullParser.START_TAG)
				continue;
			
			final String name = parser.getName();
			if (name.equals("maintenance_response"))
				template = parseResponseBody(parser, "maintenance_response");
			else if (name.equals("maintenance_request"))
				response = parseResponseBody(parser, "maintenance_request");
			else if (name.equals("file_attribute"))
				attributes = parseFileAttribute(parser);
			else
				skipElement(parser);
		}
		
		template.mergeFrom(response);
		template.setTemplate(attributes);
		
		return template;
	}
	
	/**
	 * Each field keeps the text of its last occurrence, and unknown children are skipped.
	 */
	private FileAttributes parseFileAttribute(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		
		FileAttributes attributes = new FileAttributes();
		parser.require(XmlPullParser.START_TAG, null, "file_attribute");
		
		while (parser.next() != XmlPullParser.END_TAG) {
			
			final int eventType = parser.getEventType();
			if (eventType != XmlPullParser.START_TAG)
				continue;
			
			final String name = parser.getName();
			if (name.equals("file_name"))
				attributes.setFileName(readText(parser, "file_name"));
			else if (name.equals("description"))
				attributes.setDescription(readText(parser, "description"));
			else if (name.equals("model"))
				attributes.setModel(readText(parser, "model"));
			else if (name.equals("username"))
				attributes.setUsername(readText(parser, "username"));
			else if (name.equals("date"))
				attributes.setDate(readText(parser, "date"));
			else if (name.equals("product_name"))
				attributes.setProductName(readText(parser, "product_name"));
			else
				skipElement(parser);
		}
		
		return attributes;
	}
	
	/**
	 * Reads only the file_attribute block of a template document, skipping the response and
	 * request bodies; the stream is closed whatever the outcome.
	 */
	public FileAttributes parseFileAttributes(byte[] fileBytes)
			throws XmlPullParserException, IOException {
		
		InputStream in = new ByteArrayInputStream(fileBytes);
		FileAttributes attributes = new FileAttributes();
		
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			
			//You need this "start tag" to "anchor" to the parser into 
			//the correct location in the documents
			parser.nextTag();
			return parseFileAttributesDocument(parser);
			
    	} finally {
    		in.close();
    	}
	}
	
	/**
	 * Returns empty attributes when no file_attribute child exists; with several, the last one
	 * wins.
	 */
	private FileAttributes parseFileAttributesDocument(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		
		FileAttributes attributes = new FileAttributes();
		parser.require(XmlPullParser.START_TAG, null, "template");
		
		while (parser.next() != XmlPullParser.END_TAG) {
			
			final int eventType = parser.getEventType();
			if (eventType != XmlPullParser.START_TAG)
				continue;
			
			final String name = parser.getName();
			if (name.equals("file_attribute"))
				attributes = parseFileAttribute(parser);
			else
				skipElement(parser);
		}
		
		return attributes;
	}
}
