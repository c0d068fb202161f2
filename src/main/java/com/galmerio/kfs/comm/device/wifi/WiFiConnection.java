/*
 * Builds one shared HTTPS connection to the device URL that NsdStore keeps under the "PATH" key,
 * and lets callers set headers, switch to POST, disconnect or check it. The constructor reads the
 * stored connection info, parses it into a URI and then a URL, opens an HttpsURLConnection, sets
 * timeouts and raises AppState.wifiOnly. A parse or open failure returns early and leaves
 * connection null. getInstance reuses the static instance and only swaps the static context.
 * disconnect clears the connection and wifiOnly, and isConnected treats a null connection as lost
 * and deletes the stored NSD service.
 */
package com.galmerio.kfs.comm.device.wifi;

import android.content.Context;

import com.galmerio.kfs.database.NsdStore;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.log.AccessLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

public class WiFiConnection
{
	/**
	 * Assigned inside the constructor as soon as connection info exists, before the URL is parsed,
	 * so a failed parse still leaves this object as the singleton.
	 */
	private static WiFiConnection instance = null;
	/**
	 * Static, so every constructor call and every later getInstance call replaces the context that
	 * isConnected uses.
	 */
	private static Context context;
	private HttpsURLConnection connection = null;
	private URL url = null;
	private String urlString = null;
	/**
	 * Key in the NsdStore connection info map whose value is the full device URL.
	 */
	private String pathKey = "PATH";
	
	public WiFiConnection(Context context)
	{
		// Save the application context 
		WiFiConnection.context = context;
		
		// Get connection info
		Map<String, String> connectionInfo = NsdStore.getInstance(context).getConnectionInfo();
		
		// With no stored info, instance stays null and every field keeps its default, so the next
		// getInstance call tries again.
		if (connectionInfo != null)
		{
			// Set before parsing on purpose of the flow: later getInstance calls return this
			// object even when connection ends up null, and isConnected then reports false.
			instance = this;
			
			urlString = connectionInfo.get(pathKey);
			AccessLogger.getInstance().logDevice(urlString, "DEBUG: ");
			
			URI uri = null;
			
			try 
	        {
				// Process-wide system property that turns off reuse of pooled HTTP connections, so
				// each request opens a fresh socket; it is set before the connection is opened.
				System.setProperty("http.keepAlive", "false");
				uri = new URI(urlString);
	        } 
	        catch (URISyntaxException e) 
	        {
	            e.printStackTrace();
	            // Leaves url and connection null; callers see this through getConnection or
	            // isConnected.
	            return;
	        }
			
			try 
	        {
				url = uri.toURL();
	        } 
	        catch (MalformedURLException e) 
	        {
	            e.printStackTrace();
	            return;
	        }
			
			try 
	        {
				// Only creates the connection object without contacting the device; the stored
				// path must use the https scheme, otherwise this cast throws ClassCastException,
				// which is not caught here.
				connection = (HttpsURLConnection) url.openConnection();
	        } 
	        catch (IOException e) 
	        {
	            e.printStackTrace();
	            return;
	        }
			
			// Install the all-trusting trust manager    
			installTrustAll();

			// Timeouts are in milliseconds: 10 seconds to connect and 30 seconds for each blocking
			// read.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			
			// Up the wifi only flag to true.
			AppState.wifiOnly = true;
			AccessLogger.getInstance().logDevice("WiFi connection opened", "INFO: ");
		}
	}
	public static WiFiConnection getInstance(Context context)
	{
		// The first call builds the connection; every later call returns the same object even if
		// its connection was cleared by disconnect.
		if (instance == null)
		{
			instance = new WiFiConnection(context);
		}
		else
		{
			WiFiConnection.context = context;
		}
		return instance;
	}
	 /**
     * Install an all-trusting trust manager
     */
    public void installTrustAll()
    {    
        // Create a trust manager that does not validate certificate chains    
        X509TrustManager[] trustAllCerts = new X509TrustManager[] { new X509TrustManager()
        {
            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers()  
            {
                return new X509Certificate[0];
            }
            
            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException 
            {
                //Allow all cert 
            }
    
            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException
            {
                //Allow all cert
            }
        }};
        
        // Install the all-trusting trust manager
        try 
        {
            HostnameVerifier hostnameVerifier = new HostnameVerifier() 
            {
                @Override
                public boolean verify(String hostname, SSLSession session) 
                {
                    return true;
                }
            };
            
            connection.setHostnameVerifier(hostnameVerifier);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Set request properties
     * 
     * @param    String name - The (case-insensitive) property name
     * @param    String value - The property value to be set
     * @return   None
     */
    public void setHeader(String name, String value)
    {
        // Must run before the connection is connected; HttpURLConnection rejects request
        // properties once it is connected.
        connection.setRequestProperty(name, value);
    }
    
    /**
     * Set request method
     * 
     * @param    None
     * @return   None
     * @exception ProtocolException  - If the method cannot be reset 
     */
    public void setPostMethod() throws ProtocolException
    {           
        try 
        {
            // Allows getOutputStream to be used for a request body; without it
            // WiFiTransaction.write would fail to get a stream.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            AccessLogger.getInstance().logDevice("POST", "DEBUG: ");
        } 
        catch (ProtocolException e) 
        {
            AccessLogger.getInstance().logDevice("WiFiConnection.setMethod: " + e.getMessage(), "ERROR: ");
            // Rethrown after logging so the caller can stop before sending a request with the
            // wrong method.
            throw e;
        }
    }
    
    public HttpsURLConnection getConnection()
    {
        return connection;
    }
    
    public void disconnect()
    {
        if (connection != null)
        {
            connection.disconnect();
            // Nulling the field makes later disconnect calls do nothing and makes isConnected
            // return false.
            connection = null;
            AppState.wifiOnly = false;
        }
    }
    
    public boolean isConnected()
    {
        boolean connected = false;
        // Only checks that a connection object is held, not that the device answers.
        if (getConnection() != null)
        {
            connected = true;
        }
        if (!connected)
        {
            // Side effect on failure: removes the stored NSD service, so a new WiFiConnection
            // finds no connection info until discovery runs again.
            NsdStore.getInstance(context).deleteNsdService();
            AccessLogger.getInstance().logDevice("WiFiConnection.isDeviceWiFiConnectionAlive: Connectivity service not found.", "ERROR: ");
        }
        return connected;
    }
}
