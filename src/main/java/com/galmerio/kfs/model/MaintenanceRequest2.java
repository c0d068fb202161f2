/*
 * Holds a maintenance-mode request for one device: an action, the items keyed by request id, the
 * device id and a file attribute template. From these it builds XmlElement trees: a
 * maintenance_request or a maintenance_response, each wrapping a maintenance_mode element that
 * starts with device_id and action. encodeFullTemplate and encodeSubset wrap both trees, together
 * with the template attributes, in a template element and pass it to XmlMessageCodec.toBytes.
 * loadRequest and loadTemplate read such files back through MaintenanceXmlParser and fall back to
 * empty objects on any exception. Items whose maintenance mode number MModeListScreen treats as an
 * action are left out of both trees, except in EXECUTE requests.
 */
package com.galmerio.kfs.model;

import android.content.Context;

import com.galmerio.kfs.accounting.MaintenanceXmlParser;
import com.galmerio.kfs.accounting.XmlElement;
import com.galmerio.kfs.accounting.XmlMessageCodec;
import com.galmerio.kfs.database.FileHandler;
import com.galmerio.kfs.ui.screens.MModeListScreen;
import com.galmerio.kfs.ui.screens.mmode.U485;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class MaintenanceRequest2 {
	private String action = new String();
	/**
	 * Keyed by each item's request id; putItem and mergeFrom store under getRequestId().
	 */
	private Map<String, MaintenanceRequest> items = new HashMap();
	private String deviceId = new String();
	private FileAttributes template = new FileAttributes();

	public static enum AccessMode {
		READ, WRITE, EXECUTE, NONE
	}

	/**
	 * Copies every field, so the new instance shares no map or template object with that; the
	 * items go through MaintenanceRequest's copy constructor via copyItems.
	 */
	public MaintenanceRequest2(MaintenanceRequest2 that) {
		String actionCopy = new String(that.getAction());
		Map<String, MaintenanceRequest> itemsCopy = that.copyItems();
		String deviceIdCopy = new String(that.getDeviceId());
		FileAttributes templateCopy = new FileAttributes(that.getTemplate());

		this.action = actionCopy;
		this.items = itemsCopy;
		this.deviceId = deviceIdCopy;
		this.template = templateCopy;
	}

	public MaintenanceRequest2() {}

	/**
	 * Items appear in the map's iteration order, unlike requests, which orderItems sorts.
	 */
	private XmlElement buildMaintenanceResponse(Map<String, MaintenanceRequest> inite) {
		Vector<XmlElement> group1 = new Vector();
		group1.add(new XmlElement("device_id", getDeviceId()));
		group1.add(new XmlElement("action", getAction()));

		for (MaintenanceRequest item : inite.values()) {
			String number = MModeListScreen.getMaintenanceModeNumber(item.getRequestId());
			if (MModeListScreen.isAction(number)) {
				continue;
			}
			XmlElement response = TemplateMessageBuilder.buildTemplateMessage(item);
			group1.add(response);
		}

		XmlElement group2 = new XmlElement("maintenance_mode", group1);

		Vector<XmlElement> group3 = new Vector();
		group3.add(group2);

		return new XmlElement("maintenance_response", group3);
	}

	public XmlElement buildResponse() {
		return buildMaintenanceResponse(items);
	}

	/**
	 * Items already present keep their own object and their other fields, taking only the key
	 * name, value name, list name and values from that. New ids are added as the copies that
	 * copyItems returns, so that's own item objects are never shared.
	 */
	public void mergeFrom(MaintenanceRequest2 that) {
		for (MaintenanceRequest thatItem : that.copyItems().values()) {
			String id = thatItem.getRequestId();
			MaintenanceRequest thisItem = new MaintenanceRequest();

			if (items.containsKey(id)) {
				thisItem = items.get(id);
				thisItem.setKeyName(thatItem.getKeyName());
				thisItem.setValueName(thatItem.getValueName());
				thisItem.setListName(thatItem.getListName());
				thisItem.setValues(thatItem.getValues());
			} else {
				thisItem = thatItem;
			}
			items.put(id, thisItem);
		}
	}

	public XmlElement buildRequest() {
		return buildRequestWithAction(items, getAction());
	}

	/**
	 * Builds fresh items that hold only the request id plus, for fax ids, the port structure, so
	 * stored values are not sent. Duplicate labels collapse into one entry.
	 */
	public XmlElement buildRequestForKeys(List<String> labels) {
		Map<String, MaintenanceRequest> filtered = new HashMap<>();

		for (String label : labels) {
			MaintenanceRequest item = new MaintenanceRequest();
			item.setRequestId(label);
			item = normalizeFaxItem(item);
			filtered.put(label, item);
		}
		return buildRequestWithAction(filtered, getAction());
	}

	/**
	 * Uses the stored item with the same id only to choose the port. The target stays PORT_1
	 * unless that item's first ENUM_FAX_PORT_TYPE parameter lists exactly three valid members, in
	 * which case it becomes ALL. An id with no stored item, or one outside the fax lists below,
	 * comes back unchanged.
	 */
	private MaintenanceRequest normalizeFaxItem(MaintenanceRequest copy) {
		String id = copy.getRequestId();
		MaintenanceRequest item = (MaintenanceRequest) items.get(id);

		if (item == null) {
			return copy;
		}
		String target = "PORT_1";
		for (ParameterInfo param : item.getParameters()) {
			if (param.getParameterType().equals("ENUM_FAX_PORT_TYPE")) {
				List<String> members = param.getValidEnumMembers();
				int memberCount = members.size();

				if (memberCount == 3) {
					target = "ALL";
				}
				break;
			}
		}
		// Each recognized fax id gets a list name for its structure, fax_port as its key name, and
		// one value entry keyed by the target port with an empty value. For example,
		// FAX_T1_TIME_OUT with a three-member port enum gets struct_fax_value_info and the key
		// ALL.
		if (id.equals("FAX_REMOTE_MODE")) {
			copy.setListName("struct_fax_remote_mode_info");
			copy.setKeyName("fax_port");
			copy.putValue(target, "");
		} else if (!id.equals("FAX_REG_G3_RX_EQR") && !id.equals("FAX_REG_G3_TX_EQR")) {
			if (id.equals("FAX_RX_MODEM_LEVEL")) {
				copy.setListName("struct_fax_modem_detect_level_info");
				copy.setKeyName("fax_port");
				copy.putValue(target, "");
			} else if (id.equals("FAX_INTERVAL_SET") || id.equals("FAX_TCF_CHECK") || id.equals("FAX_TIME_ONE")
					|| id.equals("FAX_TIME_CONT") || id.equals("FAX_T0_TIME_OUT") || id.equals("FAX_T1_TIME_OUT")
					|| id.equals("FAX_T2_TIME_OUT") || id.equals("FAX_TA_TIME_OUT") || id.equals("FAX_TB1_TIME_OUT")
					|| id.equals("FAX_TB2_TIME_OUT") || id.equals("FAX_TC_TIME_OUT") || id.equals("FAX_TD_TIME_OUT")
					|| id.equals("FAX_TX_MODEM_LEVEL") || id.equals("FAX_DTMF_LEVEL_CENT")
					|| id.equals("FAX_DTMF_LEVEL_DIFF")) {
				copy.setListName("struct_fax_value_info");
				copy.setKeyName("fax_port");
				copy.putValue(target, "");
			}
		} else {
			copy.setListName("struct_fax_g3_equalizer_info");
			copy.setKeyName("fax_port");
			copy.putValue(target, "");
		}
		return copy;
	}

	private XmlElement buildCurrentRequest(Map<String, MaintenanceRequest> inite) {
		return buildRequestWithAction(inite, getAction());
	}

	/**
	 * Adds restart_mode AUTO when any item's command name is NECESSARY.
	 */
	private XmlElement buildRequestWithAction(Map<String, MaintenanceRequest> inite, String action) {
		Vector<XmlElement> group1 = new Vector<>();
		group1.add(new XmlElement("device_id", getDeviceId()));
		group1.add(new XmlElement("action", action));

		if (hasNecessaryItem(inite)) {
			XmlElement flag = new XmlElement("restart_mode", "AUTO");
			group1.add(flag);
		}
		// EXECUTE sends only the first item the map yields, through buildFaxClearRequest, and
		// ignores the rest; an empty map makes next() throw NoSuchElementException.
		if ("EXECUTE".equals(action)) {
			MaintenanceRequest one = inite.values().iterator().next();
			XmlElement request = MaintenanceMessage.buildFaxClearRequest(one);
			group1.add(request);
		} else {
			// Every other action sends the items in orderItems order and skips those that
			// MModeListScreen treats as actions.
			for (MaintenanceRequest item : orderItems(inite)) {
				String number = MModeListScreen.getMaintenanceModeNumber(item.getRequestId());
				if (MModeListScreen.isAction(number)) {
					continue;
				}
				XmlElement request = MaintenanceMessage.buildRequest(item);
				group1.add(request);
			}
		}
		XmlElement group2 = new XmlElement("maintenance_mode", group1);

		Vector<XmlElement> group3 = new Vector<>();
		group3.add(group2);

		return new XmlElement("maintenance_request", group3);
	}

	// Items listed for "U034" come first in that order, the rest follow
	private List<MaintenanceRequest> orderItems(Map<String, MaintenanceRequest> inite) {
		List<MaintenanceRequest> output = new ArrayList();

		// Works on a copy so the caller's map is not emptied; the remaining items follow in
		// HashMap order, which is unspecified.
		List<String> orderedItems = (List) MModeListScreen.mModeRequestIdMap.get("U034");
		Map<String, MaintenanceRequest> buffer = new HashMap(inite);

		for (String id : orderedItems) {
			MaintenanceRequest item = (MaintenanceRequest) buffer.get(id);
			if (item != null) {
				output.add(item);
				buffer.remove(id);
			}
		}
		for (MaintenanceRequest extra : buffer.values()) {
			output.add(extra);
		}
		return output;
	}

	private boolean hasNecessaryItem(Map<String, MaintenanceRequest> inite) {
		boolean flag = false;
		for (MaintenanceRequest item : inite.values()) {
			String name = item.getCommandName();
			if ("NECESSARY".equals(name)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Removes from a copy while iterating the original, which avoids
	 * ConcurrentModificationException and leaves the caller's map intact. Items with no values, or
	 * flagged by U485.isSpecialCase, are dropped. The rest are sent with action WRITE whatever the
	 * stored action is.
	 */
	public XmlElement buildWriteRequest(Map<String, MaintenanceRequest> inite) {
		Map<String, MaintenanceRequest> buffer = new HashMap(inite);

		for (MaintenanceRequest item : inite.values()) {
			String itemId = item.getRequestId();

			if (item.getValues().isEmpty()) {
				buffer.remove(itemId);
			}
			if (U485.isSpecialCase(itemId)) {
				buffer.remove(itemId);
			}
		}
		return buildRequestWithAction(buffer, "WRITE");
	}

	/**
	 * Sends the stored item for this id on its own, with action EXECUTE.
	 */
	public XmlElement buildExecuteRequest(String id) {
		Map<String, MaintenanceRequest> output = new HashMap();
		output.put(id, items.get(id));

		return buildRequestWithAction(output, "EXECUTE");
	}

	/**
	 * Same single-item form with action READ, so the request covers only this id.
	 */
	public XmlElement buildReadRequest(String id) {
		Map<String, MaintenanceRequest> data = new HashMap();
		data.put(id, items.get(id));

		return buildRequestWithAction(data, "READ");
	}

	public byte[] encodeFullTemplate() {
		Vector<XmlElement> group1 = new Vector<>();
		group1.add(buildResponse());
		group1.add(buildRequest());
		group1.add(getTemplate().toAttribute());

		XmlElement content = new XmlElement("template", group1);
		return XmlMessageCodec.toBytes(content);
	}

	/**
	 * Both trees use only the stored items whose ids are in the set, and the request keeps the
	 * stored action.
	 */
	public byte[] encodeSubset(Set<String> inite) {
		Vector<XmlElement> group1 = new Vector<>();
		group1.add(buildMaintenanceResponse(selectItems(inite)));
		group1.add(buildCurrentRequest(selectItems(inite)));
		group1.add(getTemplate().toAttribute());

		XmlElement content = new XmlElement("template", group1);
		return XmlMessageCodec.toBytes(content);
	}

	private Map<String, MaintenanceRequest> selectItems(Set<String> keys) {
		Map<String, MaintenanceRequest> output = new HashMap<>();

		for (String key : keys) {
			MaintenanceRequest value = items.get(key);
			// Keys with no item are left out.
			if (value != null) {
				output.put(key, value);
			}
		}
		return output;
	}

	/**
	 * Any exception while reading or parsing yields an empty instance after the stack trace is
	 * printed.
	 */
	public static MaintenanceRequest2 loadRequest(Context context, String fileName) {
		MaintenanceRequest2 output = null;
		try {
			byte[] bytes = FileHandler.readFile(context, fileName);
			MaintenanceXmlParser parser = new MaintenanceXmlParser();
			output = parser.parseTemplate(bytes);
		} catch (Exception e) {
			output = new MaintenanceRequest2();
			e.printStackTrace();
		}
		return output;
	}

	/**
	 * Parses only the file attributes from the file; on any exception a default FileAttributes is
	 * returned.
	 */
	public static FileAttributes loadTemplate(Context context, String path) {
		FileAttributes output = null;
		try {
			byte[] bytes = FileHandler.readFile(context, path);
			MaintenanceXmlParser parser = new MaintenanceXmlParser();
			output = parser.parseFileAttributes(bytes);
		} catch (Exception e) {
			output = new FileAttributes();
			e.printStackTrace();
		}
		return output;
	}

	/**
	 * Callers may change the returned map and its item objects without touching the ones held
	 * here, since each entry is rebuilt with the MaintenanceRequest copy constructor.
	 */
	public Map<String, MaintenanceRequest> copyItems() {
		Map<String, MaintenanceRequest> output = new HashMap<>();

		for (Map.Entry<String, MaintenanceRequest> entry : items.entrySet()) {
			MaintenanceRequest value = new MaintenanceRequest(entry.getValue());
			String key = new String(entry.getKey());
			output.put(key, value);
		}

		return output;
	}

	public MaintenanceRequest getItemCopy(String id) {
		MaintenanceRequest original = items.get(id);
		MaintenanceRequest copy = new MaintenanceRequest(original);

		return copy;
	}

	/**
	 * Keeps the given map itself, so later changes made by the caller show up here; keys are
	 * expected to be request ids.
	 */
	public void setItems(Map<String, MaintenanceRequest> data) {
		items = data;
	}

	/**
	 * Replaces any item already stored under the same request id.
	 */
	public void putItem(MaintenanceRequest item) {
		items.put(item.getRequestId(), item);
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String id) {
		deviceId = id;
	}

	public FileAttributes getTemplate() {
		return template;
	}

	public void setTemplate(FileAttributes attributes) {
		template = attributes;
	}

	/**
	 * buildRequest sends this action string as it is, and EXECUTE there switches to the fax clear
	 * form.
	 */
	public void setAction(String input) {
		action = input;
	}

	public String getAction() {
		return action;
	}
}
