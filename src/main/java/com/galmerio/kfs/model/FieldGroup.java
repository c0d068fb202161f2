package com.galmerio.kfs.model;

import java.util.Map;

public class FieldGroup {

	private String code;
	private String name;
	private Map<String, FieldSpec> fields;

	public void setCode(String name) {
		this.code = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, FieldSpec> getFields() {
		return fields;
	}

	public void setFields(Map<String, FieldSpec> fields) {
		this.fields = fields;
	}
}
