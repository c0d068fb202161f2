package com.galmerio.kfs.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtils {
	/**
	 * Serialize any object which implement Serializable to string
	 * 
	 * @param o
	 *            Object which already implemented Serializable
	 * @return Hex string
	 * @throws IOException
	 *             Exception during serialization process
	 */
	public static String serialize(Serializable o) throws IOException {
		// A null object gives an empty string, and deserialize turns that back into null.
		String hexString = "";
		if (o == null) {
			// return empty string if object is null
			return hexString;
		}
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		try {
			// instantiate ByteArrayOutputStream
			baos = new ByteArrayOutputStream();
			// instantiate ObjectOutputStream with requested object
			oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			// convert bytes to hex string
			hexString = toHexString(baos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("Serialization error: " + e.getClass().getName() + " : " + e.getMessage(), e);
		} finally {
			if (oos != null)
				oos.close();
			if (baos != null)
				baos.close();
		}
		return hexString;
	}

	/**
	 * Deserialize Hex string to its original object
	 * 
	 * @param hexString
	 *            Hex string which already converted from object which implement
	 *            Serializable
	 * @return Deserialized object which encapsulated by Object class
	 * @throws IOException
	 *             Exception during deserialization process
	 */
	public static Object deserialize(String hexString) throws IOException {
		if (hexString == null || hexString.length() == 0) {
			// return null if hex string is null or empty
			return null;
		}
		ByteArrayInputStream bais = null;
		ObjectInputStream ois = null;
		try {
			bais = new ByteArrayInputStream(fromHexString(hexString));
			ois = new ObjectInputStream(bais);
			return ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("Deserialization error: " + e.getMessage(), e);
		} finally {
			if (ois != null)
				ois.close();
			if (bais != null)
				bais.close();
		}
	}

	/**
	 * Convert byte to string
	 * 
	 * @param bytes
	 *            Byte array to convert
	 * @return Converted byte array to string
	 */
	public static String toHexString(byte[] bytes) {
		// Each byte becomes two letters, one per nibble, with 'a' standing for 0 through 'p' for
		// 15. For example, 0x3F becomes "dp". The output is always twice the byte count.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			sb.append((char) (((bytes[i] >> 4) & 0xf) + 97));
			sb.append((char) ((bytes[i] & 0xf) + 97));
		}
		return sb.toString();
	}

	/**
	 * Convert string to byte
	 * 
	 * @param hexString
	 *            String to convert
	 * @return Converted byte array from string
	 */
	public static byte[] fromHexString(String hexString) {
		// Expects an even-length string of letters 'a' to 'p'. An odd length fails when reading
		// the character at i + 1.
		byte[] bytes = new byte[hexString.length() / 2];
		for (int i = 0; i < hexString.length(); i += 2) {
			char c = hexString.charAt(i);
			// The shifted high nibble wraps to a signed byte, and adding the low nibble, from 0 to
			// 15, never carries into it. For example, "pk" gives 240, stored as -16, then -16 + 10
			// = -6, which is 0xFA.
			bytes[i / 2] = (byte) ((c - 97) << 4);
			c = hexString.charAt(i + 1);
			bytes[i / 2] += (c - 97);
		}
		return bytes;
	}
}
