/*
 * Opens a Bluetooth serial connection to one device, given by its address, on a background thread.
 * The constructor checks the adapter and the address, stores the remote device in a static field,
 * builds a first socket and registers itself as the static instance. run(), started through
 * start(), connects that socket. After each failure it closes and logs the socket, then builds the
 * next kind. The static connected flag and device are shared across instances, so isConnectedTo
 * always reports on the most recently constructed connection.
 */
package com.galmerio.kfs.comm.device.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.galmerio.kfs.log.AccessLogger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 *
 * Bluetooth SPP connection logic.
 *
 */
public class BluetoothSppConnection extends Thread {

	/**
	 * Holds the most recently constructed connection. getInstance returns null until a constructor
	 * has completed without throwing.
	 */
	private static BluetoothSppConnection instance = null;
	public static BluetoothSppConnection getInstance() {
		return instance;
	}

	/**
	 * Static, like device, so it describes whichever connection was constructed last and can be
	 * read by the static isConnectedTo.
	 */
	private static boolean connected;
	private BluetoothAdapter adapter;
	private static BluetoothDevice device;
	private BluetoothSocket socket;

	/**
	 * Constructor.
	 * @param address the Bluetooth address
	 * @throws IOException if Bluetooth is not available
	 */
	public BluetoothSppConnection(String address) throws IOException {
		adapter = BluetoothAdapter.getDefaultAdapter();

		// With no adapter, or with the adapter switched off, this throws before any device is
		// touched. A malformed address is then rejected with an unchecked exception instead.
		if (adapter == null || !adapter.isEnabled()) {
			throw new IOException("Bluetooth is not available.");
		}

		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			throw new IllegalArgumentException("Bluetooth address is invalid.");
		}

		device = adapter.getRemoteDevice(address);

		// This only builds the socket, so start() must run before connected can become true. If
		// the record builder failed, the socket may already come from the port builder or the
		// generic builder.
		createRecordSocket();

