/*
 * Builds and reads the XML messages this program exchanges with a server. Request builders
 * assemble trees of XmlElement nodes, which carry a name, optional text, attributes and child
 * nodes. They pass the root to toBytes, which mirrors the tree into a DOM document and serializes
 * it to a byte array. Readers go the other way: they either parse raw bytes (usually a BugReport
 * attachment) into XmlElement trees with parseXml, or walk an already parsed XmlElement to fill a
 * ClientInfo, ResponseStatus or FirmwareJob. Every method is static and keeps no state; the one
 * shared setting is the SAX driver property set when the class loads.
 */
package com.galmerio.kfs.accounting;

import android.content.Context;

import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.database.LtmModeStore;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.ClientInfo;
import com.galmerio.kfs.model.FirmwareJob;
import com.galmerio.kfs.model.ResponseStatus;
import com.galmerio.kfs.model.SeparatedPair;
import com.galmerio.kfs.model.ServerConfig;
import com.galmerio.kfs.model.SessionInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLReaderFactory;

public class XmlMessageCodec {

	static {
		// XMLReaderFactory.createXMLReader() reads the org.xml.sax.driver system property to
		// choose its SAX driver class. Setting the property in the static initializer means it is
		// in place before parseXml can run. The setting is process-wide, so other SAX users in the
		// same process also pick this driver.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
	}
	
	/**
	 * The request always starts with client-id and client-ref; the type selects which grant
	 * elements follow. For example, type 2 produces request/client-id, client-ref, grant-type
	 * "refresh" and refresh-token, with the token text taken from registration.getServerName().
	 */
	public static byte[] buildAuthRequest(int type, SeparatedPair account, ServerConfig registration) {
		Vector<XmlElement> attributes = new Vector<XmlElement>();
		attributes.addElement(new XmlElement("client-id", null, registration.getDeviceId(), null));
		attributes.addElement(new XmlElement("client-ref", null, "MOBILE_AGENT", null));
		// Types 0 and 3 both send username from account.getPair() and password from
		// account.getLabel(). Type 3 additionally sends new-password from account.getAddress().
		switch (type) {
		case 0:
			attributes.addElement(new XmlElement("grant-type", null, "password", null));
			attributes.addElement(new XmlElement("username", null, account.getPair(), null));
			attributes.addElement(new XmlElement("password", null, account.getLabel(), null));
			break;
		case 2:
			attributes.addElement(new XmlElement("grant-type", null, "refresh", null));
			attributes.addElement(new XmlElement("refresh-token", null, registration.getServerName(), null));
			break;
		case 3:
			attributes.addElement(new XmlElement("grant-type", null, "new-password", null));
			attributes.addElement(new XmlElement("username", null, account.getPair(), null));
			attributes.addElement(new XmlElement("password", null, account.getLabel(), null));
			attributes.addElement(new XmlElement("new-password", null, account.getAddress(), null));
			break;
		// Any other type, such as 1, adds no grant elements, so only client-id and client-ref are
		// sent.
		default:
			break;
		}
		// The root element takes its children in the order they were added, and toBytes writes
		// them in that same order.
		XmlElement root = new XmlElement("request", null, null, attributes);
		return toBytes(root);
	}

	/**
	 * The parameter is the model DeviceInfo and is written fully qualified, because the imported
	 * DeviceInfo is the device helper used below for its static model, version and serial lookups.
	 * The result nests as request/agent/agent_properties, with product, version, unique
	 * information and capability blocks inside.
	 */
	public static byte[] buildAgentRegistrationRequest(Context context, com.galmerio.kfs.model.DeviceInfo agent) {
		Vector<XmlElement> productAttributes = new Vector<XmlElement>();
		productAttributes.addElement(new XmlElement("product_name", null, DeviceInfo.getModel(), null));
		productAttributes.addElement(new XmlElement("os_version", null, DeviceInfo.getAndroidVersion(), null));
		XmlElement product = new XmlElement("product_information", null, null, productAttributes);

		Vector<XmlElement> versionAttributes = new Vector<XmlElement>();
		versionAttributes.addElement(new XmlElement("type", null, "AGENT", null));
		versionAttributes.addElement(new XmlElement("version", null, agent.getLabel(), null));
		XmlElement agentVersion = new XmlElement("version_information", null, null, versionAttributes);

		Vector<XmlElement> communicationAttributes = new Vector<XmlElement>();
		communicationAttributes.addElement(new XmlElement("type", null, "COMMUNICATION_ENGINE", null));
		communicationAttributes.addElement(new XmlElement("version", null, "1.2plus", null));
		XmlElement commEngineVersion = new XmlElement("version_information", null, null, communicationAttributes);

		Vector<XmlElement> uniqueAttributes = new Vector<XmlElement>();
		// The mac_address element with a fixed literal value is written only when AppState reports
		// the compatibility file; otherwise unique_information starts with serial_number.
		if (AppState.isCompatibilityFilePresent()) {
			uniqueAttributes.addElement(new XmlElement("mac_address", null, "12:34:56:78:90:12", null));
		}
		uniqueAttributes.addElement(new XmlElement("serial_number", null, DeviceInfo.getSerialNumber(context), null));
		uniqueAttributes.addElement(new XmlElement("phone_number", null, DeviceInfo.getBlankValue(context), null));
		uniqueAttributes.addElement(new XmlElement("description", null, agent.getDescription(), null));
		XmlElement uniqueInformation = new XmlElement("unique_information", null, null, uniqueAttributes);

		Vector<XmlElement> capabilitiesAttributes = new Vector<XmlElement>();
		// Written as the string "0" by String.valueOf.
		capabilitiesAttributes.addElement(new XmlElement("max_commands", null, String.valueOf(0), null));
		XmlElement capabilties = new XmlElement("capabilities", null, null, capabilitiesAttributes);

		Vector<XmlElement> propertiesAttributes = new Vector<XmlElement>();
		propertiesAttributes.addElement(new XmlElement("agent_type", null, "MOBILE_AGENT", null));
		propertiesAttributes.addElement(product);
		propertiesAttributes.addElement(agentVersion);
		propertiesAttributes.addElement(commEngineVersion);
		propertiesAttributes.addElement(uniqueInformation);
		propertiesAttributes.addElement(capabilties);
		
		// The time_zone text is the decimal form of agent.getPriority().
		propertiesAttributes.addElement(new XmlElement("time_zone", null,
				String.valueOf(agent.getPriority()), null));
		XmlElement properties = new XmlElement("agent_properties", null, null, propertiesAttributes);

		Vector<XmlElement> agentAttributes = new Vector<XmlElement>();
		agentAttributes.addElement(new XmlElement("agent_id", null, agent.getDeviceId(), null));
		agentAttributes.addElement(properties);
		XmlElement agentTag = new XmlElement("agent", null, null, agentAttributes);

		Vector<XmlElement> rootAttributes = new Vector<XmlElement>();
		rootAttributes.addElement(agentTag);
		XmlElement root = new XmlElement("request", null, null, rootAttributes);
		return toBytes(root);
	}

