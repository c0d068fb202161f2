/*
 * Wraps one server's XML-over-HTTP API with static methods, one per endpoint; each opens an
 * HttpConnection, sets a TmmsAuth Authorization header, sends or fetches XML and parses the reply
 * with XmlMessageCodec. Most methods return the parsed element vector, which is empty on any
 * failure, and all but sendTask also report the outcome as NetworkEvent objects to the one static
 * listener. That listener must be set with setNetConnectionListener before any request, because
 * every reporting path calls it directly. Many methods retry once on a 401 reply: refreshToken
 * re-authenticates with stored connection data, stores the new token in AppState.deviceId, and the
 * retry reads its header from that field. Network exceptions and empty replies are reported with
 * code 701.
 */
package com.galmerio.kfs.comm.network;

import android.content.Context;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.crypto.Encryption;
import com.galmerio.kfs.database.ConnectionDataDatabase;
import com.galmerio.kfs.database.KeyDatabase;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.database.PasswordPolicyHandler;
import com.galmerio.kfs.database.ReportHandler;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.model.ServerConfig;
import com.galmerio.kfs.accounting.XmlElement;
import com.galmerio.kfs.accounting.XmlMessageCodec;
import com.galmerio.kfs.log.AccessLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Has no instance members; the two static fields below are shared by every call, including calls
 * from the background thread started by syncDeviceRegistrationStatus.
 */
public class HttpInternalService
{
	/**
	 * Receives every NetworkEvent raised here; it is written by setNetConnectionListener and read
	 * on each reporting path through getNetConnectionListener.
	 */
	private static NetworkEventListener netConnectionListener;
	/**
	 * Assigned only inside authenticate, when a 401 reply carries a code-detail element, and then
	 * used to store the password policy parsed from that element.
	 */
	private static PasswordPolicyHandler passwordPolicy;
	