		instance = this;
		connected = false;
	}

	@Override
	public void run() {
		// Discovery is cancelled first because an active scan slows down connection attempts.
		adapter.cancelDiscovery();

		// If every builder failed in the constructor, socket is null and run ends with connected
		// still false.
		if (socket != null) {
			try {
				socket.connect();
				connected = true;
				AccessLogger.getInstance().logDevice("Connection opened.", "INFO: ");
			} catch (IOException e) {
				// The failed socket is closed and dropped before the next builder replaces it. The
				// order is service-record socket, then channel-1 port socket, then the generic
				// service-record socket.
				close();
				socket = null;
				AccessLogger.getInstance().logDevice("record: " + e.getClass().getName() + " : " + e.getMessage(),
						"ERROR: ");
				createPortSocket();

				if (socket != null) {
					try {
						socket.connect();
						connected = true;
						AccessLogger.getInstance().logDevice("Port connection opened.", "INFO: ");
					} catch (IOException e1) {
						close();
						socket = null;
						AccessLogger.getInstance().logDevice("port: " + e1.getClass().getName() + " : " + e1.getMessage(),
								"ERROR: ");
						createFallbackSocket();

						// After a final failure, socket is left null and connected false.
						if (socket != null) {
							try {
								socket.connect();
								connected = true;
								AccessLogger.getInstance().logDevice("record connection opened.", "INFO: ");
							} catch (IOException e2) {
								close();
								socket = null;
								AccessLogger.getInstance().logDevice("record: " + e2.getClass().getName() + " : " + e2.getMessage(),
										"ERROR: ");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Closes the connection.
	 */
	public void close() {
		// connected is cleared whether or not close succeeds.
		if (socket != null) {
			// With a null socket nothing happens, so connected keeps its current value.
			try {
				socket.close();
				connected = false;
			} catch (IOException e) {
				connected = false;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null before any socket could be built, or after run has used up every builder.
	 */
	public BluetoothSocket getSocket() {
		return socket;
	}

	/**
	 * Returns if connected to
	 * the Bluetooth device whose
	 * name contains the specified text.
	 *
	 * @param deviceType text to look for in the device name
	 * @return true/false if connected
	 */
	public static boolean isConnectedTo(final String deviceType) {
		// Reads the static device set by a constructor, so one must have run first. Example: for a
		// device named "ABC_01", the check "ABC" returns the connected flag, while "XYZ" returns
		// false whatever the connection state.
		if (device.getName() != null && device.getName().contains(deviceType)) {
			return connected;
		}

		return false;
	}

	/**
	 * Create an insecure RFCOMM {@link BluetoothSocket}
	 * through the SPP service record,
	 * falling back to the port socket on failure.
	 */
	private void createRecordSocket() {
		try {
			// Each failure to look up or invoke the method is logged and passed on to
			// createPortSocket, so no exception leaves this method and the chain goes on.
			Method m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", new Class[] {UUID.class});
			socket = (BluetoothSocket) m.invoke(device, UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		} catch (SecurityException e) {
			AccessLogger.getInstance().logDevice("SPPConnection.connectRecord: SecurityException : " + e.getMessage(),
					"ERROR: ");
			createPortSocket();
		} catch (NoSuchMethodException e) {
			AccessLogger.getInstance().logDevice("SPPConnection.connectRecord: NoSuchMethodException : " + e.getMessage(),
					"ERROR: ");
			createPortSocket();
		} catch (IllegalArgumentException e) {
			AccessLogger.getInstance().logDevice("SPPConnection.connectRecord: IllegalArgumentException : " + e.getMessage(),
					"ERROR: ");
			createPortSocket();
		} catch (IllegalAccessException e) {
			AccessLogger.getInstance().logDevice("SPPConnection.connectRecord: IllegalAccessException : " + e.getMessage(),
					"ERROR: ");
			createPortSocket();
		} catch (InvocationTargetException e) {
			AccessLogger.getInstance().logDevice("SPPConnection.connectRecord: InvocationTargetException : " + e.getMessage(),
					"ERROR: ");
			createPortSocket();
		}
	}

	/**
	 * Create an insecure RFCOMM {@link BluetoothSocket}
	 * on channel 1, falling back to the
	 * generic socket on failure.
	 */
	private void createPortSocket() {
		try {
			// Channel 1 is passed as an int argument. Failures here chain on to
			// createFallbackSocket in the same way.
			Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] {int.class});
			socket = (BluetoothSocket) m.invoke(device, 1);
		} catch (SecurityException e) {
			AccessLogger.getInstance().logDevice("SPPConnection.connectPort: SecurityException : " + e.getMessage(),
					"ERROR: ");
			createFallbackSocket();
		} catch (NoSuchMethodException e) {
			AccessLogger.getInstance().logDevice("SPPConnection.connectPort: NoSuchMethodException : " + e.getMessage(),
					"ERROR: ");
			createFallbackSocket();
		} catch (IllegalArgumentException e) {
			AccessLogger.getInstance().logDevice("SPPConnection.connectPort: IllegalArgumentException : " + e.getMessage(),
					"ERROR: ");
			createFallbackSocket();
		} catch (IllegalAccessException e) {
			AccessLogger.getInstance().logDevice("SPPConnection.connectPort: IllegalAccessException : " + e.getMessage(),
					"ERROR: ");
			createFallbackSocket();
		} catch (InvocationTargetException e) {
			AccessLogger.getInstance().logDevice("SPPConnection.connectPort: InvocationTargetException : " + e.getMessage(),
					"ERROR: ");
			createFallbackSocket();
		}
	}

	/**
	 * Use a generic SPP service record socket.
	 */
	private void createFallbackSocket() {
		try {
			// This is the last builder. On IOException the failure is only logged, and socket
			// keeps its previous value, which is null when this is reached from run or the
			// constructor.
			socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		} catch (IOException e) {
			AccessLogger.getInstance().logDevice("SPPConnection.connect: " + e.getClass().getName()
					+ " : " + e.getMessage(), "ERROR: ");
		}
	}
}
