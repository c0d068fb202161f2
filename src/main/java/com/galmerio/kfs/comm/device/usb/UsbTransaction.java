package com.galmerio.kfs.comm.device.usb;

import android.os.ParcelFileDescriptor;

import com.galmerio.kfs.log.AccessLogger;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * This class reads from, writes to, and closes a connection to a USB device.
 * The InputStream and OutputStream are opened on the file descriptor handed
 * to the constructor.
 */
public class UsbTransaction {

	private long timeout;
	private byte[] header;

	private OutputStream outputStream;
	private InputStream inputStream;

	/**
	 * Initializes a UsbTransaction.
	 * @param fileDescriptor - ParcelFileDescriptor.
	 * @param timeout - long (ms).
	 */
	public UsbTransaction(ParcelFileDescriptor fileDescriptor, long timeout) {
		this.timeout = timeout;
		if(fileDescriptor != null) {
			FileDescriptor retrievedFileDescriptor = fileDescriptor.getFileDescriptor();
			if (retrievedFileDescriptor != null) {
				outputStream = new FileOutputStream(retrievedFileDescriptor);
				inputStream = new FileInputStream(retrievedFileDescriptor);
			}
		}
	}

	/**
	 * This method waits at most the timeout for the ReadHeaderThread to exit.
	 * @return byte[] header.
	 */
	public byte[] readHeader() {
		header = null;
		try {
			ReadHeaderThread readHeaderThread = new ReadHeaderThread();
			readHeaderThread.start();
			readHeaderThread.join(timeout);
			if (readHeaderThread.isAlive())
				header = null;
		} catch (InterruptedException ie) {
			header = null;
			ie.printStackTrace();
		}

		return header;
	}

	
	/** 
	 * Sends the data to the device.
	 * @param buf The data to be sent to the device.
	 */
  public void write(byte[] buf)
  {			
		// A buffer of exactly 512 bytes gets one extra byte of padding
	  	if (buf.length == 512)
	  		buf = Arrays.copyOf(buf, 513);
	  	
		if (outputStream != null) {
			try {
				outputStream.write(buf);
			} catch (IOException e) {
				AccessLogger.getInstance().logDevice("USBTransaction.write: " + e.getMessage(), "ERROR: ");
			}
		}
	}
  
  /**
   * This method writes the first length bytes of the buffer to the device.
   */
  public void writePartial(byte[] buf, int length)
  {			
	  
		if (outputStream != null) {
			try {
				outputStream.write(buf, 0, length);
			} catch (IOException e) {
				AccessLogger.getInstance().logDevice("USBTransaction.write: " + e.getMessage(), "ERROR: ");
			}
		}
	  	
  }
  
  /** 
   * Close connection, closing and releasing both streams.
   */
  public void close(){
    AccessLogger.getInstance().logDevice("close connection.", "INFO: ");
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			outputStream = null;
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			inputStream = null;
		}
  }

	private class ReadHeaderThread extends Thread {
		/**
		 * This thread reads an array of bytes (header) from the connected device
		 * through the input stream.
		 */
		@Override
		public void run() {
			if (inputStream != null) {
				try {
					header = new byte[512];
					if (inputStream.read(header) != header.length)
						header = null;
				} catch(Exception e) {
					header = null;
					AccessLogger.getInstance().logDevice("ReadHeader.run: " + e.getMessage(), "ERROR: ");
				}
			} else {
				AccessLogger.getInstance().logDevice("instream null", "ERROR: ");
			}		
		}
	}

}