	/**
	 * Rewrites a stored registration request that is held as the report's attachment. The only
	 * change is to the description child of the first unique_information element found; the edited
	 * tree is then serialized again.
	 */
	public static byte[] buildDescriptionRequest(BugReport agent, String deviceDescription) {
		byte[] data = agent.getAttachment();
		InputStream input = new ByteArrayInputStream(data);
		// parseXml closes the stream and returns an empty vector when parsing fails. In that case
		// the loop does nothing, and firstElement() below throws NoSuchElementException.
		Vector<XmlElement> rootAttributes = parseXml(input);
		// Built before the search, so the same instance is ready for either insertion point.
		XmlElement newDescription = new XmlElement("description", null, deviceDescription, null);
		int size = rootAttributes.size();
		for (int index = 0; index < size; index++) {
			XmlElement uniqueInformation = rootAttributes.elementAt(index);
			if (uniqueInformation.getName().equals("unique_information")) {
				Vector<XmlElement> attributes = uniqueInformation.getChildren();
				int descriptionIndex = -1;
				int locationIndex = -1;
				int hostNameIndex = -1;
				int size2 = attributes.size();
				// When a name occurs more than once, the last occurrence's index is kept.
				for (int i = 0; i < size2; i++) {
					XmlElement node = attributes.elementAt(i);
					if (node.getName().equals("host_name")) {
						hostNameIndex = i;
					}
					if (node.getName().equals("location")) {
						locationIndex = i;
					}
					if (node.getName().equals("description")) {
						descriptionIndex = i;
					}
				}
				// A non-empty description replaces the existing description's text in place.
				// Otherwise a new element is inserted right after location, or after host_name
				// when there is no location.
				if (deviceDescription != null && !deviceDescription.equals("")) {
					if (descriptionIndex != -1) {
						XmlElement oldDescription = attributes.elementAt(descriptionIndex);
						oldDescription.setText(deviceDescription);
					} else {
						if (locationIndex != -1) {
							attributes.insertElementAt(newDescription, locationIndex + 1);
						} else {
							// When neither location nor host_name exists, hostNameIndex is -1, so
							// the insertion index is 0 and description becomes the first child.
							attributes.insertElementAt(newDescription, hostNameIndex + 1);
						}
					}
				} else {
					// A null or empty description removes an existing description element. If
					// there is none, nothing changes.
					if (descriptionIndex != -1) {
						attributes.removeElementAt(descriptionIndex);
					}
				}
				// Only the first unique_information element is examined.
				break;
			}
		}
		// The edits were made on the parsed element objects in place. The output wraps the first
		// parsed element in a fresh request root, so the description change appears only through
		// that element's tree.
		XmlElement agentNode = rootAttributes.firstElement();
		Vector<XmlElement> rootAttributes2 = new Vector<XmlElement>();
		rootAttributes2.addElement(agentNode);
		XmlElement root = new XmlElement("request", null, null, rootAttributes2);
		return toBytes(root);
	}

