/*
 * Holds one XML element as a name, an attribute set, text and a child list, and serves as a node
 * in an element tree. The setters ignore a null name or text and keep the previous value, but
 * replace a null attribute set or child list with a fresh empty one, so the getters never return
 * null and toString can call getLength and size directly.
 */
package com.galmerio.kfs.accounting;

import java.util.Vector;

import org.xml.sax.helpers.AttributesImpl;

public class XmlElement {
	private String name = "";
	private AttributesImpl attributes;	
	private String text = "";
	private Vector<XmlElement> children;
	
	// The setters replace null arguments with empty values
	public XmlElement(String elementName, AttributesImpl elementAttributes, String elementText, Vector<XmlElement> elementChildren) {
		
		setName(elementName);
		setAttributes(elementAttributes);
		setText(elementText);
		setChildren(elementChildren);	
		
	}

	public XmlElement(String elementName, String elementText) {
			
		setName(elementName);
		setAttributes((AttributesImpl)null);
		setText(elementText);
		setChildren((Vector<XmlElement>)null);		
		
	}

	public XmlElement(String elementName, Vector<XmlElement> elementChildren) {
		
		setName(elementName);
		setAttributes((AttributesImpl)null);
		setText(null);
		setChildren(elementChildren);	

	}

	public void setName(String elementName) {
		
		if (elementName != null) {			
			name = elementName;			
		}		
				
	}
	
	public String getName() {
			
		return name;
		
	}
	
	/**
	 * A non-null argument is stored as is, not copied, so later changes made by the caller show
	 * through getAttributes.
	 */
	public void setAttributes(AttributesImpl elementAttributes) {
		
		attributes = new AttributesImpl();
		
		if (elementAttributes != null) {
			attributes = elementAttributes;						
		}
		
	}
	
	public AttributesImpl getAttributes() {
								
		return attributes;
		
	}		
		
	public void setText(String elementText) {
		
		if (elementText != null) {
			text = elementText;			
		}		
		
	}
	
	public String getText() {
		
		return text;
		
	}
	
	/**
	 * Follows the same rule as setAttributes: the given vector is shared, so children added
	 * through getChildren also change the caller's vector.
	 */
	public void setChildren(Vector<XmlElement> elementChildren) {
		
		children = new Vector<XmlElement>();
		
		if (elementChildren != null) {
			children = elementChildren;							
		}
		
	}
		
	public Vector<XmlElement> getChildren() {
		
		return children;
		
	}	
		
	@Override
	public String toString() {
		
		return name + ", " + text + ", " + attributes.getLength() + ", " + children.size();
		
	}
	
}