	/**
	 * Posts the login body to api/auth/token and returns the parsed reply on 200. On any other
	 * outcome it returns an empty vector and reports event 101. A 401 body's code text is mapped
	 * to local codes 703 to 709, and the body may also carry a password policy that is saved. A
	 * 403 body's code is mapped to 702 or 710.
	 */
	public static Vector<XmlElement> authenticate(Context context, String urlString, byte[] body)
	{
		// Cleared on entry; only the user-locked branch below sets it back to true, so every other
		// outcome leaves notifications switched off.
		AppState.notificationsEnabled = false;
		
		HttpConnection con = null;
		InputStream is = null;
		Vector<XmlElement> xmlContent = new Vector<XmlElement>();
		
		try
		{
			// Send Request
			con = new HttpConnection(context, urlString + "api/auth/token");
			
			// Every method here that sends a body passes false, and every method that only reads
			// passes true.
			con.setRequestMethod(false);
			con.setHeader("Content-Type", "text/xml;charset=UTF-8");
			con.setHeader("X-Api-Level", "2");
			// The body is written before the response code is read, because the reply only exists
			// once the request has been sent.
			con.sendData(body);

            // Receive Response
            int responseCode = con.getResponseCode();
            // The status line is logged before any branching, so every outcome leaves a trace in
            // the server log.
            String responseMsg = con.getResponseMessage();
            AccessLogger.getInstance().logServer("Response: " + responseCode + " " + responseMsg, "DEBUG: ");

            if(responseCode == 200) 
            {
            	is = con.getInputStream();
            	// A 200 reply with no parsable elements is still returned, as an empty vector, and
            	// is also reported as 701 so the listener can tell it apart from a real result.
            	xmlContent = XmlMessageCodec.parseXml(is);
            	
            	if (xmlContent.isEmpty() == true)
            	{
            		NetworkEvent ev = new NetworkEvent(101, 701, "XML response is empty.", null);
            		getNetConnectionListener().netConnectionEvent(ev);
            	}
            }
            else if (responseCode == 401)
            {
            	is = con.getErrorStream();
				// Error replies are read from getErrorStream. Their XML supplies a code, a
				// human-readable message and, optionally, a password policy.
				Vector<XmlElement> res = XmlMessageCodec.parseXml(is);
				// code holds each element's tag name, message holds the text of the code element,
				// and msg holds the text that the event carries to the listener.
				String code = "";
				String message = "";
				String msg = "";
				
				// Each top-level element is examined in order. A code element overwrites
				// responseCode, so <code>bad-password</code> turns 401 into 704. Code text that is
				// not recognised leaves 401 unchanged.
				for (XmlElement child : res)
				{
					code = child.getName();
					
					if (code.equals("code"))
					{
						message = child.getText();
						
						if (message.equals("user-locked"))
						{
							// Only this reply re-enables notifications and sets
							// AppState.autoStart, in addition to reporting 703.
							responseCode = 703;
							AppState.notificationsEnabled = true;
							AppState.autoStart = true;
						}
						else if (message.equals("bad-password"))
							responseCode = 704;
						else if (message.equals("bad-refresh-token"))
							responseCode = 705;
						else if (message.equals("new-password-required"))
							responseCode = 706;
						else if (message.equals("bad-new-password"))
							responseCode = 707;
						else if (message.equals("bad-code"))
							responseCode = 709;
					}
					
					// If no message element is present, the event carries the empty initial msg.
					if (code.equals("message"))
						msg = child.getText();
					
					// code-detail carries the policy the server enforces for new passwords. Its
					// children are turned into a length rule and a list of randomness flags, which
					// are then saved.
					if (code.equals("code-detail"))
					{
						// Fetched here rather than earlier because it is only needed when a policy
						// arrives.
						passwordPolicy = PasswordPolicyHandler.getInstance(context);
						
						// Collects one power-of-two value per policy that is switched on; the
						// values are converted to an int array after the loop.
						Vector<Integer> passwordRandomness = new Vector<Integer>();
						// A non-numeric password_length text makes Integer.parseInt throw
						// NumberFormatException. Only IO and connection exceptions are caught
						// below, so that exception leaves authenticate.
						Vector<XmlElement> policyElements = child.getChildren();
						String passwordLengthState = "";
						String passwordRandomState = "";
						// If an enable or password_length element is missing, these stay at 0,
						// meaning no length rule and length 0.
						int passwordLength = 0;
						int passwordLengthEnabled = 0;
						String policyState = "";
						
						// This is a raw Iterator, so each element is cast back to XmlElement
						// inside the loop.
						Iterator i = policyElements.iterator();

						while (i.hasNext())
						{
							XmlElement element = (XmlElement)i.next();
							String elementTagName = element.getName();
							
							// Only the exact text "ON" sets the flag to 1; any other text,
							// including lowercase "on", leaves it at 0.
							if (elementTagName.equals("enable"))
							{
								passwordLengthState = element.getText();
								
								if (passwordLengthState.equals("ON"))
									passwordLengthEnabled = 1;
							}
							else if (elementTagName.equals("password_length"))
								passwordLength = Integer.parseInt(element.getText());
							else if (elementTagName.equals("password_randomness"))
							{
								// Each child of password_randomness adds one value when switched
								// on. policy_1 uses "ON" and adds 2; policy_2 to policy_5 use
								// "ONE_LETTER_OR_HIGHER" and add 4, 8, 16 and 32. For example,
								// policy_1=ON plus policy_3=ONE_LETTER_OR_HIGHER yields [2, 8].
								Vector<XmlElement> passwordPolicies = element.getChildren();
								
								for (XmlElement passPolicy : passwordPolicies)
								{
									// The text is read before the name is reassigned, so both
									// refer to the same child.
									passwordRandomState = passPolicy.getText();
									elementTagName = passPolicy.getName();
									
									// Values are added in the order the children appear in the
									// XML, not sorted by policy number.
									if (elementTagName.equals("policy_1"))
									{
										if (passwordRandomState.equals("ON"))
											passwordRandomness.addElement(2);
									}
									else if (elementTagName.equals("policy_2"))
									{
										if (passwordRandomState.equals("ONE_LETTER_OR_HIGHER"))
											passwordRandomness.addElement(4);
									}
									else if (elementTagName.equals("policy_3"))
									{
										if (passwordRandomState.equals("ONE_LETTER_OR_HIGHER"))
											passwordRandomness.addElement(8);
									}
									else if (elementTagName.equals("policy_4"))
									{
										if (passwordRandomState.equals("ONE_LETTER_OR_HIGHER"))
											passwordRandomness.addElement(16);
									}
									else if (elementTagName.equals("policy_5"))
									{
										if (passwordRandomState.equals("ONE_LETTER_OR_HIGHER"))
											passwordRandomness.addElement(32);
									}
									else
									{
										// Any child that is not policy_1 to policy_5 is only
										// logged with its text; it adds nothing to the list.
										policyState = passPolicy.getText();
										AccessLogger.getInstance().logServer("Change password error: " + policyState, "DEBUG: ");
									}
								}
							}
						}
						
						// Converts the collected Integers to an int array for savePasswordPolicy.
						// With no policies switched on, this is a zero-length array.
						int[] intArray = new int[passwordRandomness.size()];
						
						for (int x= 0; x < passwordRandomness.size(); x++)
							intArray[x] = passwordRandomness.elementAt(x);
							
						// Saved once for each code-detail element, so a reply with two such
						// elements keeps the second.
						passwordPolicy.savePasswordPolicy(passwordLengthEnabled, passwordLength, intArray);
					}
				}
				
				// Cleared so that a 401 always returns an empty vector, whatever was parsed above.
				xmlContent.removeAllElements();
				
				// Carries the mapped local code (for example 704) and the server's message text
				// rather than the HTTP status line.
				NetworkEvent ev = new NetworkEvent(101, responseCode, msg, null);
				getNetConnectionListener().netConnectionEvent(ev);
			}
            else if (responseCode == 403)
            {
				is = con.getErrorStream();
				// The 403 body is read the same way. bad-client becomes 702, any other code text
				// becomes 710, and a reply without a code element keeps 403.
				Vector<XmlElement> res = XmlMessageCodec.parseXml(is);
				String code = "";
				String message = "";
				String msg = "";
				
				for (XmlElement xml : res)
				{
					code = xml.getName();
					
					if (code.equals("code"))
					{
						message = xml.getText();
						
						if (message.equals("bad-client"))
							responseCode = 702;
						else
							responseCode = 710;
					}
							
					if (code.equals("message"))
						msg = xml.getText();
				}
				
				// A 403 also returns an empty vector.
				xmlContent.removeAllElements();
				
				NetworkEvent ev = new NetworkEvent(101, responseCode, msg, null);
				getNetConnectionListener().netConnectionEvent(ev);
			}
            else
            {
				// Any other status is reported with the raw HTTP code and the server's reason
				// phrase.
				NetworkEvent ev = new NetworkEvent(101, responseCode, responseMsg, null);
				getNetConnectionListener().netConnectionEvent(ev);
			}
		}
		catch (SocketTimeoutException ste)
		{
			// Every exception path reports 701 with the exception text and returns an empty
			// vector.
			xmlContent.removeAllElements();
			
			NetworkEvent ev = new NetworkEvent(101, 701, "HTTPInternalService.authenticate(): socket " + ste.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ste.printStackTrace();
		}
		catch (IOException ioe) 
        {
			xmlContent.removeAllElements();
			
        	NetworkEvent ev = new NetworkEvent(101, 701, "HTTPInternalService.authenticate(): " + ioe.getClass().getName() + " : " + ioe.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
        	ioe.printStackTrace();
        } 
		catch (HttpConnection.ConnectionException ce)
		{
			xmlContent.removeAllElements();
			
			NetworkEvent ev = new NetworkEvent(101, 701, "HTTPInternalService.authenticate(): " + ce.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ce.printStackTrace();
		} 
		finally 
		{
			// The connection is closed on every path once it has been created, including after an
			// exception.
			if (con != null) 
				con.disconnect();
	    }
		
		return xmlContent;
	}

	/**
	 * Posts the registration body to api/agents/ and returns the parsed reply on 200. There is no
	 * token refresh here: any other status is reported as event 103 and an empty vector is
	 * returned.
	 */
	public static Vector<XmlElement> registerAgent(Context context, String urlString, String accessToken, String clientID, byte[] body) 
	{
		HttpConnection con = null;
		Vector<XmlElement> xmlContent = new Vector<XmlElement>();
		
		try
		{
			// Send Request
			con = new HttpConnection(context, urlString + "api/agents/");
			
			con.setRequestMethod(false);
			// The header format is TmmsAuth access-token="<token>",client-id="<id>", and every
			// authenticated request in this class uses it.
			String auth = "TmmsAuth access-token=\"" + accessToken + "\",client-id=\"" + clientID + "\"";
			con.setHeader("Authorization", auth);
			con.setHeader("Content-Type", "text/xml;charset=UTF-8");
			con.setHeader("X-Api-Level", "2");
			con.sendData(body);

			// Receive Response
			int responseCode = con.getResponseCode();
			String responseMsg = con.getResponseMessage();
			AccessLogger.getInstance().logServer("Response: " + responseCode + " " + responseMsg, "DEBUG: ");

			if (responseCode == 200) 
			{
				// An empty 200 reply is reported as 701 but still returned, as an empty vector.
				xmlContent = XmlMessageCodec.parseXml(con.getInputStream());

				if (xmlContent.isEmpty() == true)
				{
					NetworkEvent ev = new NetworkEvent(103, 701, "XML response is empty.", null);
					getNetConnectionListener().netConnectionEvent(ev);
				}
			}
			else
			{
				NetworkEvent ev = new NetworkEvent(103, responseCode, responseMsg, null);
				getNetConnectionListener().netConnectionEvent(ev);
			}
		}
		catch (SocketTimeoutException ste)
		{
			// Each failure reports 701 with the exception text and returns an empty vector.
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(103, 701, "HTTPInternalService.registerAgent(): " + ste.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ste.printStackTrace();
		}
		catch (IOException ioe) 
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(103, 701, "HTTPInternalService.registerAgent(): " + ioe.getClass().getName() + " : " + ioe.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ioe.printStackTrace();
		} 
		catch (HttpConnection.ConnectionException ce)
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(103, 701, "HTTPInternalService.registerAgent(): " + ce.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ce.printStackTrace();
		} 
		finally 
		{
			if (con != null) 
				con.disconnect();
		}

		return xmlContent;
	}

	/**
	 * Posts device data to api/devices/, with the query string chosen by uMode: 2 adds
	 * ?mode=delete, 1 adds ?mode=update-only, and any other value adds nothing. A 401 triggers one
	 * token refresh and one resend. Results are reported as event 105.
	 */
	public static Vector<XmlElement> postDevice(Context context, String urlString, String accessToken, String clientID, int uMode, byte[] body) 
	{
		HttpConnection con = null;
		Vector<XmlElement> xmlContent = new Vector<XmlElement>();
		InputStream is = null;
		// Stays 701 until a response is read, so that an exception before the first read never
		// leaves an HTTP code in this variable.
		int responseCode = 701;
		String mUrl = null;
		String responseMsg = null;

		try
		{
			// For example, uMode 1 gives <base>api/devices/?mode=update-only, while uMode 0 or 5
			// gives the plain api/devices/ URL.
			switch (uMode)
			{
				case 2:
					mUrl = urlString + "api/devices/" + "?mode=delete";
					break;
					
				case 1:
					mUrl = urlString + "api/devices/" + "?mode=update-only";
					break;
				default:
					mUrl = urlString + "api/devices/";
			}
			
			if (mUrl != null)
				con = new HttpConnection(context, mUrl);
			
			if (con != null)
			{
				con.setRequestMethod(false);
				String auth = "TmmsAuth access-token=\"" + accessToken + "\",client-id=\"" + clientID + "\"";
				con.setHeader("Authorization", auth);
				con.setHeader("Content-Type", "text/xml;charset=UTF-8");
				con.setHeader("X-Api-Level", "2");
				con.sendData(body);
	
				// Receive Response
				responseCode = con.getResponseCode();
				responseMsg = con.getResponseMessage();
				AccessLogger.getInstance().logServer("Response: " + responseCode + " " + responseMsg, "DEBUG: ");
				
				// On 401 the request is repeated at most once. If the refresh does not return 200,
				// the original 401 falls through to the failure event below.
				if (responseCode == 401)
				{
					AccessLogger.getInstance().logServer("Post Device Result: " + responseCode  + ". Refreshing token and retrying operation...", "DEBUG: ");
					
					// refreshToken blocks until the new token has been stored in
					// AppState.deviceId, so the retry can read it immediately.
					if(refreshToken(context) == 200)
					{
						// The first connection is closed before it is replaced, because the
						// finally block only closes whichever connection con holds at the end.
						con.disconnect();
						con = new HttpConnection(context, mUrl);
						
						con.setRequestMethod(false);
						// The retry takes its token from AppState.deviceId, not from the
						// accessToken parameter, because that is where refreshToken puts the new
						// token.
						String newAuth = "TmmsAuth access-token=\"" + AppState.deviceId + "\",client-id=\"" + clientID + "\"";
						con.setHeader("Authorization", newAuth);
						con.setHeader("Content-Type", "text/xml;charset=UTF-8");
						con.setHeader("X-Api-Level", "2");
						con.sendData(body);

						// Receive Response
						responseCode = con.getResponseCode();
						responseMsg = con.getResponseMessage();
						AccessLogger.getInstance().logServer("Response: " + responseCode + " " + responseMsg, "DEBUG: ");
					}
				}
			}

			// This check sees the retried status when a retry happened, and the first status
			// otherwise.
			if (responseCode == 200) 
			{
				is = con.getInputStream();
				xmlContent = XmlMessageCodec.parseXml(is);

				if (xmlContent.isEmpty() == true)
				{
					NetworkEvent ev = new NetworkEvent(105, 701, "XML response is empty.", null);
					getNetConnectionListener().netConnectionEvent(ev);
				}
			}
            else
            {
				// A failed refresh leaves responseCode at 401, which is reported here together
				// with the first reply's message.
				NetworkEvent ev = new NetworkEvent(105, responseCode, responseMsg, null);
				getNetConnectionListener().netConnectionEvent(ev);
			}
		}
		catch (SocketTimeoutException ste)
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(105, 701, "HTTPInternalService.postDevice(): " + ste.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ste.printStackTrace();
		}
		catch (IOException ioe) 
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(105, 701, "HTTPInternalService.postDevice(): " + ioe.getClass().getName() + " : " + ioe.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ioe.printStackTrace();
		} 
		catch (HttpConnection.ConnectionException ce)
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(105, 701, "HTTPInternalService.postDevice(): " + ce.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ce.printStackTrace();
		} 
		finally 
		{
			if (con != null) 
				con.disconnect();
		}

		return xmlContent;
	}

	/**
	 * GETs api/devices/<deviceID>?config=log_submission and returns the parsed reply. There is no
	 * token refresh; failures are reported as event 111.
	 */
	public static Vector<XmlElement> getDeviceLogSubmission(Context context, String urlString, String accessToken, String clientID, String deviceID) 
	{
		HttpConnection con = null;
		Vector<XmlElement> xmlContent = new Vector<XmlElement>();

		try{
			// Send Request
			con = new HttpConnection(context, urlString + "api/devices/" + deviceID + "?config=log_submission");
			// This is a read-only request, so no body or Content-Type is set.
			con.setRequestMethod(true);
			String auth = "TmmsAuth access-token=\"" + accessToken + "\",client-id=\"" + clientID + "\"";
			con.setHeader("Authorization", auth);
			con.setHeader("X-Api-Level", "2");

			//receive response
            int responseCode = con.getResponseCode();
            String responseMsg = con.getResponseMessage();
            AccessLogger.getInstance().logServer("Response: " + responseCode + " " + responseMsg, "DEBUG: ");

			// An empty 200 reply is reported as 701 and returned as an empty vector.
			if (responseCode == 200) 
			{
				xmlContent = XmlMessageCodec.parseXml(con.getInputStream());

				if (xmlContent.isEmpty() == true)
				{
					NetworkEvent ev = new NetworkEvent(111, 701, "XML response is empty.", null);
					getNetConnectionListener().netConnectionEvent(ev);
				}
			} 
            else
            {
				NetworkEvent ev = new NetworkEvent(111, responseCode, responseMsg, null);
				getNetConnectionListener().netConnectionEvent(ev);
			}
		}
		catch (SocketTimeoutException ste)
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(111, 701, "HTTPInternalService.getDeviceLogSubmission(): " + ste.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ste.printStackTrace();
		}
		catch (IOException ioe) 
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(111, 701, "HTTPInternalService.getDeviceLogSubmission(): " + ioe.getClass().getName() + " : " + ioe.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ioe.printStackTrace();
		} 
		catch (HttpConnection.ConnectionException ce)
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(111, 701, "HTTPInternalService.getDeviceLogSubmission(): " + ce.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ce.printStackTrace();
		} 
		finally
		{
			if (con != null) 
				con.disconnect();
		}

		return xmlContent;
	}

	/**
	 * Fetches the device's configuration state. It returns nothing: the result reaches the caller
	 * only through the listener, as event 111 with the parsed vector as payload on success. It
	 * uses the same event code as getDeviceLogSubmission, and on 401 it refreshes the token and
	 * retries once.
	 */
	public static void fetchDeviceState(Context context, String urlString, String accessToken, String clientID, String deviceID)
	{
		HttpConnection con = null;
		Vector<XmlElement> xmlContent = new Vector<XmlElement>();
		InputStream is = null;
		
		try
		{			
			// The helper creates a new connection and ignores the con passed in, so the returned
			// value must be assigned back.
			con = openDeviceStateConnection(context, urlString, accessToken, clientID, deviceID, con);
			
			int responseCode = con.getResponseCode();

			// On 401 the request is rebuilt once with the refreshed token. If the refresh fails,
			// the 401 is reported below.
			if (responseCode == 401)
			{
				AccessLogger.getInstance().logServer("Get Device State Result: " + responseCode + ". Refreshing token and retrying operation...", "DEBUG: ");
				
				if(refreshToken(context) == 200)
				{
					con.disconnect();
					// The retry passes AppState.deviceId as the token because refreshToken stored
					// the new token there.
					con = openDeviceStateConnection(context, urlString, AppState.deviceId, clientID, deviceID, con);
					
					responseCode = con.getResponseCode();
				}
			}
			
			if (responseCode == 200) 
			{
				is = con.getInputStream();
				xmlContent = XmlMessageCodec.parseXml(is);

				if (xmlContent.isEmpty() == true)
				{
					NetworkEvent ev = new NetworkEvent(111, 701, "XML response is empty.", null);
					getNetConnectionListener().netConnectionEvent(ev);
				}
				else
				{	
					// On success the parsed elements travel as the event payload; this is the only
					// place the data is delivered.
					NetworkEvent ev = new NetworkEvent(111, 200, con.getResponseMessage(), xmlContent);
					getNetConnectionListener().netConnectionEvent(ev);
				}
			}
            else
            {
				// The reason phrase is read from whichever connection is current, so after a retry
				// it belongs to the second reply.
				NetworkEvent ev = new NetworkEvent(111, responseCode, con.getResponseMessage(), null);
				getNetConnectionListener().netConnectionEvent(ev);
			}
		}
		catch (SocketTimeoutException ste)
		{
			// Each failure reports 701 with the exception text; nothing is returned to the caller.
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(111, 701, "HTTPInternalService.getDeviceLogSubmission(): " + ste.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ste.printStackTrace();
		}
		catch (IOException ioe)
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(111, 701, "HTTPInternalService.getDeviceLogSubmission(): " + ioe.getClass().getName() + " : " + ioe.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ioe.printStackTrace();
		} 
		catch (HttpConnection.ConnectionException ce)
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(111, 701, "HTTPInternalService.getDeviceLogSubmission(): " + ce.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ce.printStackTrace();
		} 
		finally 
		{
			if (con != null)
				con.disconnect();
		}
	}

	/**
	 * Builds a GET for api/devices/<deviceID>?content=device_configuration&config=state with auth
	 * headers but does not read a response. The con parameter is overwritten at once, so the
	 * caller must use the returned connection.
	 */
	private static HttpConnection openDeviceStateConnection(Context context, String urlString, String accesToken, String clientID, String deviceID, HttpConnection con) throws HttpConnection.ConnectionException, IOException
	{
		// The URL asks for the device configuration content with config=state.
		con = new HttpConnection(context, urlString + "api/devices/" + deviceID + "?content=device_configuration&config=state");
		con.setRequestMethod(true);

		String auth = "TmmsAuth access-token=\"" + accesToken + "\",client-id=\"" + clientID + "\"";
		con.setHeader("Authorization", auth);
		con.setHeader("Content-Type", "text/xml;charset=UTF-8");
		con.setHeader("X-Api-Level", "2");
		
		return con;
	}
	
	/**
	 * Uploads a file's bytes to the base URL plus the lower-cased report type name plus the
	 * record's path, retrying once after a 401 refresh. It always ends by reporting event 107 with
	 * the FileRecord as payload, and it returns the server's reason phrase or the exception text.
	 */
	public static String sendFile(Context context, String accessToken, String clientID, String urlString, FileRecord fileRecord)
	{
		HttpConnection con = null;
		// Replaced by the HTTP code only when every request step succeeds, so any exception leaves
		// 701 in the final event.
		int responseCode = 701;
		String responseMsg = null;
		
		// check for missing forward slash at the end of URL
		if (!urlString.endsWith("/"))
			urlString += "/";
		
		// The trailing slash is added first so that the type name is never glued onto the last
		// path segment of the base URL.
		try
		{
			// The value passed to contentType is fileRecord.getFileSize(); values 411, 412 and 413
			// select HTML, zip and JPEG, and anything else selects plain text.
			String messagePayloadType = contentType(fileRecord.getFileSize());
			
			con = new HttpConnection(context, urlString + ReportHandler.reportTypeName(fileRecord.getFileType()).toLowerCase() + fileRecord.getPath());
			
			con.setRequestMethod(false);
			String auth = "TmmsAuth access-token=\"" + accessToken + "\",client-id=\"" + clientID + "\"";
			con.setHeader("Authorization", auth);
			con.setHeader("Content-Type", messagePayloadType);
			con.setHeader("X-Api-Level", "2");
			
			// Event 901 with code 0 and the file name is handed to writeData together with the
			// bytes; it is not sent to the listener here.
			NetworkEvent ev = new NetworkEvent(901, 0, fileRecord.getFileName(), null);
				
			// writeData is the only call in this class that sends a body together with an event.
			con.writeData(fileRecord.getData(), ev);
			
			// Unlike the other methods, the reason phrase is read before the code.
			responseMsg = con.getResponseMessage();
			int code = con.getResponseCode();
			AccessLogger.getInstance().logServer("Response: " + code + " " + responseMsg, "DEBUG: ");

			// After a successful refresh the whole upload is rebuilt and resent from the same
			// record data, with a fresh 901 event.
			if (code == 401)
			{
				AccessLogger.getInstance().logServer("Send File Result: " + code  + ". Refreshing token and retrying operation...", "DEBUG: ");
				
				if (refreshToken(context) == 200)
				{
					con.disconnect();
					con = new HttpConnection(context, urlString + ReportHandler.reportTypeName(fileRecord.getFileType()).toLowerCase() + fileRecord.getPath());
					con.setRequestMethod(false);
					// The new token comes from AppState.deviceId, where refreshToken stored it.
					String newAuth = "TmmsAuth access-token=\"" + AppState.deviceId + "\",client-id=\"" + clientID + "\"";
					con.setHeader("Authorization", newAuth);
					con.setHeader("Content-Type", messagePayloadType);
					con.setHeader("X-Api-Level", "2");
					ev = new NetworkEvent(901, 0, fileRecord.getFileName(), null);
						
					con.writeData(fileRecord.getData(), ev);
					responseMsg = con.getResponseMessage();
					code = con.getResponseCode();
					AccessLogger.getInstance().logServer("Response: " + code + " " + responseMsg, "DEBUG: ");
				}
			}
			
			// Only reached when no exception occurred, so this is the only place where an HTTP
			// code replaces 701.
			responseCode = code;
		}
		catch (SocketTimeoutException ste)
		{
			// A timeout only sets the message; the single 107 event after finally reports it.
			responseMsg = "HTTPInternalService.sendFile(): " + ste.getMessage();
		}
		catch (IOException ioe)
		{
			responseMsg = "HTTPInternalService.sendFile(): " + ioe.getClass().getName() + " : " + ioe.getMessage();
			ioe.printStackTrace();
		}
		catch (HttpConnection.ConnectionException ce)
		{
			responseMsg = "HTTPInternalService.sendFile(): " + ce.getMessage();
			ce.printStackTrace();
		}
		finally 
		{
			// The connection is closed before the final event is raised.
			if (con != null)
				con.disconnect();
		}

		// Raised after finally, so it fires exactly once on every path: success, HTTP error or
		// exception.
		NetworkEvent ev = new NetworkEvent(107, responseCode, responseMsg, fileRecord);
		getNetConnectionListener().netConnectionEvent(ev);
		
		// Returns null only if neither a reason phrase nor an exception message was set.
		return responseMsg;
	}

	/**
	 * Lists packages page by page. Type 501 asks for mobile agent packages, with subType 602, 600
	 * or 601 selecting IOS, BLACKBERRY or ANDROID. Type 500 asks for device firmware, optionally
	 * filtered by model. Any other type or subType reports event 112 with 701 and returns an empty
	 * vector without connecting.
	 */
	public static Vector<XmlElement> getPackageList(String urlString, String accessToken, String clientID, int type, int subType, String contentVersion, int page, Context context, String model)
	{
		HttpConnection con = null;
		Vector<XmlElement> xmlContent = new Vector<XmlElement>();
		int responseCode = 701;
		String responseMsg = null;
		String payloadPath = null;

		// Pages start at 1, so 0 or a negative page such as -3 is sent as page=1.
		if (page < 1)
			page = 1;

		try
		{
			// The URL is chosen first; payloadPath stays null for every combination that is not
			// supported.
			switch (type)
			{
				case 501:
					
					// Each agent URL also carries the content version, the page and the clientID
					// as agent_id.
					switch (subType)
					{
						case 602:
							payloadPath = urlString + "api/packages/?type=mobile_agent&subtype=IOS&version=" + contentVersion + "&page=" + page + "&agent_id=" + clientID;
							break;
							
						case 600:
							payloadPath = urlString + "api/packages/?type=mobile_agent&subtype=BLACKBERRY&version=" + contentVersion + "&page=" + page + "&agent_id=" + clientID;
							break;
							
						case 601:
							payloadPath = urlString + "api/packages/?type=mobile_agent&subtype=ANDROID&version=" + contentVersion + "&page=" + page + "&agent_id=" + clientID;
							break;
							
						// An unknown subType is reported immediately, and no request is made
						// because payloadPath stays null.
						default:
							NetworkEvent ev = new NetworkEvent(112, 701, "Invalid sub type " + subType, null);
							getNetConnectionListener().netConnectionEvent(ev);
							break;
					}
					
					break;
					
				// Firmware requests ignore subType and contentVersion; the URL without a model is
				// replaced only when a non-empty model is given.
				case 500:
					payloadPath = urlString + "api/packages/?type=device_firmware&page=" + page;
					
					if (model != null)
					{
						if (!model.isEmpty())
						{
							// Only spaces are encoded, so "AB 100" becomes model=AB%20100 while
							// other characters are sent as they are.
							model = model.replace(" ", "%20");
							payloadPath = urlString + "api/packages/?type=device_firmware&model=" + model + "&page=" + page;
						}
					}
					break;
					
				default:
					NetworkEvent ev = new NetworkEvent(112, 701, "Invalid type " + type, null);
					getNetConnectionListener().netConnectionEvent(ev);
					break;
			}	
			
			// With a null path no connection is made, so con stays null and the request block is
			// skipped.
			if (payloadPath != null)
				con = new HttpConnection(context, payloadPath);
			
			if (con != null)
			{
				con.setRequestMethod(true);
				String auth = "TmmsAuth access-token=\"" + accessToken + "\",client-id=\"" + clientID + "\"";
				con.setHeader("Authorization", auth);
				con.setHeader("X-Api-Level", "2");

				responseCode = con.getResponseCode();
				responseMsg = con.getResponseMessage();
				AccessLogger.getInstance().logServer("Response: " + responseCode + " " + responseMsg, "DEBUG: ");

				// A 401 refreshes the token once and repeats the GET with the new token from
				// AppState.deviceId.
				if (responseCode == 401)
				{
					AccessLogger.getInstance().logServer("Get Package List Result: " + responseCode  + ". Refreshing token and retrying operation...", "DEBUG: ");
					if(refreshToken(context) == 200)
					{
						con.disconnect();
						con = new HttpConnection(context, payloadPath);
						con.setRequestMethod(true);
						String newAuth = "TmmsAuth access-token=\"" + AppState.deviceId + "\",client-id=\"" + clientID + "\"";
						con.setHeader("Authorization", newAuth);
						con.setHeader("X-Api-Level", "2");
						
						responseCode = con.getResponseCode();
						responseMsg = con.getResponseMessage();
						AccessLogger.getInstance().logServer("Response: " + responseCode + " " + responseMsg, "DEBUG: ");
					}
				}
				
				// An empty 200 reply is reported as 701 and returned as an empty vector.
				if (responseCode == 200) 
				{
					xmlContent = XmlMessageCodec.parseXml(con.getInputStream());
	
					if (xmlContent.isEmpty() == true)
					{
						NetworkEvent ev = new NetworkEvent(112, 701, "XML response is empty.", null);
						getNetConnectionListener().netConnectionEvent(ev);
					}
				}
                else
                {
					NetworkEvent ev = new NetworkEvent(112, responseCode, responseMsg, null);
					getNetConnectionListener().netConnectionEvent(ev);
				}
			}
		}
		catch (SocketTimeoutException ste)
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(112, 701, "HTTPInternalService.getPackageList(): " + ste.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ste.printStackTrace();
		}
		catch (IOException ioe) 
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(112, 701, "HTTPInternalService.getPackageList(): " + ioe.getClass().getName() + " : " + ioe.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ioe.printStackTrace();
		} 
		catch (HttpConnection.ConnectionException ce)
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(112, 701, "HTTPInternalService.getPackageList(): " + ce.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ce.printStackTrace();
		}
		finally 
		{
			if (con != null)
				con.disconnect();
		}

		return xmlContent;
	}
	
	/**
	 * Posts a task body to api/task/ and returns the parsed reply on 200. A 401 triggers one
	 * refresh and one resend; outcomes are reported as event 113.
	 */
	public static Vector<XmlElement> createTask(String urlString, String accessToken, String clientID, byte[] body, Context context) 
	{
		HttpConnection con = null;
		Vector<XmlElement> xmlContent = new Vector<XmlElement>();

		try
		{
			// Send Request
			con = new HttpConnection(context, urlString + "api/task/");
			
			con.setRequestMethod(false);
			String auth = "TmmsAuth access-token=\"" + accessToken + "\",client-id=\"" + clientID + "\"";
			con.setHeader("Authorization", auth);
			con.setHeader("Content-Type", "text/xml;charset=UTF-8");
			con.setHeader("X-Api-Level", "2");

			con.sendData(body);
			
			// Receive Response
			int responseCode = con.getResponseCode();
			String responseMsg = con.getResponseMessage();
			AccessLogger.getInstance().logServer("Response: " + responseCode + " " + responseMsg, "DEBUG: ");

			// If the refresh fails, the 401 is reported as a failure below.
			if (responseCode == 401)
			{
				AccessLogger.getInstance().logServer("Create Remote Task Result: " + responseCode  + ". Refreshing token and retrying operation...", "DEBUG: ");
				
				if(refreshToken(context) == 200)
				{
					con.disconnect();
					con = new HttpConnection(context, urlString + "api/task/");
					con.setRequestMethod(false);
					// The retry header uses the token stored by refreshToken rather than the
					// accessToken parameter.
					String newAuth = "TmmsAuth access-token=\"" + AppState.deviceId + "\",client-id=\"" + clientID + "\"";
					con.setHeader("Authorization", newAuth);
					con.setHeader("Content-Type", "text/xml;charset=UTF-8");
					con.setHeader("X-Api-Level", "2");
					con.sendData(body);
					
					responseCode = con.getResponseCode();
					responseMsg = con.getResponseMessage();
					AccessLogger.getInstance().logServer("Response: " + responseCode + " " + responseMsg, "DEBUG: ");
				}
			}
			
			// Only a 200 reply is parsed; every other status returns an empty vector.
			if (responseCode == 200) 
			{
				xmlContent = XmlMessageCodec.parseXml(con.getInputStream());

				if (xmlContent.isEmpty() == true)
				{
					NetworkEvent ev = new NetworkEvent(113, 701, "XML response is empty.", null);
					getNetConnectionListener().netConnectionEvent(ev);
				}
			}
			else
			{
				NetworkEvent ev = new NetworkEvent(113, responseCode, responseMsg, null);
				getNetConnectionListener().netConnectionEvent(ev);
			}
		}
		catch (SocketTimeoutException ste)
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(113, 701, "HTTPInternalService.authenticate(): " + ste.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ste.printStackTrace();
		}
		catch (IOException ioe) 
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(113, 701, "HTTPInternalService.registerAgent(): " + ioe.getClass().getName() + " : " + ioe.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ioe.printStackTrace();
		} 
		catch (HttpConnection.ConnectionException ce)
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(113, 701, "HTTPInternalService.registerAgent(): " + ce.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ce.printStackTrace();
		} 
		finally 
		{
			if (con != null) 
				con.disconnect();
		}

		return xmlContent;
	}
	
	/**
	 * GETs api/task/<taskID> and returns the parsed reply. A 401 triggers one refresh and retry;
	 * outcomes are reported as event 114.
	 */
	public static Vector<XmlElement> getTask(String urlString, String accessToken, String clientID, String taskID, Context context) 
	{
		HttpConnection con = null;
		Vector<XmlElement> xmlContent = new Vector<XmlElement>();

		try
		{
			// Send Request
			con = new HttpConnection(context, urlString + "api/task/" + taskID);
			
			// This is a read-only request, so no body and no Content-Type header are set.
			con.setRequestMethod(true);
			String auth = "TmmsAuth access-token=\"" + accessToken + "\",client-id=\"" + clientID + "\"";
			con.setHeader("Authorization", auth);
			con.setHeader("X-Api-Level", "2");
			
			// Receive Response
			int responseCode = con.getResponseCode();
			String responseMsg = con.getResponseMessage();
			AccessLogger.getInstance().logServer("Response: " + responseCode + " " + responseMsg, "DEBUG: ");
			
			// The retry rebuilds the same URL with the token held in AppState.deviceId.
			if (responseCode == 401)
			{
				AccessLogger.getInstance().logServer("Get Task Result: " + responseCode  + ". Refreshing token and retrying operation...", "DEBUG: ");
				
				if(refreshToken(context) == 200)
				{
					con.disconnect();
					con = new HttpConnection(context, urlString + "api/task/" + taskID);
					con.setRequestMethod(true);
					String newAuth = "TmmsAuth access-token=\"" + AppState.deviceId + "\",client-id=\"" + clientID + "\"";
					con.setHeader("Authorization", newAuth);
					con.setHeader("X-Api-Level", "2");

					responseCode = con.getResponseCode();
					responseMsg = con.getResponseMessage();
					AccessLogger.getInstance().logServer("Response: " + responseCode + " " + responseMsg, "DEBUG: ");
				}
			}
			
			// An empty 200 reply is reported as 701 and returned as an empty vector.
			if (responseCode == 200) 
			{
				xmlContent = XmlMessageCodec.parseXml(con.getInputStream());

				if (xmlContent.isEmpty() == true)
				{
					NetworkEvent ev = new NetworkEvent(114, 701, "XML response is empty.", null);
					getNetConnectionListener().netConnectionEvent(ev);
				}
			}
			else
			{
				NetworkEvent ev = new NetworkEvent(114, responseCode, responseMsg, null);
				getNetConnectionListener().netConnectionEvent(ev);
			}
		}
		catch (SocketTimeoutException ste)
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(114, 701, "HTTPInternalService.getTask(): " + ste.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ste.printStackTrace();
		}
		catch (IOException ioe) 
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(114, 701, "HTTPInternalService.getTask(): " + ioe.getClass().getName() + " : " + ioe.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ioe.printStackTrace();
		} 
		catch (HttpConnection.ConnectionException ce)
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(114, 701, "HTTPInternalService.getTask(): " + ce.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ce.printStackTrace();
		} 
		finally 
		{
			if (con != null) 
				con.disconnect();
		}

		return xmlContent;
	}
	
	/**
	 * Starts a background thread that checks each stored device against api/devices/<id> and
	 * returns at once. On 200 the device gets setAttachScreenshot(true); on 404 it gets
	 * setAttachScreenshot(false) and setAnonymous(false). Each device that receives a response is
	 * saved and reported as event 110. There is no 401 retry.
	 */
	public static void syncDeviceRegistrationStatus(final Context context)
	{
		// Every network call and database write below runs on this thread, so listener callbacks
		// arrive off the caller's thread.
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Loads the stored devices and the decrypted server configuration; the key from
				// KeyDatabase is needed before ConnectionDataDatabase can load.
				Vector<BugReport> devices = SessionHelper.getDevices(context);
				KeyDatabase mKeyData = KeyDatabase.getInstance(context);
				Encryption mEncrypt = new Encryption(mKeyData.getKey());
				ServerConfig conf = ConnectionDataDatabase.getInstance(context, mEncrypt).load();
				// The configuration's device id is sent as client-id and its server URL is the
				// base for every request.
				String clientID = conf.getDeviceId();
				String urlString = conf.getServerUrl();
				MfpDeviceHandler mfpHandler = MfpDeviceHandler.getInstance(context);
				
				// An empty device list makes no requests and raises a single 701 event.
				if(!devices.isEmpty())
				{
					// One variable serves all iterations; each iteration's finally closes the
					// connection it opened.
					HttpConnection con = null;
					int responseCode = 0;
					String responseMsg = null;
					
					// A failure for one device is reported and the loop moves on to the next
					// device.
					for (BugReport devInfo : devices)
					{
						// The id in the URL is derived from each BugReport by XmlMessageCodec.
						String deviceID = XmlMessageCodec.getDeviceId(devInfo);
						
						try
						{
							con = new HttpConnection(context, urlString + "api/devices/" + deviceID);
							con.setRequestMethod(true);
							// The token is read from AppState.deviceId, so an earlier
							// authentication or refresh must have stored it.
							String auth = "TmmsAuth access-token=\"" + AppState.deviceId + "\",client-id=\"" + clientID + "\"";
							con.setHeader("Authorization", auth);
							con.setHeader("X-Api-Level", "2");

							responseCode = con.getResponseCode();
							responseMsg = con.getResponseMessage();
							AccessLogger.getInstance().logServer("Response: " + responseCode + " " + responseMsg, "DEBUG: ");
							
							// Status codes other than 200 and 404 leave both flags as they were.
							if (responseCode == 200)
							{
								devInfo.setAttachScreenshot(true);
							}
							else if (responseCode == 404)
							{
								devInfo.setAttachScreenshot(false);
								devInfo.setAnonymous(false);
							}
							
							// The record is saved whenever a response arrives, even when its flags
							// were not changed.
							mfpHandler.saveDevice(devInfo);
							
							// One event is raised per device, carrying that device's HTTP status.
							NetworkEvent ev = new NetworkEvent(110, responseCode, responseMsg, null);
							getNetConnectionListener().netConnectionEvent(ev);
						}
						catch (IOException ioe)
						{
							// A SocketTimeoutException is an IOException, so timeouts are also
							// reported here as 701.
							NetworkEvent ev = new NetworkEvent(110, 701, "HTTPInternalService.syncDeviceRegistrationStatus(): " + ioe.getClass().getName() + " : " + ioe.getMessage(), null);
							getNetConnectionListener().netConnectionEvent(ev);
							ioe.printStackTrace();
						}
						catch (HttpConnection.ConnectionException ce)
						{
							NetworkEvent ev = new NetworkEvent(110, 701, "HTTPInternalService.syncDeviceRegistrationStatus(): " + ce.getClass().getName() + " : " + ce.getMessage(), null);
							getNetConnectionListener().netConnectionEvent(ev);
							ce.printStackTrace();
						}
						finally 
						{
							// If the constructor throws on a later iteration, con still refers to
							// the previous connection, which is closed again here.
							if (con != null) 
								con.disconnect();
						}
					}
				}
				else
				{
					// Inside the anonymous Runnable, getClass().getName() gives that Runnable's
					// class name, not HttpInternalService.
					NetworkEvent ev = new NetworkEvent(110, 701, "HTTPInternalService.syncDeviceRegistrationStatus(): " + getClass().getName(), null);
					getNetConnectionListener().netConnectionEvent(ev);
				}
			}
		});
		// The thread is not kept or joined; callers learn results only from the listener and the
		// saved device records.
		t.start();
	}
	
	/**
	 * Replaces the single listener for all later events, including those raised by running
	 * background threads.
	 */
	public static void setNetConnectionListener(NetworkEventListener l) 
	{
		netConnectionListener = l;
	}

	/**
	 * Returns null until a listener has been set, and every reporting path calls it without a
	 * check.
	 */
	public static NetworkEventListener getNetConnectionListener() 
	{
		return netConnectionListener;
	}

	/**
	 * Posts a completed-task body to api/completed_task/, retrying once after a 401 refresh. Its
	 * parameter order (context, clientID, urlString, accessToken) differs from the other methods.
	 * It raises no events: any non-200 status or any Throwable simply yields an empty vector.
	 */
	public static Vector<XmlElement> sendTask(Context context, String clientID, String urlString, String accessToken, byte[] body)
	{
		HttpConnection con = null;
		Vector<XmlElement> xmlContent = new Vector<XmlElement>();

		try
		{
			// Send Request
			con = new HttpConnection(context, urlString + "api/completed_task/");
			
			con.setRequestMethod(false);
			String auth = "TmmsAuth access-token=\"" + accessToken + "\",client-id=\"" + clientID + "\"";
			con.setHeader("Authorization", auth);
			con.setHeader("Content-Type", "text/xml;charset=UTF-8");
			con.setHeader("X-Api-Level", "2");

			con.sendData(body);

			// Receive Response
			int responseCode = con.getResponseCode();
			String responseMsg = con.getResponseMessage();
			AccessLogger.getInstance().logServer("Response: " + responseCode + " " + responseMsg, "DEBUG: ");
			
			// If the refresh fails, the 401 is logged below and an empty vector is returned.
			if (responseCode == 401)
			{
				AccessLogger.getInstance().logServer("Send Task Result: " + responseCode  + ". Refreshing token and retrying operation...", "DEBUG: ");
				
				if(refreshToken(context) == 200)
				{
					con.disconnect();
					con = new HttpConnection(context, urlString + "api/completed_task/");
					con.setRequestMethod(false);
					String newAuth = "TmmsAuth access-token=\"" + AppState.deviceId + "\",client-id=\"" + clientID + "\"";
					con.setHeader("Authorization", newAuth);
					con.setHeader("Content-Type", "text/xml;charset=UTF-8");
					con.setHeader("X-Api-Level", "2");

					con.sendData(body);

					responseCode = con.getResponseCode();
					responseMsg = con.getResponseMessage();
					AccessLogger.getInstance().logServer("Response: " + responseCode + " " + responseMsg, "DEBUG: ");
				}
			}
			
			// The final status after any retry is logged, and it is the only record of a failure,
			// since no event is raised.
			AccessLogger.getInstance().logServer("Send Task Result: " + responseCode, "DEBUG: ");
			
			// Only a 200 reply is parsed; every other status returns the empty initial vector.
			if (responseCode == 200) 
			{
				xmlContent = XmlMessageCodec.parseXml(con.getInputStream());
			}
		}
		catch (Throwable e)
		{
			// Catching Throwable also swallows runtime errors from parsing or a null connection,
			// and the caller sees only an empty vector.
			xmlContent.removeAllElements();
		}
		finally 
		{
			if (con != null) 
				con.disconnect();
		}

		return xmlContent;
	}

	/**
	 * Runs requestAccessToken on a new single-thread executor and waits for it to finish, so the
	 * calling thread blocks for the whole login round trip. It returns 200 when a token was stored
	 * in AppState.deviceId, the HTTP status when the server refused, or 701 for any other failure.
	 */
	public static int refreshToken(Context context)
	{
		AccessLogger.getInstance().logServer("Refreshing token...", "INFO: ");
		
		// call only forwards to requestAccessToken through callRequestToken; the context parameter
		// is captured by the anonymous class.
		Callable<Integer> callable = new Callable<Integer>()
		{

			@Override
			public Integer call() throws Exception
			{
				return callRequestToken();
			}
			
			public Integer callRequestToken() throws Exception
			{
				return requestAccessToken(context);
			}
			
		};
		
		FutureTask<Integer> futureTask = new FutureTask<Integer>(callable);	
		// Each call creates its own executor; it is shut down once the task has finished.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(futureTask);
		
		// Once the task is done, get() returns its stored result or throws its stored exception.
		// If it throws, the failure is reported as 701, so the caller does not retry.
		while(true)
		{
			// The outer loop runs its body once, because both the try and the catch return.
			try 
			{
				 // Polls isDone until the task finishes, so the get() below returns without
				 // waiting.
				 while(!futureTask.isDone())
				 {
					futureTask.isDone();
				 }
				 
				 // Shutting down after completion lets the executor's worker thread end.
				 executor.shutdown();
				
				 return futureTask.get();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// An exception thrown by get() becomes 701, which is not 200, so callers skip
				// their retry.
				return 701;
			}
		}
	}
	
	/**
	 * Re-authenticates with the stored connection data: it builds a login body, posts it to
	 * api/auth/token and, on a non-empty 200 reply, stores the first access-token element's text
	 * in AppState.deviceId and returns 200. A missing configuration, an exception or an empty 200
	 * reply returns 701, and any other status is returned as is.
	 */
	private static int requestAccessToken(Context context)
	{
		KeyDatabase mKeyDB = KeyDatabase.getInstance(context);
		Encryption mEncrypt = new Encryption(mKeyDB.getKey());
		ConnectionDataDatabase mConnectionDB = ConnectionDataDatabase.getInstance(context, mEncrypt);
		ServerConfig connData = mConnectionDB.load();
		// Stays 701 unless the server answers with a status other than 200.
		int resultType = 701;
		
		// Without stored connection data no request is made and 701 is returned.
		if (connData != null)
		{
			String responseMsg = "";
			HttpConnection con = null;
			// The body comes from XmlMessageCodec.buildAuthRequest with arguments 2, null and the
			// stored configuration.
			byte[] body = XmlMessageCodec.buildAuthRequest(2, null, connData);
			Vector<XmlElement> xmlContent = new Vector<XmlElement>();
			
			try
			{
				con = new HttpConnection(context, connData.getServerUrl() + "api/auth/token");
				con.setRequestMethod(false);
				con.setHeader("Content-Type", "text/xml;charset=UTF-8");
				con.setHeader("X-Api-Level", "2");
				con.sendData(body);
	
	            // Receive Response
	            int responseCode = con.getResponseCode();
	            String responseMsg2 = con.getResponseMessage();
	            AccessLogger.getInstance().logServer("Response: " + responseCode + " " + responseMsg2, "DEBUG: ");
	
	            if(responseCode == 200) 
	            {
	            	xmlContent = XmlMessageCodec.parseXml(con.getInputStream());
	            }
	            else
	            {
	            	// A non-200 status becomes the return value, for example 401 or 500.
	            	resultType = responseCode;
	            	
	            	if (responseCode == 401)
					{
	            		xmlContent.removeAllElements();
					}
	            }
			}
			catch (SocketTimeoutException ste)
			{
				xmlContent.removeAllElements();
				ste.printStackTrace();
			}
			catch (IOException ioE)
			{
				xmlContent.removeAllElements();
				ioE.printStackTrace();
			}
			catch (HttpConnection.ConnectionException ce)
			{
				xmlContent.removeAllElements();
				ce.printStackTrace();
			}
			finally 
			{
				if (con != null)
					con.disconnect();
			}
			
			// The vector can only be non-empty after a 200 reply that parsed, so this is the
			// success path.
			if (!xmlContent.isEmpty())
			{
				for (int i = 0; i < xmlContent.size(); i++)
				{
					XmlElement xml = xmlContent.elementAt(i);
					String elementName = xml.getName();
					
					// Only the first access-token element is used, and the loop stops as soon as
					// it is found.
					if (elementName.equals("access-token"))
					{
						responseMsg = xml.getText();
						break;
					}
				}
				
				// If no access-token element exists, the initial empty responseMsg is stored and
				// 200 is still returned.
				AppState.deviceId = responseMsg;
				return 200;
			}
		}
		
		return resultType;
	}	
	
	/**
	 * GETs api/agents/<clientID>, with clientID serving both as path segment and as client-id. A
	 * 401 triggers one refresh and retry; outcomes are reported as event 117.
	 */
	public static Vector<XmlElement> getAgent(String urlString, String accessToken, String clientID, Context context) 
	{
		HttpConnection con = null;
		Vector<XmlElement> xmlContent = new Vector<XmlElement>();

		try
		{
			// Send Request
			con = new HttpConnection(context, urlString + "api/agents/" + clientID);
			// This is a read-only request, so no body is sent before the response code is read.
			con.setRequestMethod(true);
			String auth = "TmmsAuth access-token=\"" + accessToken + "\",client-id=\"" + clientID + "\"";
			con.setHeader("Authorization", auth);
			con.setHeader("X-Api-Level", "2");

			//receive response
            int responseCode = con.getResponseCode();
            
            // If the refresh fails, the original 401 is reported below with that reply's reason
            // phrase.
            if (responseCode == 401)
			{
            	AccessLogger.getInstance().logServer("Get Agent Result: " + responseCode  + ". Refreshing token and retrying operation...", "DEBUG: ");
            	
            	if(refreshToken(context) == 200)
				{
            		con.disconnect();
            		con = new HttpConnection(context, urlString + "api/agents/" + clientID);
            		con.setRequestMethod(true);
            		// The auth variable is reused with the token that refreshToken stored.
            		auth = "TmmsAuth access-token=\"" + AppState.deviceId + "\",client-id=\"" + clientID + "\"";
            		con.setHeader("Authorization", auth);
            		con.setHeader("X-Api-Level", "2");
            		
            		responseCode = con.getResponseCode();
        		}
			}

            if (responseCode == 200) 
			{
				xmlContent = XmlMessageCodec.parseXml(con.getInputStream());

				if (xmlContent.isEmpty() == true)
				{
					NetworkEvent ev = new NetworkEvent(117, 701, "XML response is empty.", null);
					getNetConnectionListener().netConnectionEvent(ev);
				}
			} 
            else
            {
				// The reason phrase is read from the current connection, so after a retry it
				// belongs to the second reply.
				NetworkEvent ev = new NetworkEvent(117, responseCode, con.getResponseMessage(), null);
				getNetConnectionListener().netConnectionEvent(ev);
			}
		}
		catch (SocketTimeoutException ste)
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(117, 701, "HTTPInternalService.getAgent(): " + ste.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ste.printStackTrace();
		}
		catch (IOException ioe) 
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(117, 701, "HTTPInternalService.getAgent(): " + ioe.getClass().getName() + " : " + ioe.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ioe.printStackTrace();
		} 
		catch (HttpConnection.ConnectionException ce)
		{
			xmlContent.removeAllElements();
			NetworkEvent ev = new NetworkEvent(117, 701, "HTTPInternalService.getAgent(): " + ce.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ce.printStackTrace();
		}
		finally 
		{
			if (con != null)
				con.disconnect();
		}

		return xmlContent;
	}

	/**
	 * Posts consumable data for one device to api/devices/<id>/consumable?data=stored, retrying
	 * once after a 401 refresh. It reports event 118 with the BugReport as payload and returns the
	 * final HTTP code, or 701 if an exception occurred.
	 */
	public static int postConsumables(Context context, String urlString, String accessToken, String clientID, BugReport deviceInfo, byte[] body) 
	{
		HttpConnection con = null;
		// This default text is logged for any non-200 status; success and exceptions replace it.
		String responseMsg = "Consumables submission was rejected by server.";
		// Stays 701 if an exception is thrown before the first response code is read.
		int responseCode = 701;
		// The device id in the URL is derived from the BugReport by XmlMessageCodec.
		String deviceID = XmlMessageCodec.getDeviceId(deviceInfo);
		String params = "?data=stored";
		String url = urlString + "api/devices/" + deviceID + "/consumable" + params;

		try
		{
			con = new HttpConnection(context, url);
			con.setRequestMethod(false);
			String auth = "TmmsAuth access-token=\"" + accessToken + "\",client-id=\"" + clientID + "\"";
			con.setHeader("Authorization", auth);
			con.setHeader("Content-Type", "text/xml;charset=UTF-8");
			con.setHeader("X-Api-Level", "2");
			con.sendData(body);
			
			// Receive Response
            responseCode = con.getResponseCode();
            
			// The same URL and body are resent once with the token held in AppState.deviceId.
			if (responseCode == 401)
			{
				AccessLogger.getInstance().logServer("Post Device Consumable: " + responseCode  + ". Refreshing token and retrying operation...", "DEBUG: ");
				
				if(refreshToken(context) == 200)
				{
					con.disconnect();
					con = new HttpConnection(context, url);
					con.setRequestMethod(false);
					auth = "TmmsAuth access-token=\"" + AppState.deviceId + "\",client-id=\"" + clientID + "\"";
					con.setHeader("Authorization", auth);
					con.setHeader("Content-Type", "text/xml;charset=UTF-8");
					con.setHeader("X-Api-Level", "2");
					con.sendData(body);
					
					// Receive Response
					responseCode = con.getResponseCode();
				}
			}
            
            // The success event carries the fixed text "success", not the server's reason phrase.
            if (responseCode == 200) 
            {
    			responseMsg = "Successfully sent consumables to server.";
            	NetworkEvent ev = new NetworkEvent(118, 200, "success", deviceInfo);
            	getNetConnectionListener().netConnectionEvent(ev);
            }
            else
            {
            	// A failed refresh leaves responseCode at 401, which is reported with the reason
            	// phrase of the reply that is current.
            	NetworkEvent ev = new NetworkEvent(118, responseCode, con.getResponseMessage(), deviceInfo);
				getNetConnectionListener().netConnectionEvent(ev);
			}
		}
		catch (SocketTimeoutException ste)
		{
			// The exception message replaces the log text; the code stays at its last value, 701
			// if no response was read.
			responseMsg = ste.getMessage();
			NetworkEvent ev = new NetworkEvent(118, 701, "HTTPInternalService.postConsumables(): " + ste.getMessage(), deviceInfo);
			getNetConnectionListener().netConnectionEvent(ev);
			ste.printStackTrace();
		}
		catch (IOException ioe) 
		{
			responseMsg = ioe.getMessage();
			NetworkEvent ev = new NetworkEvent(118, 701, "HTTPInternalService.postConsumables(): " + ioe.getClass().getName() + " : " + ioe.getMessage(), deviceInfo);
			getNetConnectionListener().netConnectionEvent(ev);
			ioe.printStackTrace();
		} 
		catch (HttpConnection.ConnectionException ce)
		{
			responseMsg = ce.getMessage();
			NetworkEvent ev = new NetworkEvent(118, 701, "HTTPInternalService.postConsumables(): " + ce.getMessage(), deviceInfo);
			getNetConnectionListener().netConnectionEvent(ev);
			ce.printStackTrace();
		} 
		finally 
		{
			if (con != null)
				con.disconnect();
		}

		// Logged once at INFO after the connection is closed, whichever path was taken.
		AccessLogger.getInstance().logServer(responseMsg, "INFO: ");
		
		// Callers receive the HTTP status directly, in addition to the 118 event.
		return responseCode;
	}
	
	/**
	 * Same flow as postConsumables but posts to the /counters path and reports event 119; it
	 * returns the final HTTP code or 701.
	 */
	public static int postCounters(Context context, String urlString, String accessToken, String clientID, BugReport deviceInfo, byte[] body) 
	{
		HttpConnection con = null;
		String responseMsg = "Counters submission was rejected by server";
		int responseCode = 701;
		String deviceID = XmlMessageCodec.getDeviceId(deviceInfo);
		String params = "?data=stored";
		// For example, device id D gives <base>api/devices/D/counters?data=stored.
		String url = urlString + "api/devices/" + deviceID + "/counters" + params;

		try
		{
			con = new HttpConnection(context, url);
			con.setRequestMethod(false);
			String auth = "TmmsAuth access-token=\"" + accessToken + "\",client-id=\"" + clientID + "\"";
			con.setHeader("Authorization", auth);
			con.setHeader("Content-Type", "text/xml;charset=UTF-8");
			con.setHeader("X-Api-Level", "2");
			con.sendData(body);
			
			// Receive Response
            responseCode = con.getResponseCode();
            
            if (responseCode == 401)
            {
            	AccessLogger.getInstance().logServer("Post Device Counter: " + responseCode  + ". Refreshing token and retrying operation...", "DEBUG: ");
            	
            	if(refreshToken(context) == 200)
            	{
            		con.disconnect();
            		con = new HttpConnection(context, url);
            		con.setRequestMethod(false);
            		auth = "TmmsAuth access-token=\"" + AppState.deviceId + "\",client-id=\"" + clientID + "\"";
            		con.setHeader("Authorization", auth);
            		con.setHeader("Content-Type", "text/xml;charset=UTF-8");
            		con.setHeader("X-Api-Level", "2");
            		con.sendData(body);
            		
            		// Receive Response
            		responseCode = con.getResponseCode();
            	}
            }
            
            // The success event carries the fixed text "success" together with the BugReport.
            if (responseCode == 200) 
            {
    			responseMsg = "Successfully sent counters to server.";
            	NetworkEvent ev = new NetworkEvent(119, 200, "success", deviceInfo);
            	getNetConnectionListener().netConnectionEvent(ev);
            }
            else
            {
            	NetworkEvent ev = new NetworkEvent(119, responseCode, con.getResponseMessage(), deviceInfo);
				getNetConnectionListener().netConnectionEvent(ev);
			}
		}
		catch (SocketTimeoutException ste)
		{
			responseMsg = ste.getMessage();
			NetworkEvent ev = new NetworkEvent(119, 701, "HTTPInternalService.postCounters(): " + ste.getMessage(), deviceInfo);
			getNetConnectionListener().netConnectionEvent(ev);
			ste.printStackTrace();
		}
		catch (IOException ioe) 
		{
			responseMsg = ioe.getMessage();
			NetworkEvent ev = new NetworkEvent(119, 701, "HTTPInternalService.postCounters(): " + ioe.getClass().getName() + " : " + ioe.getMessage(), deviceInfo);
			getNetConnectionListener().netConnectionEvent(ev);
			ioe.printStackTrace();
		} 
		catch (HttpConnection.ConnectionException ce)
		{
			responseMsg = ce.getMessage();
			NetworkEvent ev = new NetworkEvent(119, 701, "HTTPInternalService.postCounters(): " + ce.getMessage(), deviceInfo);
			getNetConnectionListener().netConnectionEvent(ev);
			ce.printStackTrace();
		} 
		finally 
		{
			if (con != null)
				con.disconnect();
		}

		AccessLogger.getInstance().logServer(responseMsg, "INFO: ");
		
		// Returns 701 if the first response code was never read.
		return responseCode;
	}
	
	/**
	 * GETs api/server-info and returns the parsed reply, retrying once after a 401 refresh.
	 * Non-200 statuses are reported as event 120 with a localized text from getStatusMessage. A
	 * summary message is logged at INFO after the connection is closed.
	 */
	public static Vector<XmlElement> getServerInfo(String serverUrl, String clientID, String deviceID, Context context)
	{
		HttpConnection con = null;
		String responseMsg = "";
		Vector<XmlElement> xmlContent = new Vector<XmlElement>();
		int responseCode = 701;
		
		try
		{
			con = new HttpConnection(context, serverUrl + "api/server-info");
			con.setRequestMethod(true);
			// The clientID parameter is sent as the access-token and the deviceID parameter as the
			// client-id.
			String auth = "TmmsAuth access-token=\"" + clientID + "\",client-id=\"" + deviceID + "\"";
			con.setHeader("Authorization", auth);
			con.setHeader("X-Api-Level", "2");
			responseCode = con.getResponseCode();
			
			if (responseCode == 401)
			{
				AccessLogger.getInstance().logServer("Get Server Info Result: " + responseCode  + ". Refreshing token and retrying operation...", "DEBUG: ");
				
				if (refreshToken(context) == 200)
				{
					con.disconnect();
					con = new HttpConnection(context, serverUrl + "api/server-info");
	        		con.setRequestMethod(true);
	        		// On retry only the access-token changes, to the refreshed AppState.deviceId;
	        		// deviceID stays the client-id.
	        		auth = "TmmsAuth access-token=\"" + AppState.deviceId + "\",client-id=\"" + deviceID + "\"";
	        		con.setHeader("Authorization", auth);
	        		con.setHeader("X-Api-Level", "2");
					
					responseCode = con.getResponseCode();
				}
			}
			
            // An empty 200 reply is reported as 701 and logged as "XML response is empty.".
            if (responseCode == 200) 
            {
    			xmlContent = XmlMessageCodec.parseXml(con.getInputStream());
    			
    			if (xmlContent.isEmpty() == true)
    			{
    				responseMsg = "XML response is empty.";
    				NetworkEvent ev = new NetworkEvent(120, 701, responseMsg, null);
    				getNetConnectionListener().netConnectionEvent(ev);
    			}
    			else
    				responseMsg = "success";
            }
            else
            {
            	// Unlike the other methods, the event carries a localized resource string instead
            	// of the server's reason phrase.
            	responseMsg = getStatusMessage(context, responseCode);
            	NetworkEvent ev = new NetworkEvent(120, responseCode, responseMsg, null);
            	getNetConnectionListener().netConnectionEvent(ev);
            }
		}
		catch (SocketTimeoutException ste)
		{
			xmlContent.removeAllElements();
			responseMsg = ste.getMessage();
			NetworkEvent ev = new NetworkEvent(120, 701, "HTTPInternalService.getServerInfo(): " + ste.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ste.printStackTrace();
		}
		catch (IOException ioe) 
		{
			xmlContent.removeAllElements();
			responseMsg = ioe.getMessage();
			NetworkEvent ev = new NetworkEvent(120, 701, "HTTPInternalService.getServerInfo(): " + ioe.getClass().getName() + " : " + ioe.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ioe.printStackTrace();
		} 
		catch (HttpConnection.ConnectionException ce)
		{
			xmlContent.removeAllElements();
			responseMsg = ce.getMessage();
			NetworkEvent ev = new NetworkEvent(120, 701, "HTTPInternalService.getServerInfo(): " + ce.getMessage(), null);
			getNetConnectionListener().netConnectionEvent(ev);
			ce.printStackTrace();
		} 
		finally 
		{
			if (con != null)
				con.disconnect();
		}

		// Logged on every path, including after exceptions, where it holds the exception message.
		AccessLogger.getInstance().logServer("Server Info Response Message: " + responseMsg, "INFO: ");
		return xmlContent;
	}
	
	/**
	 * Maps 400, 401, 403, 404 and 500 to their resource strings; every other code, such as 502 or
	 * 200, falls back to the HTTP_STATUS_CODE_701 string.
	 */
	private static String getStatusMessage(Context context, int statusCode)
	{
		String statusMsg = null;
		
		if (statusCode == 400)
			statusMsg = context.getString(R.string.HTTP_STATUS_CODE_400);
		else if (statusCode == 401)
			statusMsg = context.getString(R.string.HTTP_STATUS_CODE_401);
		else if (statusCode == 403)
			statusMsg = context.getString(R.string.HTTP_STATUS_CODE_403);
		else if (statusCode == 404)
			statusMsg = context.getString(R.string.HTTP_STATUS_CODE_404);
		else if (statusCode == 500)
			statusMsg = context.getString(R.string.HTTP_STATUS_CODE_500);
		else
			statusMsg = context.getString(R.string.HTTP_STATUS_CODE_701);
		
		// The result is never null, because each branch assigns a resource string.
		return statusMsg;
	}
	
	/**
	 * Maps a file format code to the upload Content-Type: 411 is HTML, 412 is zip, 413 is JPEG, and
	 * anything else is UTF-8 plain text.
	 */
	private static String contentType(int mode)
	{
		String type = "";
		
		// The default branch covers every value other than 411, 412 and 413, so the empty initial
		// value is never returned.
		switch (mode)
		{
			case 411:
				type = "text/html;charset=UTF-8";
				break;
					
			case 412:
				type = "application/zip";
				break;

			case 413:
				type = "image/jpeg";
				break;
				
			default:
				type = "text/plain;charset=UTF-8";
				break;
		}
		
		return type;
	}
}