	/**
	 * The output root is agent_connectivity, holding in order: url, tmms_credential, then the
	 * optional proxy_setting, device_description and connection_mode_setting.
	 */
	public static byte[] buildAgentConnectivityRequest(String serverAddress, SeparatedPair credentials,
			SessionInfo proxySettings, String deviceDescription, BugReport.AccessLevel connectionMode) {
		Vector<XmlElement> credentialsAttributes = new Vector<XmlElement>();
		credentialsAttributes.addElement(new XmlElement("user_name", null, credentials.getPair(), null));
		credentialsAttributes.addElement(new XmlElement("password", null, credentials.getLabel(), null));
		XmlElement credentialsTag = new XmlElement("tmms_credential", null, null, credentialsAttributes);

		XmlElement proxySettingsTag = null;
		if (proxySettings != null) {
			Vector<XmlElement> proxyAttributes = new Vector<XmlElement>();
			proxyAttributes.addElement(new XmlElement("proxy_hostname", null, proxySettings.getUserName(), null));
			proxyAttributes.addElement(new XmlElement("port_number", null, proxySettings.getPassword(), null));
			// The proxy user_name and password elements are written only when their getters return
			// non-empty strings. proxy_hostname and port_number are always written when
			// proxySettings is present.
			if (!proxySettings.getDeviceId().equals("")) {
				proxyAttributes.addElement(new XmlElement("user_name", null, proxySettings.getDeviceId(), null));
			}
			if (!proxySettings.getServerAddress().equals("")) {
				proxyAttributes.addElement(new XmlElement("password", null, proxySettings
						.getServerAddress(), null));
			}
			proxySettingsTag = new XmlElement("proxy_setting", null, null, proxyAttributes);
		}

		Vector<XmlElement> rootAttributes = new Vector<XmlElement>();
		rootAttributes.addElement(new XmlElement("url", null, serverAddress, null));
		rootAttributes.addElement(credentialsTag);
		if (proxySettings != null)
			rootAttributes.addElement(proxySettingsTag);
		if (deviceDescription != null && !deviceDescription.equals("")) {
			rootAttributes.addElement(new XmlElement("device_description", null, deviceDescription, null));
		}
		// NONE omits the element; any other mode is written as its enum constant name.
		if (connectionMode != BugReport.AccessLevel.NONE) {
			rootAttributes.addElement(new XmlElement("connection_mode_setting", null, connectionMode.name(), null));
		}
		XmlElement root = new XmlElement("agent_connectivity", null, null, rootAttributes);

		return toBytes(root);
	}

	/**
	 * A null source yields an empty ClientInfo. Each known child tag is copied into one setter and
	 * unknown tags are ignored. For a single-valued tag that repeats, the last occurrence wins.
	 */
	public static ClientInfo parsePackageInfo(XmlElement source) {
		ClientInfo agent = new ClientInfo();
		if (source != null) {
			Vector<XmlElement> attributes = source.getChildren();
			int size = attributes.size();
			Vector<String> actionNames = new Vector<String>();
			int year = 0;
			int month = 0;
			int day = 0;
			for (int index = 0; index < size; index++) {
				XmlElement node = attributes.elementAt(index);
				String tag = node.getName();
				String value = node.getText();
				if (tag.equals("package_id")) {
					agent.setName(value);
				} else if (tag.equals("package_type")) {
					agent.setDeviceCodeFromName(value);
				} else if (tag.equals("package_sub_type")) {
					agent.setPlatformCodeFromName(value);
				} else if (tag.equals("package_version")) {
					agent.setDisplayName(value);
				} else if (tag.equals("url")) {
					agent.setUrl(value);
				} else if (tag.equals("description")) {
					agent.setServer(value);
				} else if (tag.equals("absolute_target_name")) {
					// absolute_target_name may repeat; every value is collected in document order
					// and stored as the supported actions after the loop.
					actionNames.add(value);
				} else if (tag.equals("create_date")) {
					Vector<XmlElement> dateAttributes = node.getChildren();
					int size2 = dateAttributes.size();
					for (int i = 0; i < size2; i++) {
						XmlElement node2 = dateAttributes.elementAt(i);
						if (node2.getName().equals("year")) {
							year = Integer.parseInt(node2.getText());
						} else if (node2.getName().equals("month")) {
							// Calendar months are zero-based, so a month text of "1" becomes 0
							// (Calendar.JANUARY). Non-numeric text for any date part throws
							// NumberFormatException out of this method.
							month = Integer.parseInt(node2.getText()) - 1;
						} else if (node2.getName().equals("day")) {
							day = Integer.parseInt(node2.getText());
						}
					}
					// Calendar.getInstance() starts at the current moment, and set(year, month,
					// day) leaves the hour, minute, second and millisecond fields at their current
					// values. Date parts missing from create_date stay 0 and are normalized by the
					// lenient calendar.
					Calendar calendar = Calendar.getInstance();
					calendar.set(year, month, day);
					long createDate = calendar.getTimeInMillis();
					agent.setTimestamp(createDate);
				} else if (tag.equals("release_type")) {
					agent.setDescription(value);
				} else if (tag.equals("package_publisher")) {
					agent.setSummary(value);
				} else if (tag.equals("total_size") || tag.equals("size")) {
					agent.setRevision(value);
				}
			}
			// Set even when no names were found, so the client always receives a vector, possibly
			// empty.
			agent.setSupportedActions(actionNames);
		}
		return agent;
	}

