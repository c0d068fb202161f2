/*
 * Runs one exchange over an HttpsURLConnection: write sends the request body, then readHeader and
 * readBody each read a fixed number of bytes on a worker thread and wait up to timeoutMs for it.
 * If the worker is still running when the wait ends, the read returns null; otherwise it returns
 * what the worker left in headerBytes or bodyBytes, which is null on failure. While the header is
 * read, a watchdog polls every 250 ms and, once timeoutMs passes, interrupts the header reader and
 * disconnects the connection unless the reader has cleared running first.
 */
package com.galmerio.kfs.comm.device.wifi;

import com.galmerio.kfs.log.AccessLogger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.HttpsURLConnection;

public class WiFiTransaction
{
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private HeaderReader headerReader;
	private byte[] headerBytes, bodyBytes;
	/**
	 * Shared between the header reader and the watchdog: the reader sets it true before starting
	 * the watchdog and false when it finishes.
	 */
	private volatile boolean running = true; // keeps the timeout watchdog running


	private long timeoutMs;
	private HttpsURLConnection connection = null;

	public WiFiTransaction(HttpsURLConnection connection, long timeoutMS)
	{     
		this.timeoutMs = timeoutMS;
		this.connection = connection;
	}

	/**
	 * Write a byte array to output stream
	 * 
	 * @param    byte[] packet - Data to be written
	 * @return   None
	 */
	public void write(byte[] packet)
	{
		try 
		{
			// Needs setDoOutput(true) on the connection, as done by setPostMethod; otherwise no
			// stream is returned and the write is skipped.
			outputStream = connection.getOutputStream();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		if (outputStream != null) 
			try 
			{
				outputStream.write(packet);
			}
			catch (IOException e) 
			{
				AccessLogger.getInstance().logDevice("WiFiTransaction.write: " + e.getMessage(), "ERROR: ");
			}
	}

	
	/**
	 * Writes length bytes starting at offset, e.g. a 100-byte packet with offset 20 and length 30
	 * sends bytes 20 through 49.
	 */
	public void writeRange(byte[] packet, int offset, int length)
	{
		try 
		{
			outputStream = connection.getOutputStream();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		if (outputStream != null) 
			try 
			{
				outputStream.write(packet, offset, length);
			}
			catch (IOException e) 
			{
				AccessLogger.getInstance().logDevice("WiFiTransaction.write: " + e.getMessage(), "ERROR: ");
			}
		else
		{
			AccessLogger.getInstance().logDevice("OutputStream is null", "ERROR: ");
		}
	}

	/**
	 * Get the HTTP response code
	 * 
	 * @param    None
	 * @return   int responseCode
	 * @exception IOException
	 */
	public int getResponseCode() throws IOException
	{
		// Blocks until the device answers, finishing the request if it is still open.
		return connection.getResponseCode();
	}

	/**
	 * Read the header bytes from the input stream
	 * 
	 * @param length
	 * @return
	 */
	public byte[] readHeader(int length)
	{
		try 
		{
			AccessLogger.getInstance().logDevice("(Wi-Fi) Reading header.", "INFO: ");
			headerReader = new HeaderReader(length);
			headerReader.start();	
			headerReader.join(timeoutMs);
			// A reader still running after the wait gives null; the watchdog may still disconnect
			// the connection later.
			if (headerReader.isAlive())
				return null;
		}
		catch (InterruptedException e) 
		{     
			headerBytes = null;
			e.printStackTrace();
		}
		return headerBytes;
	}


	public byte[] readBody(int length)
	{
		try 
		{
			DataReader dataReader = new DataReader(length);
			dataReader.start();
			dataReader.join(timeoutMs);
			// The body read has no watchdog, so only this wait bounds it.
			if (dataReader.isAlive())
				return null;
		}
		catch (InterruptedException e)
		{
			bodyBytes = null;
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			bodyBytes = null;
			e.printStackTrace();
		}
		return bodyBytes;
	}

	private class TimeoutWatchdog extends Thread
	{

		@Override
		public void run()
		{
			// Set the time to now + timeoutMS
			long timeout = System.currentTimeMillis() + timeoutMs;

			// Exits when the header reader clears running, checked about every 250 ms.
			while (running)
			{
				// Wait until the timeout expires
				if (System.currentTimeMillis() < timeout)
				{
					try
					{
						sleep(250);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				else
				{	
					// Disconnecting makes the blocked readFully fail, so the reader ends with
					// headerBytes null.
					headerReader.interrupt();
					connection.disconnect();
					this.interrupt();
					return;
				}
			}
			this.interrupt();
		}
		
	}
	private class HeaderReader extends Thread
	{
		private final int length;

		public HeaderReader(int length)
		{
			this.length = length;
		}

		@Override
		public void run()
		{
			try 
			{
				inputStream = connection.getInputStream();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				headerBytes = null;
				return;
			}
			
			if (inputStream != null)
			{
				try 
				{
					headerBytes = new byte[length];
					// Set before the watchdog starts so it does not exit at once from an earlier
					// reset.
					running = true;
					
					new TimeoutWatchdog().start();
					// Blocks until exactly length bytes arrive; an early end of stream throws
					// EOFException and gives null.
					new DataInputStream(inputStream).readFully(headerBytes);
				}
				catch (IOException e) 
				{
					e.printStackTrace();
					headerBytes = null;
					AccessLogger.getInstance().logDevice("WiFiHeader.run: " + e.getMessage(), "ERROR: ");
				}
				finally
				{
					// Stops the watchdog on success or failure so it never disconnects a finished
					// read.
					running = false;
				}
			}
		}
	}
	
	private class DataReader extends Thread
	{

		private final int length;

		public DataReader(int length)
		{
			this.length = length;
		}

		@Override
		public void run()
		{
			try 
			{
				inputStream = connection.getInputStream();
	        }
	        catch (IOException e) 
	        {
	            e.printStackTrace();
	        }
			
			if (inputStream != null)
			{
				try 
				{
					bodyBytes = new byte[length];

					// Reads one byte at a time; an end of stream before length bytes throws and
					// leaves bodyBytes null.
					for (int j = 0; j < bodyBytes.length; j++)
					{
						int b = inputStream.read();
						if (b < 0)
							throw new IOException("End of stream");
						bodyBytes[j] = (byte) b;
					}
				}
				catch (IOException e)
				{
					bodyBytes = null;
					AccessLogger.getInstance().logDevice("ReadData: " + e.getMessage(), "ERROR: ");
				}	
			}
		}
	}

}
