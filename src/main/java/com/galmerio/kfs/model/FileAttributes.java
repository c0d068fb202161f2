package com.galmerio.kfs.model;

import com.galmerio.kfs.accounting.XmlElement;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A class used to store attributes about a file for the file attribute element.
 */
public class FileAttributes {

	Map<String, String> attributes = new HashMap<String, String>();

	public FileAttributes() {
		String empty = new String();
		this.setFileName(empty);
		this.setDate(empty);
		this.setModel(empty);
		this.setUsername(empty);
		this.setDescription(empty);
		this.setProductName(empty);
	}

	/**
	 * Copy constructor for a FileAttributes object. Deep copy.
	 * 
	 * @param attributes
	 */
	public FileAttributes(FileAttributes attributes) {

		String filename = new String(attributes.getFileName());
		String date = new String(attributes.getDate());
		String model = new String(attributes.getModel());
		String username = new String(attributes.getUsername());
		String contact = new String(attributes.getDescription());
		String productName = new String(attributes.getProductName());

		this.setFileName(filename);
		this.setDate(date);
		this.setModel(model);
		this.setUsername(username);
		this.setDescription(contact);
		this.setProductName(productName);
	}

	private String orEmpty(String value) {

		String empty = new String();

		if (value == null) {
			value = empty;
		}

		return value;
	}

	public XmlElement toAttribute() {
		Vector<XmlElement> elements = new Vector<XmlElement>();

		XmlElement filename = new XmlElement(
				"file_name", this.getFileName());
		XmlElement contact = new XmlElement(
				"description", this.getDescription());
		XmlElement model = new XmlElement("model",
				this.getModel());
		XmlElement username = new XmlElement(
				"username", this.getUsername());
		XmlElement date = new XmlElement("date",
				this.getDate());
		XmlElement productName = new XmlElement(
				"product_name", this.getProductName());

		elements.add(filename);
		elements.add(contact);
		elements.add(model);
		elements.add(username);
		elements.add(date);
		elements.add(productName);

		XmlElement attribute = new XmlElement(
				"file_attribute", elements);
		return attribute;
	}

	public String getFileName() {
		return attributes.get("file_name");
	}

	public void setFileName(String filename) {
		filename = orEmpty(filename);
		attributes.put("file_name", filename);
	}

	public String getDescription() {
		return attributes.get("description");
	}

	public void setDescription(String contact) {
		contact = orEmpty(contact);
		attributes.put("description", contact);
	}

	public String getModel() {
		return attributes.get("model");
	}

	public void setModel(String model) {
		model = orEmpty(model);
		attributes.put("model", model);
	}

	public String getUsername() {
		return attributes.get("username");
	}

	public void setUsername(String username) {
		username = orEmpty(username);
		attributes.put("username", username);
	}

	public String getDate() {
		return attributes.get("date");
	}

	public void setDate(String date) {
		date = orEmpty(date);
		attributes.put("date", date);
	}

	public String getProductName() {
		return attributes.get("product_name");
	}

	public void setProductName(String productName) {
		productName = orEmpty(productName);
		attributes.put("product_name", productName);
	}
}