	/**
	 * Maps the paging children onto ResponseStatus: code to the status by name, page-size to
	 * attempts, page-no to result code and total-records to delay. A null source returns a default
	 * status.
	 */
	public static ResponseStatus parsePagingInfo(XmlElement source) {
		ResponseStatus messageStatus = new ResponseStatus();
		if (source != null) {
			Vector<XmlElement> attributes = source.getChildren();
			int size = attributes.size();
			for (int i = 0; i < size; i++) {
				XmlElement node = attributes.elementAt(i);
				if (node.getName().equals("code")) {
					messageStatus.setStatusFromName(node.getText());
				} else if (node.getName().equals("page-size")) {
					// Integer.parseInt throws NumberFormatException on empty or non-numeric text,
					// and this method does not catch it.
					messageStatus.setAttempts(Integer.parseInt(node.getText()));
				} else if (node.getName().equals("page-no")) {
					messageStatus.setResultCode(Integer.parseInt(node.getText()));
				} else if (node.getName().equals("total-records")) {
					messageStatus.setDelay(Integer.parseInt(node.getText()));
				}
			}
		}
		return messageStatus;
	}

	/**
	 * Returns the last child text of the first version_information whose first child is
	 * FW_PACKAGE. Without such an element, it returns "*" followed by every MAIN version seen. For
	 * example, with no FW_PACKAGE and one MAIN element whose version is "3.1", the result is
	 * "*3.1". A null report, or no match at all, gives "*".
	 */
	public static String getFirmwareVersion(BugReport agent) {
		String version = "";
		String revision = "*";
		if (agent != null) {
			byte[] data = agent.getAttachment();
			InputStream input = new ByteArrayInputStream(data);
			Vector<XmlElement> rootAttributes = parseXml(input);
			int size = rootAttributes.size();
			for (int index = 0; index < size; index++) {
				XmlElement versionInformation = rootAttributes.elementAt(index);
				if (versionInformation.getName().equals("version_information")) {
					Vector<XmlElement> attributes = versionInformation.getChildren();
					// The type is read from the first child and the version from the last, the
					// order buildAgentRegistrationRequest writes them. A version_information with
					// no children makes firstElement() throw NoSuchElementException.
					XmlElement typeNode = attributes.firstElement();
					if (typeNode.getText().equals("FW_PACKAGE")) {
						version = attributes.lastElement().getText();
						break;
					} else if (typeNode.getText().equals("MAIN")) {
						// Each MAIN element appends its version. If an FW_PACKAGE element appears
						// later, the accumulated revision is discarded.
						revision += attributes.lastElement().getText();
					}
				}
			}
		}
		if (version.equals("")) {
			version = revision;
		}
		return version;
	}

	/**
	 * Unlike the other version readers there is no null check, so a null source throws. The result
	 * is "" when no MAIN version_information is found.
	 */
	public static String getMainVersion(BugReport source) {
		String version = "";
		byte[] data = source.getAttachment();
		InputStream input = new ByteArrayInputStream(data);
		Vector<XmlElement> rootAttributes = parseXml(input);
		int size = rootAttributes.size();
		for (int index = 0; index < size; index++) {
			XmlElement versionInformation = rootAttributes.elementAt(index);
			if (versionInformation.getName().equals("version_information")) {
				Vector<XmlElement> attributes = versionInformation.getChildren();
				XmlElement typeNode = attributes.firstElement();
				if (typeNode.getText().equals("MAIN")) {
					version = attributes.lastElement().getText();
					break;
				}
			}
		}
		return version;
	}

	/**
	 * Returns the first ENHANCEMENT_PACKAGE version. A null report or no match gives "".
	 */
	public static String getEnhancementVersion(BugReport agent) {
		String version = "";
		if (agent != null) {
			byte[] data = agent.getAttachment();
			InputStream input = new ByteArrayInputStream(data);
			Vector<XmlElement> rootAttributes = parseXml(input);
			int size = rootAttributes.size();
			for (int index = 0; index < size; index++) {
				XmlElement versionInformation = rootAttributes.elementAt(index);
				if (versionInformation.getName().equals("version_information")) {
					Vector<XmlElement> attributes = versionInformation.getChildren();
					XmlElement typeNode = attributes.firstElement();
					if (typeNode.getText().equals("ENHANCEMENT_PACKAGE")) {
						version = attributes.lastElement().getText();
						break;
					}
				}
			}
		}
		return version;
	}

	/**
	 * @return the absoluteName of the product
	 */
	public static String getProductAbsoluteName(BugReport agent) {
		String absoluteName = "";
		if (agent != null) {
			byte[] data = agent.getAttachment();
			InputStream input = new ByteArrayInputStream(data);
			Vector<XmlElement> rootAttributes = parseXml(input);
			int size = rootAttributes.size();
			for (int index = 0; index < size; index++) {
				XmlElement productName = rootAttributes.elementAt(index);
				if (productName.getName().equals("product_name")) {
					Vector<XmlElement> attributes = productName.getChildren();
					// Only the last child of each product_name is checked. The search continues to
					// the next product_name when that child is not absolute_name, and "" is
					// returned if none matches.
					XmlElement node = attributes.lastElement();
					if (node.getName().equals("absolute_name")) {
						absoluteName = node.getText();
						break;
					}
				}
			}
		}
		return absoluteName;
	}

