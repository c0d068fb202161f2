package com.galmerio.kfs.comm.device.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.galmerio.kfs.log.AccessLogger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * Simple proxy class
 * for the
 * Bluetooth device streams.
 *
 */
public class SppTransaction {

	/**
	 * Per instance; TimeoutWatcher polls it until the header
	 * read ends.
	 */
	private volatile boolean reading = true;

	private long timeout;
	private OutputStream out;
	private InputStream in;

	// header is transferred with HeaderReader
	private byte[] headerBuffer;
	// data is transferred with DataReader
	private byte[] dataBuffer;

	private HeaderReader headerReader;

    /**
     * Constructor.
     * @param socket {@link BluetoothSocket}.
     */
	public SppTransaction(BluetoothSocket socket, long _timeout) {
		timeout = _timeout;

		if (socket != null) {
			try {
				out = socket.getOutputStream();
				in = socket.getInputStream();
			} catch (IOException e) {
				out = null;
				in = null;
				e.printStackTrace();
			}
		}
	}

    /**
     * Inner HeaderReader class.
     */
	private class HeaderReader extends Thread {

		private final int length;

		public HeaderReader(int l) {
			length = l;
		}

		@Override
		public void run() {
			if (in != null) {
				try {
					headerBuffer = new byte[length];
					reading = true;
					new TimeoutWatcher().start();
					// Reads until the buffer is full; end of stream is an error.
					new DataInputStream(in).readFully(headerBuffer);
				} catch (IOException e) {
					e.printStackTrace();
					headerBuffer = null;
					AccessLogger.getInstance().logDevice("ReadHeader.run: " + e.getMessage(), "ERROR: ");
				} finally {
					reading = false;
				}
			}
		}
	}

    /**
     * Inner DataReader class.
     */
	private class DataReader extends Thread {

		private final int length;

		public DataReader(int l) {
			length = l;
		}

		@Override
		public void run() {
			if (in != null) {
				try {
					// Reads byte by byte; end of stream is an error.
					dataBuffer = new byte[length];
					for (int index = 0; index < dataBuffer.length; index++) {
						int b = in.read();
						if (b < 0) {
							throw new IOException("End of stream");
						}
						dataBuffer[index] = (byte) b;
					}
				} catch (IOException e) {
					dataBuffer = null;
					AccessLogger.getInstance().logDevice("ReadData: " + e.getMessage(), "ERROR: ");
				}
			}
		}
	}

    /**
     * Inner class to check timeouts.
     */
	private class TimeoutWatcher extends Thread {

		@Override
		public void run() {
			// Checks every 250 ms; past the deadline it interrupts the header reader thread.
			long expire = System.currentTimeMillis() + timeout;

			while (reading) {
				if (System.currentTimeMillis() < expire) {
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					headerReader.interrupt();
					interrupt();
					return;
				}
			}

			interrupt();
		}
	}

    /**
     * Reads the specified number of bytes from the stream, up to the timeout.
     * @param length number of bytes to read
     * @return byte[] the buffer
     */
	public byte[] readHeader(int length) {
		try {
			AccessLogger.getInstance().logDevice("Reading header.", "INFO: ");
			headerReader = new HeaderReader(length);
			headerReader.start();
			// Returns after at most timeout ms; if the reader is still running the stream
			// is closed and null is returned.
			headerReader.join(timeout);
			if (headerReader.isAlive()) {
				closeInput();
				return null;
			}
		} catch (InterruptedException e) {
			headerBuffer = null;
			e.printStackTrace();
		}

		return headerBuffer;
	}

    /**
     * Reads the specified number of bytes from the stream, waiting up to the timeout.
     * @param length number of bytes to read
     * @return byte[] the buffer
     */
	public byte[] readData(int length) {
		try {
			DataReader dataReader = new DataReader(length);
			dataReader.start();
			// Same as readHeader: after the timeout the stream is closed and null is
			// returned.
			dataReader.join(timeout);
			if (dataReader.isAlive()) {
				closeInput();
				return null;
			}
		} catch (InterruptedException e) {
			dataBuffer = null;
			e.printStackTrace();
		}

		return dataBuffer;
	}

	private void closeInput() {
		try {
			in.close();
		} catch (IOException e) {
			AccessLogger.getInstance().logDevice("SPPTransaction.closeInput: " + e.getMessage(), "ERROR: ");
		}
	}

    /**
     * Writes several bytes at a time to the output stream.
     * @param b the bytes of data to write
     */
	public void write(byte[] b) {
		// Writes are dropped silently when the streams could not be obtained.
		if (out != null) {
			try {
				out.write(b);
			} catch (IOException e) {
				AccessLogger.getInstance().logDevice("SPPTransaction.write: " + e.getMessage(), "ERROR: ");
			}
		}
	}
}
