package com.galmerio.kfs.accounting;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Vector;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import com.galmerio.kfs.crypto.Encryption;
import com.galmerio.kfs.log.AccessLogger;

// SAX handler that builds an element tree and a debug log of the document
public class XmlTreeHandler extends DefaultHandler {

	// The document text collected for the debug log
	private String log = "";	
	
	// A place to keep the current element (for use with character data)
	private XmlElement currentElement; // The current element	
	/**
	 * This works as a stack of ancestors. The last entry is the parent that receives newly started
	 * elements.
	 */
	private Vector<XmlElement> openElements = new Vector<XmlElement>(); // A list of 'active' elements
	/**
	 * Despite the name, this holds every element, not only the top-level ones. The first entry is
	 * the document root.
	 */
	private Vector<XmlElement> roots = new Vector<XmlElement>(); // Every element in document order
				
	// A keeper of the current nesting depth
	private byte depth = 0;
	/**
	 * Equals depth minus 1 whenever a new element starts. That makes the test below true for every
	 * element except the first, so every later element is attached to its parent.
	 */
	private byte lastDepth = 0;

	public Vector<XmlElement> getRoots() {
		
		return roots;		
						
	}
	
	// At the start of each element, store data in currentElement
	@Override 
	public void startElement(String namespaceURI, String localy,String rawName, Attributes attributes) throws SAXException
	{		
				
		// Logging data	
		String attributeList = " ";
		
		for (int i = 0; i < attributes.getLength(); i++) {
			
			attributeList += attributes.getLocalName(i) + "=" + attributes.getValue(i) + " ";
						
		}
		
		log += "<" + localy + attributeList + ">";
		
		// Further data analysis			
		currentElement = new XmlElement(localy, (new AttributesImpl(attributes)), null, null);
		
		// If we've 'gone down' a level in the tree...
		if (depth > lastDepth) {					
			
			// At depth 0 this branch is never taken, so a document root never reads from the empty
			// stack.
			openElements.elementAt(openElements.size() - 1).getChildren().addElement(currentElement);
			
		}

		openElements.addElement(currentElement);
		roots.addElement(currentElement);
				
		lastDepth = depth;
		depth++; // Advance the nesting depth (needs to be done after each starting tag)		
		
	}
	
	@Override
	public void endElement(String namespaceURI, String localy, String rawName) throws SAXException {
			
		// Data analysis stuff
		log += "</" + localy + ">";				
		depth--;
		// Since closing an element means one less level of depth the 'previous'
		// depth changes now as well (which is required to keep new children
		// from being added to the containers as children)
		lastDepth--;					
		
		// Close the current opened element (the last element on the stack)
		if (depth != 0) {			
			// The root is never popped, so when the document ends it is still the only entry left
			// in openElements.
			openElements.removeElementAt(openElements.size() - 1);
		}						
		// Character data that follows belongs to the element that is still open
		currentElement = openElements.lastElement();
		
	}
	
	@Override
	public void characters(char[] ch, int start, 
            int length) throws SAXException 
	{
    
		// Variables
		String temp = "";
		int characterCount = (start + length);
		
		// Transform the passed-in character array to a string (since that's easier to work with)
		for (int i = start; i < characterCount; i++) {
				
				temp += ch[i];
				
		}				
		
		// Add the character data to the current element
		// Every chunk of character data is appended to the element's text
		currentElement.setText(currentElement.getText() + temp);	
				
        // Make sure we don't put any passwords or tokens in the log.
        if (currentElement.getName().equals("access-token") || 
        		currentElement.getName().equals("refresh-token") ||
        		currentElement.getName().equals("password") ||
        		currentElement.getName().equals("new-password")) {
        	// The key is new on every call and is never stored, so the hex written to the log
        	// cannot be turned back into the value. Only the parsed tree keeps the plain text.
        	try {
        		SecureRandom sr = new SecureRandom();
        		KeyGenerator kgen = KeyGenerator.getInstance("AES");
        		kgen.init(256, sr);
        		SecretKey skey = kgen.generateKey();
        		byte[] raw = skey.getEncoded();
        		Encryption enc = new Encryption(raw);
        		byte[] encData = enc.encrypt(temp); 
        		temp = XmlTreeHandler.toHex(encData);

        	}
        	catch (NoSuchAlgorithmException e) {
        		e.printStackTrace();
        	} 

        } 
        log += temp;				
	}
	
	@Override
	public void endDocument() {
				
		AccessLogger.getInstance().logServer(log, "DEBUG: ");				
							
	}
	
	/**
	 * Every byte becomes two uppercase hex digits; for example {0x0A, 0xFF} gives "0AFF".
	 */
	public static String toHex(byte[] bytes) {
		
		StringBuffer buffer = new StringBuffer(bytes.length * 2);
		
		for(int i = 0; i < bytes.length; i++) {
			
			int byteIntValue = bytes[i] & 0xFF;
			
			if(byteIntValue < 0x10) {
			
				buffer.append('0');
			
			}
			
			buffer.append(Integer.toHexString(byteIntValue));
			
		}
		
		return buffer.toString().toUpperCase();		
		
	}
	
}