	/**
	 * @return the firmware upgrade task request
	 */
	public static byte[] buildFirmwareUpgradeTaskRequest(FirmwareJob agent, ClientInfo client) {
		Vector<XmlElement> triggerAttributes = new Vector<XmlElement>();
		triggerAttributes.addElement(new XmlElement("trigger_type", null, "IMMEDIATELY", null));
		XmlElement trigger = new XmlElement("trigger", null, null, triggerAttributes);
		Vector<XmlElement> retrySettingAttributes = new Vector<XmlElement>();
		retrySettingAttributes.addElement(new XmlElement("retry_mode", null, "OFF", null));
		XmlElement retrySetting = new XmlElement("retry_setting", null, null, retrySettingAttributes);

		// The package timestamp is split back into year, month and day. One is added to the month
		// because Calendar.MONTH is zero-based, reversing the -1 in parsePackageInfo.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(client.getTimestamp());
		Vector<XmlElement> packageDateAttributes = new Vector<XmlElement>();
		packageDateAttributes.addElement(new XmlElement("year", null, String.valueOf(calendar
				.get(Calendar.YEAR)), null));
		packageDateAttributes
				.addElement(new XmlElement("month", null, String.valueOf(calendar.get(Calendar.MONTH) + 1), null));
		packageDateAttributes.addElement(new XmlElement("day", null, String.valueOf(calendar
				.get(Calendar.DAY_OF_MONTH)), null));
		Vector<XmlElement> packageAttributes = new Vector<XmlElement>();
		// agent.getJobName() is written both as the package device_id and, below, as the task's
		// target_device_id.
		packageAttributes.addElement(new XmlElement("device_id", null, agent.getJobName(), null));
		packageAttributes.addElement(new XmlElement("package_version", null, agent.getSourcePath(), null));
		packageAttributes.addElement(new XmlElement("create_date", null, null, packageDateAttributes));
		packageAttributes.addElement(new XmlElement("release_type", null, client.getDescription(), null));
		packageAttributes.addElement(new XmlElement("package_type", null, client.getDeviceName(), null));
		packageAttributes.addElement(new XmlElement("package_publisher", null, client.getSummary(), null));
		packageAttributes.addElement(new XmlElement("package_id", null, client.getName(), null));
		XmlElement packageTag = new XmlElement("firmware_package", null, null, packageAttributes);

		Vector<XmlElement> taskAttributes = new Vector<XmlElement>();
		taskAttributes.addElement(new XmlElement("name", null, agent.getDeviceAddress(), null));
		taskAttributes.addElement(new XmlElement("target_device_id", null, agent.getJobName(), null));
		taskAttributes.addElement(new XmlElement("operation_type", null, "FW_UPGRADE", null));
		taskAttributes.addElement(trigger);
		taskAttributes.addElement(retrySetting);
		taskAttributes.addElement(new XmlElement("device_restart", null, "ON", null));
		taskAttributes.addElement(new XmlElement("notification", null, "OFF", null));
		taskAttributes.addElement(packageTag);
		XmlElement task = new XmlElement("task", null, null, taskAttributes);

		Vector<XmlElement> rootAttributes = new Vector<XmlElement>();
		rootAttributes.addElement(task);
		XmlElement root = new XmlElement("request", null, null, rootAttributes);

		return toBytes(root);
	}

	public static String getDeviceId(BugReport source) {
		String deviceId = "";

		if (source != null) {
			byte[] data = source.getAttachment();
			InputStream input = new ByteArrayInputStream(data);
			Vector<XmlElement> attributes = parseXml(input);
			// parseXml already closed the stream in its finally block, and closing a
			// ByteArrayInputStream again has no effect.
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			int size = attributes.size();
			for (int index = 0; index < size; index++) {
				XmlElement node = attributes.elementAt(index);
				// The match ignores case and covers only the parsed root list. The first device_id
				// wins; "" is returned when there is none or the source is null.
				if (node.getName().equalsIgnoreCase("device_id")) {
					deviceId = node.getText();
					break;
				}
			}
		}

		return deviceId;
	}

	/**
	 * Reads status, detailed_status and the result block's result_status and detailed_result, then
	 * applies all four to the job. Tags that are missing leave "" to be applied. Nothing changes
	 * when source or job is null, and the same job instance is returned.
	 */
	public static FirmwareJob applyTaskResult(XmlElement source, FirmwareJob job) {
		if (source != null && job != null) {
			String requestId = "";
			String resultStatus = "";
			String jobStatus = "";
			String jobDescription = "";
			Vector<XmlElement> attributes = source.getChildren();
			String tag;
			int size = attributes.size();
			for (int index = 0; index < size; index++) {
				XmlElement node = attributes.elementAt(index);
				tag = node.getName();

				if (tag.equals("status")) {
					jobStatus = node.getText();
				} else if (tag.equals("detailed_status")) {
					jobDescription = node.getText();
				} else if (tag.equals("result")) {
					Vector<XmlElement> node2Attributes = node.getChildren();
					int size2 = node2Attributes.size();
					for (int i = 0; i < size2; i++) {
						XmlElement node2 = node2Attributes.elementAt(i);
						tag = node2.getName();

						if (tag.equals("result_status")) {
							resultStatus = node2.getText();
						} else if (tag.equals("detailed_result")) {
							requestId = node2.getText();
						}
					}
				}
			}
			// Setters run after the whole loop, so element order in the source does not matter.
			// detailed_result is stored as the job's request id.
			job.setStatusFromName(jobStatus);
			job.setDescription(jobDescription);
			job.setRequestId(requestId);
			job.setResultFromName(resultStatus);
			// The remap runs before the 803/804 check, so a result code of 822 becomes status 804
			// and result 821, and that job then also receives the end timestamps.
			if (job.getResultCode() == 822) {
				job.setStatusCode(804);
				job.setResultCode(821);
			}
			// For status 803 or 804, the current epoch milliseconds are written as a decimal
			// string to both the result message and the end time.
			if (job.getStatusCode() == 803
					|| job.getStatusCode() == 804) {
				String timeValue = String.valueOf(System.currentTimeMillis());
				job.setResultMessage(timeValue);
				job.setEndTimeMillis(timeValue);
			}
		}
		return job;
	}

