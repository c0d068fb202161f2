/*
 * Builds and parses a fixed 16-byte big-endian header followed by a raw body: type, sender,
 * receiver, sessionId, flags and checksum take two bytes each and length takes four. Callers fill
 * the fields through the setters and call generatePacketRequest to get header plus body bytes, or
 * pass received header bytes to setHeader, which fills the same fields. Both directions log the
 * header as spaced hex pairs through AccessLogger. Length and checksum are written as stored and
 * are never computed from the body here.
 */
package com.galmerio.kfs.comm.device.packet;

import com.galmerio.kfs.log.AccessLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class Packet {
	
	private int type;
	private int sender;
	private int receiver;
	private int sessionId;
	private int flags;
	private int checksum;
	private int length;
	/**
	 * Starts as an empty array and setBody ignores null, so it is never null and
	 * stream.write(getBody()) always has an array to write.
	 */
	private byte[] body;
	
	public Packet() {
		body = new byte[0];
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public int getType() {
		return this.type;
	}
	
	public void setSender(int sender) {
		this.sender = sender;
	}
	
	public int getSender() {
		return this.sender;
	}
	
	public void setReceiver(int receiver) {
		this.receiver = receiver;
	}
	
	public int getReceiver() {
		return this.receiver;
	}
	
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
	
	public int getSessionId() {
		return this.sessionId;
	}
	
	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	public int getFlags() {
		return this.flags;
	}
	
	public void setChecksum(int checksum) {
		this.checksum = checksum;
	}
	
	public int getChecksum() {
		return this.checksum;
	}
	
	public void setLength(int length) {
		this.length = length;
	}
	
	public int getLength() {
		return this.length;
	}
	
	/**
	 * A null argument is dropped, keeping the previous body rather than clearing it.
	 */
	public void setBody(byte[] body) {
		if (body != null) {
			this.body = body;
		}
	}
	
	public byte[] getBody() {
		return this.body;
	}
	
	/**
	 * Generate the packet request, not the packet request header
	 * @return Packet request
	 */
	public byte[] generatePacketRequest() {
		// index walks the two (or four) bytes of each field for the hex log and is reset to 0
		// before the next field.
		int index = 0;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		try {
			// Only the low two bytes of each int are kept: a type of 0x12345 is written as 0x23
			// 0x45.
			byte[] type = intToBytes(getType(), 2);
			String tmp = padToTwoDigits(Integer.toHexString(type[index]).toUpperCase()) + " ";
			String data = tmp + padToTwoDigits(Integer.toHexString(type[++index]).toUpperCase()) + " ";
			stream.write(type);
			index = 0;
			
			byte[] sender = intToBytes(getSender(), 2);
			tmp = data + padToTwoDigits(Integer.toHexString(sender[index]).toUpperCase()) + " ";
			data = tmp + padToTwoDigits(Integer.toHexString(sender[++index]).toUpperCase()) + " ";
			stream.write(sender);
			index = 0;
			
			byte[] receiver = intToBytes(getReceiver(), 2);
			tmp = data + padToTwoDigits(Integer.toHexString(receiver[index]).toUpperCase()) + " ";
			data = tmp + padToTwoDigits(Integer.toHexString(receiver[++index]).toUpperCase()) + " ";
			stream.write(receiver);
			index = 0;
			
			byte[] sessionId = intToBytes(getSessionId(), 2);
			tmp = data + padToTwoDigits(Integer.toHexString(sessionId[index]).toUpperCase()) + " ";
			data = tmp + padToTwoDigits(Integer.toHexString(sessionId[++index]).toUpperCase()) + " ";
			stream.write(sessionId);
			index = 0;
			
			byte[] flags = intToBytes(getFlags(), 2);
			tmp = data + padToTwoDigits(Integer.toHexString(flags[index]).toUpperCase()) + " ";
			data = tmp + padToTwoDigits(Integer.toHexString(flags[++index]).toUpperCase()) + " ";
			stream.write(flags);
			index = 0;
			
			byte[] checksum = intToBytes(getChecksum(), 2);
			tmp = data + padToTwoDigits(Integer.toHexString(checksum[index]).toUpperCase()) + " ";
			data = tmp + padToTwoDigits(Integer.toHexString(checksum[++index]).toUpperCase()) + " ";
			stream.write(checksum);
			index = 0;
			
			// Four bytes, so any int length survives; 300 becomes 00 00 01 2C.
			byte[] length = intToBytes(getLength(), Integer.SIZE / Byte.SIZE);
			tmp = data + padToTwoDigits(Integer.toHexString(length[index]).toUpperCase()) + " ";
			data = tmp + padToTwoDigits(Integer.toHexString(length[++index]).toUpperCase()) + " ";
			data = data + padToTwoDigits(Integer.toHexString(length[++index]).toUpperCase()) + " ";
			data = data + padToTwoDigits(Integer.toHexString(length[++index]).toUpperCase()) + " ";
			stream.write(length);
			
			/* Logs */
			AccessLogger.getInstance().logDevice("Request Header (Bytes): "
					+ Arrays.toString(stream.toByteArray()) + "(Hex): " + data, "DEBUG: ");
			
			// Written after the log call, so the logged bytes cover the 16-byte header only.
			stream.write(getBody());
			
		} catch (IOException e) {
			AccessLogger.getInstance().logDevice("Packet.generatePacketRequest: "
					+ e.getMessage(), "ERROR: ");
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Closing a ByteArrayOutputStream has no effect on its buffer, so this still returns
		// everything written; after an IOException it returns whatever was written before the
		// failure.
		return stream.toByteArray();
	}
	
	/**
	 * Expects at least 16 bytes in header order; bytes after the length field are not read. A
	 * shorter array leaves the missing bytes as zero, since each field buffer starts zeroed and
	 * read fills only what remains.
	 */
	public void setHeader(byte[] data) {
		/* Check null object */
		if (data == null) {
			AccessLogger.getInstance().logDevice("Packet.setHeader: "
					+ "Null argument.", "ERROR: ");
			// Only sessionId changes on null input; every other field keeps its earlier value.
			setSessionId(18); /* Set the status error */
			return;
		}
		
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		
		try {
			byte[] type = new byte[2];
			stream.read(type);
			setType(readBigEndianInt(type, 0, 2));
			String tmp = padToTwoDigits(Integer.toHexString(type[0]).toUpperCase()) + " ";
			String buf = tmp + padToTwoDigits(Integer.toHexString(type[1]).toUpperCase()) + " ";
			
			byte[] sender = new byte[2];
			stream.read(sender);
			setSender(readBigEndianInt(sender, 0, 2));
			tmp = buf + padToTwoDigits(Integer.toHexString(sender[0]).toUpperCase()) + " ";
			buf = tmp + padToTwoDigits(Integer.toHexString(sender[1]).toUpperCase()) + " ";
			
			byte[] receiver = new byte[2];
			stream.read(receiver);
			setReceiver(readBigEndianInt(receiver, 0, 2));
			tmp = buf + padToTwoDigits(Integer.toHexString(receiver[0]).toUpperCase()) + " ";
			buf = tmp + padToTwoDigits(Integer.toHexString(receiver[1]).toUpperCase()) + " ";
			
			byte[] sessionId = new byte[2];
			stream.read(sessionId);
			setSessionId(readBigEndianInt(sessionId, 0, 2));
			tmp = buf + padToTwoDigits(Integer.toHexString(sessionId[0]).toUpperCase()) + " ";
			buf = tmp + padToTwoDigits(Integer.toHexString(sessionId[1]).toUpperCase()) + " ";
			
			byte[] flags = new byte[2];
			stream.read(flags);
			setFlags(readBigEndianInt(flags, 0, 2));
			tmp = buf + padToTwoDigits(Integer.toHexString(flags[0]).toUpperCase()) + " ";
			buf = tmp + padToTwoDigits(Integer.toHexString(flags[1]).toUpperCase()) + " ";
			
			byte[] checksum = new byte[2];
			stream.read(checksum);
			setChecksum(readBigEndianInt(checksum, 0, 2));
			tmp = buf + padToTwoDigits(Integer.toHexString(checksum[0]).toUpperCase()) + " ";
			buf = tmp + padToTwoDigits(Integer.toHexString(checksum[1]).toUpperCase()) + " ";
			
			byte[] length = new byte[Integer.SIZE / Byte.SIZE];
			stream.read(length);
			// A first length byte of 0x80 or more shifts into the sign bit, so the result is
			// negative.
			setLength(readBigEndianInt(length, 0, 4));
			tmp = buf + padToTwoDigits(Integer.toHexString(length[0]).toUpperCase()) + " ";
			buf = tmp + padToTwoDigits(Integer.toHexString(length[1]).toUpperCase()) + " ";
			buf = buf +  padToTwoDigits(Integer.toHexString(length[2]).toUpperCase()) + " ";
			buf = buf +  padToTwoDigits(Integer.toHexString(length[3]).toUpperCase()) + " ";
			
			/* Logs */
			AccessLogger.getInstance().logDevice("Response Header (Hex): " + buf, "DEBUG: ");
		} catch (IOException e) {
			AccessLogger.getInstance().logDevice("Packet.setHeader: "
					+ e.getMessage(), "ERROR: ");
			
			// Fields read before the failure keep their new values, the rest keep their old ones,
			// and sessionId is overwritten here.
			setSessionId(18); /* Set the status error */
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Big-Endian conversion
	 * 
	 * @return Integer number
	 */
	private int readBigEndianInt(byte[] buffer, int startOffset, int numBytes) {
		// Combines numBytes bytes starting at startOffset, most significant first; masking with
		// 0xFF stops sign extension, so {0x01, 0xFF} gives 0x01FF = 511.
		int i = 0;
		int ret = 0;
		
		for (i = 0; i < numBytes; i++)
			ret += (buffer[i + startOffset] & 0xFF) << 8 * ((numBytes - 1) - i);
		return ret;
	}
	
	/**
	 * Convert integer number to byte array
	 * @param a Integer
	 * @param size	Length of byte array
	 * @return Byte array
	 */
	private byte[] intToBytes(int a, int size) {
		// Emits the lowest size bytes of a, most significant first: a = 258 with size 2 gives
		// {0x01, 0x02}.
		int i;
		byte[] ret = new byte[size];
		
		for (i = 0; i < size; i++)
			ret[i] = (byte)((a >>> (8 * (ret.length - 1 - i))) & 0xFF);
		return ret;
	}
	
	/**
	 * Adds preceding zero
	 * @return String
	 */
	private String padToTwoDigits(final String string) {
		// Only pads strings shorter than two characters, so "A" becomes "0A" and longer strings
		// pass through unchanged.
		return string.length() < 2 ? "0" + string : string;
	}
}
