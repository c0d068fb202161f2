package com.galmerio.kfs.crypto;

import com.galmerio.kfs.log.AccessLogger;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {

	SecretKeySpec key;

	public Encryption(byte[] pass) {
		try {
			if (pass == null) {
				KeyGenerator kgen = KeyGenerator.getInstance("AES");
				kgen.init(256);

				byte[] raw = kgen.generateKey().getEncoded();
				key = new SecretKeySpec(raw, "AES");
			} else {
				key = new SecretKeySpec(pass, "AES");
			}
		} catch (NoSuchAlgorithmException e) {
			AccessLogger.getInstance().logServer(
					"Encryption.Encryption: " + e.getMessage(), "ERROR: ");
		}
	}

	public byte[] getKeyBytes() {
		return key.getEncoded();
	}

	public byte[] encrypt(String text) {
		byte encrypted[] = null;
		if (text == null) {
			encrypted = new byte[0];
		} else {
			encrypted = new byte[0];
			try {
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.ENCRYPT_MODE, key);
				encrypted = cipher.doFinal(text.getBytes());
			} catch (NoSuchAlgorithmException e) {
				AccessLogger.getInstance().logServer(
						"Encryption.encrypt: " + e.getMessage(), "ERROR: ");
			} catch (NoSuchPaddingException e) {
				AccessLogger.getInstance().logServer(
						"Encryption.encrypt: " + e.getMessage(), "ERROR: ");
			} catch (InvalidKeyException e) {
				AccessLogger.getInstance().logServer(
						"Encryption.encrypt: " + e.getMessage(), "ERROR: ");
			} catch (IllegalBlockSizeException e) {
				AccessLogger.getInstance().logServer(
						"Encryption.encrypt: " + e.getMessage(), "ERROR: ");
			} catch (BadPaddingException e) {
				AccessLogger.getInstance().logServer(
						"Encryption.encrypt: " + e.getMessage(), "ERROR: ");
			}
		}
		return encrypted;
	}

	public byte[] decrypt(byte[] encrypted) {

		if (encrypted == null) {
			encrypted = new byte[0];
		} else {
			byte[] input = encrypted;
			encrypted = new byte[0];
			try {
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE, key);
				encrypted = cipher.doFinal(input);
			} catch (NoSuchAlgorithmException e) {
				AccessLogger.getInstance().logServer(
						"Encryption.decrypt: " + e.getMessage(), "ERROR: ");
			} catch (NoSuchPaddingException e) {
				AccessLogger.getInstance().logServer(
						"Encryption.decrypt: " + e.getMessage(), "ERROR: ");
			} catch (InvalidKeyException e) {
				AccessLogger.getInstance().logServer(
						"Encryption.decrypt: " + e.getMessage(), "ERROR: ");
			} catch (IllegalBlockSizeException e) {
				AccessLogger.getInstance().logServer(
						"Encryption.decrypt: " + e.getMessage(), "ERROR: ");
			} catch (BadPaddingException e) {
				AccessLogger.getInstance().logServer(
						"Encryption.decrypt: " + e.getMessage(), "ERROR: ");
			}
		}
		return encrypted;
	}
}