	/**
	 * Never returns null. On a SAXException or IOException the error is logged and an empty vector
	 * is returned. Runtime exceptions propagate, but the finally block still closes the input in
	 * every case.
	 */
	public static Vector<XmlElement> parseXml(InputStream input) {
		Vector<XmlElement> rootAttributes = new Vector<XmlElement>();

		try {
			XmlTreeHandler handler = new XmlTreeHandler();

			XMLReader reader = XMLReaderFactory.createXMLReader();
			reader.setContentHandler(handler);

			reader.parse(new InputSource(input));
			// The roots are taken from the handler only after parse returns normally, which is why
			// a failed parse leaves the empty vector.
			rootAttributes = handler.getRoots();
		} catch (SAXException e) {
			AccessLogger.getInstance().logServer(" XmlParser.streamToXMLNodes: " + e.getMessage(),
					"ERROR: ");
		} catch (IOException e) {
			AccessLogger.getInstance().logServer(" XmlParser.streamToXMLNodes: " + e.getMessage(),
					"ERROR: ");
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return rootAttributes;
	}

	/**
	 * A null root, or a configuration or transform failure, returns the bytes written so far,
	 * often an empty array. The caller gets no exception for these errors, only a log entry.
	 */
	public static byte[] toBytes(XmlElement root) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		if (root != null) {
			try {
				Document document;

				DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = documentFactory.newDocumentBuilder();
				document = builder.newDocument();

				/* Create the document tree */
				Element element = createElement(document, root);
				// Children are attached while the root element is still detached; the root is then
				// added as the document's single element child.
				appendChildren(document, element, root);
				document.appendChild(element);

				/* write the DOM document to the output stream */
				Source source = new DOMSource(document);
				Result result = new StreamResult(output);
				// A newTransformer() without a stylesheet is an identity transform, so the DOM is
				// written unchanged using the transformer's default output properties.
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.transform(source, result);
			} catch (ParserConfigurationException e) {
				AccessLogger.getInstance().logServer("" + " XmlParser.xmlToBytes: " + e.getMessage(),
						"ERROR: ");
			} catch (TransformerConfigurationException e) {
				AccessLogger.getInstance().logServer("" + " XmlParser.xmlToBytes: " + e.getMessage(),
						"ERROR: ");
			} catch (TransformerException e) {
				AccessLogger.getInstance().logServer("" + " XmlParser.xmlToBytes: " + e.getMessage(),
						"ERROR: ");
			}
		}
		return output.toByteArray();
	}

	/**
	 * Walks the XmlElement tree depth first, creating one DOM element per node in vector order, so
	 * sibling order in the output matches the tree. Recursion depth equals tree depth.
	 * getChildren() is expected to return a vector, possibly empty, never null.
	 */
	private static void appendChildren(Document document, Element parent, XmlElement node) {
		Vector<XmlElement> attributes = node.getChildren();

		int size = attributes.size();
		for (int index = 0; index < size; index++) {
			XmlElement childNode = attributes.elementAt(index);
			Element child = createElement(document, childNode);
			parent.appendChild(child);

			if (childNode.getChildren().size() != 0) {
				appendChildren(document, child, childNode);
			}
		}
	}

	/**
	 * Copies a node's name, text and attributes into a new DOM element, but not its children;
	 * appendChildren attaches those.
	 */
	private static Element createElement(Document document, XmlElement node) {
		Element element;

		String name = node.getName();
		element = document.createElement(name);

		String text = node.getText();
		// A null text adds no text node, so a missing value serializes as an empty element such as
		// <type/>. An empty string adds an empty text node.
		if (text != null) {
			Text child = document.createTextNode(text);
			element.appendChild(child);
		}

		AttributesImpl attributes = node.getAttributes();
		int length = attributes.getLength();
		for (int index = 0; index < length; index++) {
			// Attributes are copied by local name only, so any namespace or prefix in the
			// qualified name is not carried over.
			String attributeName = attributes.getLocalName(index);
			String attributeValue = attributes.getValue(index);
			element.setAttribute(attributeName, attributeValue);
		}
		return element;
	}

	/**
	 * Builds the task result report. The operation type comes from the upgrade mode:
	 * MAINTENANCE_MODE gives M_MODE_SETTING and any other mode gives FW_UPGRADE. That type decides
	 * both the detailed result and whether a firmware_package block is added.
	 */
	public static byte[] buildTaskResultRequest(Context context,  FirmwareJob job) {
		Vector<XmlElement> resultAttributes = new Vector<XmlElement>();
		XmlElement detailedResult;

		String operationType;
		if (job.getUpgradeMode() == FirmwareJob.UpgradeMode.MAINTENANCE_MODE) {
			operationType = "M_MODE_SETTING";
		} else {
			operationType = "FW_UPGRADE";
		}

		resultAttributes.addElement(new XmlElement("result_status", job.getResultName()));
		resultAttributes.addElement(new XmlElement("detailed_result", job.getRequestId()));
		resultAttributes.addElement(new XmlElement("start_time", job.getStartTimeSeconds()));
		resultAttributes.addElement(new XmlElement("end_time", job.getEndTimeSeconds()));
		// The detailed result is attached only when the result name is exactly SUCCESS; for any
		// other result, the result element holds just status, request id and times.
		if (job.getResultName().equals("SUCCESS")) {
			if (operationType.equals("FW_UPGRADE")) {
				// The secondary table maps the keys of both version maps to the names written as
				// each entry's type. A key missing from it yields null, and createElement then
				// writes an empty type element.
				Map<String, String> secondaryTable = FirmwareJob.loadSecondaryTable(context);
				Vector<XmlElement> afterwardAttributes = new Vector<XmlElement>();
				Map<String, String> afterwardVersions = job.loadSettings(context);
				XmlElement afterwardList;
				Iterator<Entry<String, String>> iterator = afterwardVersions.entrySet().iterator();
				while (iterator.hasNext()) {
					Entry<String, String> entry = iterator.next();
					Vector<XmlElement> versionAttributes = new Vector<XmlElement>();
					// Entries are emitted in the map's iteration order, which is set by whatever
					// Map implementation loadSettings returns.
					versionAttributes.addElement(new XmlElement("type", secondaryTable.get(entry.getKey())));
					versionAttributes.addElement(new XmlElement("version", entry.getValue()));
					afterwardAttributes
							.addElement(new XmlElement("version_information", versionAttributes));
				}
				afterwardList = new XmlElement("afterward_version_list", afterwardAttributes);
				Vector<XmlElement> previousAttributes = new Vector<XmlElement>();
				Map<String, String> previousVersions = job.loadDefaults(context);
				XmlElement previousList;
				Iterator<Entry<String, String>> iterator2 = previousVersions.entrySet().iterator();
				while (iterator2.hasNext()) {
					Entry<String, String> entry = iterator2.next();
					Vector<XmlElement> versionAttributes = new Vector<XmlElement>();
					versionAttributes.addElement(new XmlElement("type", secondaryTable.get(entry.getKey())));
					versionAttributes.addElement(new XmlElement("version", entry.getValue()));
					previousAttributes.addElement(new XmlElement("version_information", versionAttributes));
				}
				previousList = new XmlElement("previous_version_list", previousAttributes);
				Vector<XmlElement> upgradeAttributes = new Vector<XmlElement>();
				// The previous list is added before the afterward list, although the afterward
				// list was built first.
				upgradeAttributes.addElement(previousList);
				upgradeAttributes.addElement(afterwardList);
				detailedResult = new XmlElement("fw_upgrade_detailed_result", upgradeAttributes);
			} else if (operationType.equals("M_MODE_SETTING")) {
				LtmModeStore modeManager = new LtmModeStore(context);
				// Reads the stored previous and current settings for this menu id from
				// LtmModeStore streams, using the names "ltmmode_<menuId>_previous" and
				// "_current". parseXml closes each stream and yields an empty vector if a stream
				// cannot be parsed.
				Vector<XmlElement> previousRoots = parseXml(modeManager.openInputStream("ltmmode_" + job.getMenuId()
						+ "_previous"));
				Vector<XmlElement> currentRoots = parseXml(modeManager.openInputStream("ltmmode_" + job.getMenuId()
						+ "_current"));
				Vector<XmlElement> maintenanceAttributes = new Vector<XmlElement>();
				// Only the first parsed root of each stored document is used.
				if (!previousRoots.isEmpty()) {
					maintenanceAttributes.add(previousRoots.firstElement());
				}
				if (!currentRoots.isEmpty()) {
					maintenanceAttributes.add(currentRoots.firstElement());
				}
				// When neither stored document produced an element, no task_detail_result is added
				// at all.
				if (!maintenanceAttributes.isEmpty()) {
					detailedResult = new XmlElement("m_mode_setting_detailed_result", maintenanceAttributes);
				} else {
					detailedResult = null;
				}
			} else {
				detailedResult = null;
			}
			XmlElement taskResult = null;
			if (detailedResult != null) {
				Vector<XmlElement> taskResultAttributes = new Vector<XmlElement>();
				taskResultAttributes.addElement(detailedResult);
				taskResult = new XmlElement("task_detail_result", taskResultAttributes);
			}
			if (taskResult != null) {
				resultAttributes.addElement(taskResult);
			}
		}
		// Built after the success branch so that any task_detail_result follows result_status,
		// detailed_result, start_time and end_time.
		XmlElement result = new XmlElement("result", resultAttributes);

		Vector<XmlElement> triggerAttributes = new Vector<XmlElement>();
		triggerAttributes.addElement(new XmlElement("trigger_type", null, "IMMEDIATELY", null));
		XmlElement trigger = new XmlElement("trigger", null, null, triggerAttributes);
		Vector<XmlElement> retrySettingAttributes = new Vector<XmlElement>();
		retrySettingAttributes.addElement(new XmlElement("retry_mode", null, "OFF", null));
		XmlElement retrySetting = new XmlElement("retry_setting", null, null, retrySettingAttributes);

		Vector<XmlElement> taskAttributes = new Vector<XmlElement>();
		taskAttributes.addElement(new XmlElement("name", job.getDeviceAddress()));
		taskAttributes.addElement(new XmlElement("target_device_id", job.getJobName()));
		taskAttributes.addElement(new XmlElement("operation_type", operationType));
		taskAttributes.addElement(trigger);
		taskAttributes.addElement(retrySetting);
		taskAttributes.addElement(new XmlElement("device_restart", null, "ON", null));
		taskAttributes.addElement(new XmlElement("notification", null, "OFF", null));
		// status is written after the fixed trigger, retry, restart and notification settings, and
		// before the result block.
		taskAttributes.addElement(new XmlElement("status", job.getStatusName()));
		taskAttributes.addElement(result);

		if (operationType.equals("FW_UPGRADE")) {
			// The package details are read back from preferences under the job's menu id. They are
			// not read from the job itself.
			ClientInfo client = AppPreferences.loadPackageInfo(context, job.getMenuId());
			Vector<XmlElement> packageAttributes = new Vector<XmlElement>();
			packageAttributes.addElement(new XmlElement("package_version", client.getDisplayName()));
			packageAttributes.addElement(new XmlElement("total_size", client.getRevision()));
			packageAttributes.addElement(new XmlElement("description", client.getServer()));
			Vector<String> actionNames = client.getSupportedActions();
			// One absolute_target_name element per supported action, in stored order.
			for (String name : actionNames) {
				packageAttributes.addElement(new XmlElement("absolute_target_name", name));
			}

			Vector<XmlElement> packageDateAttributes = new Vector<XmlElement>();
			long createDate = client.getTimestamp();
			String day = String.valueOf(DeviceInfo.getDayOfMonth(createDate));
			// One is added to the value from DeviceInfo.getMonth before writing it, as
			// buildFirmwareUpgradeTaskRequest does with Calendar.MONTH.
			String month = String.valueOf(DeviceInfo.getMonth(createDate) + 1);
			String year = String.valueOf(DeviceInfo.getYear(createDate));
			packageDateAttributes.addElement(new XmlElement("year", year));
			packageDateAttributes.addElement(new XmlElement("month", month));
			packageDateAttributes.addElement(new XmlElement("day", day));
			packageAttributes.addElement(new XmlElement("create_date", packageDateAttributes));
			packageAttributes.addElement(new XmlElement("release_type", client.getDescription()));

			String packageId = client.getName();
			// package_id and package_type are skipped when null or empty, whereas
			// buildFirmwareUpgradeTaskRequest always writes them.
			if (packageId != null && !packageId.isEmpty()) {
				packageAttributes.addElement(new XmlElement("package_id", packageId));
			}
			String packageType = client.getDeviceName();
			if (packageType != null && !packageType.isEmpty()) {
				packageAttributes.addElement(new XmlElement("package_type", packageType));
			}
			packageAttributes.addElement(new XmlElement("package_publisher", client.getSummary()));
			taskAttributes.addElement(new XmlElement("firmware_package", packageAttributes));
		}
		XmlElement task = new XmlElement("task", taskAttributes);

		Vector<XmlElement> rootAttributes = new Vector<XmlElement>();
		rootAttributes.addElement(task);
		XmlElement root = new XmlElement("request", rootAttributes);

		return toBytes(root);
	}

	/**
	 * Returns the text of the first child of the first root. An empty root list or a childless
	 * root throws NoSuchElementException.
	 */
	public static String getFirstChildValue(Vector<XmlElement> source) {
		XmlElement topNode = source.firstElement();
		Vector<XmlElement> attributes = topNode.getChildren();
		XmlElement node = attributes.firstElement();
		String value = node.getText();
		return value;
	}

	/**
	 * Returns the first and last child texts of the first root, not necessarily the first two.
	 * With a single child, both entries hold that child's text.
	 */
	public static Vector<String> getFirstTwoChildValues(Vector<XmlElement> source) {
		XmlElement topNode = source.firstElement();
		Vector<XmlElement> attributes = topNode.getChildren();
		XmlElement node = attributes.firstElement();
		Vector<String> values = new Vector<String>();
		values.add(node.getText());
		node = attributes.lastElement();
		values.add(node.getText());
		return values;
	}

	/**
	 * Descends from the first root to its first child, then collects the first grandchild text of
	 * every maintenance_data element there, in order. A maintenance_data element with no children
	 * makes firstElement() throw.
	 */
	public static Vector<String> getMaintenanceData(Vector<XmlElement> source) {
		XmlElement topNode = source.firstElement();
		Vector<XmlElement> attributes = topNode.getChildren();
		XmlElement mmodeSetting = attributes.firstElement();
		Vector<XmlElement> mmodeAttributes = mmodeSetting.getChildren();
		Vector<String> settings = new Vector<String>();
		for (XmlElement node : mmodeAttributes) {
			if (node.getName().contentEquals("maintenance_data")) {
				Vector<XmlElement> dataAttributes = node.getChildren();
				XmlElement data = dataAttributes.firstElement();
				settings.add(data.getText());
			}
		}
		return settings;
	}
}
