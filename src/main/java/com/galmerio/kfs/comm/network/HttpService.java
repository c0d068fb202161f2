/*
 * Wraps each client-to-server exchange in a fire-and-forget worker: most public calls start a new
 * Thread, which typically loads the stored connection settings with a key from KeyDatabase, builds
 * an XML body with XmlMessageCodec, calls the matching HttpInternalService request and scans the
 * returned flat Vector of XmlElement for result or data tags. Outcomes go through notifyEvent to
 * the listener held by HttpInternalService as a NetworkEvent. Its first number names the request
 * and its second is an HTTP-style status, with 701 used for local failures such as a null argument
 * or missing connection data. The calls depend on each other through shared stores: the access
 * token reported by the authentication calls is the token the other calls take, getDeviceUploadUrl
 * fills the submission logs that uploadReport reads, and createTask stores the server task id that
 * getTask later sends. ResultSender does the same job for task results as an AsyncTask that also
 * redraws one list row.
 */
package com.galmerio.kfs.comm.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.crypto.Encryption;
import com.galmerio.kfs.database.AgentDatabase;
import com.galmerio.kfs.database.ConnectionDataDatabase;
import com.galmerio.kfs.database.KeyDatabase;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.database.ReportHandler;
import com.galmerio.kfs.database.SubmissionLogHandler;
import com.galmerio.kfs.database.TaskStore;
import com.galmerio.kfs.database.UserStore;
import com.galmerio.kfs.model.AppVersion;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.ClientInfo;
import com.galmerio.kfs.model.DeviceInfo;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.model.FirmwareJob;
import com.galmerio.kfs.model.ResponseStatus;
import com.galmerio.kfs.model.SeparatedPair;
import com.galmerio.kfs.model.ServerConfig;
import com.galmerio.kfs.ui.components.MultiSelectListView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.accounting.XmlElement;
import com.galmerio.kfs.accounting.XmlMessageCodec;

import org.xml.sax.Attributes;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

/**
 * The HTTPService class provides static method calls facilitating http transactions with the server in an asynchronous fashion. A new thread
 * is started when such a method is invoked. The resulting status code is delivered as a NetworkEvent to the
 * NetConnectionListener obtained from the HttpInternalService.
 */
public class HttpService
{


    /**
     * This method authenticates the Server Configuration using the user's credentials.
     * When successful, the access-token is obtained from the xml response and reported in the event,
     * the refresh token is stored with the server configuration and the user is saved.
     * 
     * @param sconfig - the ServerConfig object, needed to send the request.
     * @param cred - the credentials, a source used to authenticate the user
     * @param method - the request method.
     */
    public static void authenticatePassword(final ServerConfig sconfig, final SeparatedPair cred, final Context context, final int method)
    {

        // The exchange runs on this unnamed thread, so the method returns before any network I/O;
        // the caller learns the outcome only from an event of type 101, delivered on this worker
        // thread.
        Thread t = new Thread()
        {
            
            @Override
            public void run()
            {
                // Defaults used when the reply lacks a tag: an empty token, status 200 and an
                // empty expiry string, which later skips the start-time update.
                String          returnToken = "";
                Vector<XmlElement> data = null;
                String          refToken = "";
                int httpCode = 200;
                String expiresServerUTC = new String();
                
                byte[]    authData = null;
                
                // A null argument is reported as 701, and the second check below keeps the request
                // from being sent; without that check the null config or credentials would be
                // dereferenced.
                if ( sconfig == null || cred == null )
                {
                    notifyEvent(101,
                            701,
                            "HTTPService.authPassword: Null argument.",
                            null);
                }
                
                if (sconfig != null && cred != null)
                {
                    AccessLogger.getInstance().logServer("Authenticating user "+cred.getPair(),"INFO: ");
                    
                    // The request body combines the method value, the credential pair and the
                    // config, and the reply comes back as a flat list of elements.
                    authData = XmlMessageCodec.buildAuthRequest(method,cred,sconfig);
                    data = HttpInternalService.authenticate(context,sconfig.getServerUrl(),authData);
                    
                    // An empty reply ends the thread without any event and without saving the
                    // config or the user, so a listener waiting on type 101 gets no callback.
                    if (!data.isEmpty())
                    {
                        // Loop through each XML and look for the tokens and info tags
                        for (int i=0;i<data.size();i++)
                        {
                            // Every element is checked against every tag with no break, so when a
                            // tag repeats, the last one in the list wins.
                            XmlElement xml = (XmlElement)data.elementAt(i);
                            String xmlTag = xml.getName();
                            
                            if (xmlTag.equals("access-token"))
                            {
                                returnToken = xml.getText();
                            }
                            if (xmlTag.equals("refresh-token"))
                            {
                                refToken = xml.getText();
                            }
                            if (xmlTag.equals("info-code"))
                            {
                                // A password-expiring info code swaps the status to 708, while the
                                // access token is still delivered in the same event.
                                if(xml.getText().equals("password-expiring"))
                                {
                                    httpCode = 708;
                                }
                            }
                            if(xmlTag.equals("info-detail"))
                            {
                                // info-detail is kept as text and converted after the loop, so its
                                // position relative to info-code does not matter.
                                expiresServerUTC = xml.getText();
                            }
                        }
                        
                        // Save the refresh token with the server configuration.
                        
                        sconfig.setServerName(refToken);
                        // A fresh Encryption is built from the stored key and handed to both
                        // stores: the config, which now carries the refresh token in its
                        // server-name field, and the user.
                        Encryption encrypt = new Encryption(KeyDatabase.getInstance(context).getKey());
                        ConnectionDataDatabase.getInstance(context, encrypt).save(sconfig);
                        // The detail is read as seconds and stored as milliseconds, e.g. 1200
                        // becomes 1200000; a non-numeric value throws NumberFormatException out of
                        // run(), after the config is saved but before the user is saved or any
                        // event is sent.
                        if (!(expiresServerUTC.isEmpty()))
                        {
                            long timeInUTC = Long.parseLong(expiresServerUTC) * 1000;
                            cred.setStartTime(String.valueOf(timeInUTC));
                        }
                        // The user is saved only after the optional start time is set, so the
                        // stored record carries it.
                        UserStore.getInstance(context, encrypt).saveUser(cred);
                        // reports the access-token.
                        notifyEvent(101,
                                httpCode,
                                returnToken,
                                null);
                    }
                }
            }
        };
        
        // The Thread object is not kept, so the caller cannot cancel or join the request.
        t.start();
        
        return;
    }


    /**
     * This method authenticates the Server Configuration without credentials and reports the
     * access-token found in the response. 701 is reported if the argument is null.
     */
    public static void authenticateToken(final ServerConfig sconfig, final Context context, final int method)
    {
        // Same pattern as authenticatePassword, but the request carries no credential pair and
        // only the access token is read back; results come as type 101.
        Thread t = new Thread()
        {
            
            @Override
            public void run()
            {
                String returnToken = "";
                Vector<XmlElement> data = null;

                byte[]                           refData = null;

                if ( sconfig == null )
                {
                    notifyEvent(101,
                            701,
                            "HTTPService.authRefresh: Null argument.",
                            null);
                }
                else
                {
                    AccessLogger.getInstance().logServer("Authenticating token.","INFO: ");
                    
                    // Null fills the credential slot, so the request is built only from the method
                    // value and the config, where authenticatePassword stored the refresh token in
                    // the server-name field.
                    refData = XmlMessageCodec.buildAuthRequest(method,null,sconfig);
                    data = HttpInternalService.authenticate(context,sconfig.getServerUrl(), refData);
                        // nothing is reported when no data was received
                        if (!data.isEmpty())
                        {
                        // loop through each XML and look for the access token
                        for (int i=0;i<data.size();i++)
                            {
                            XmlElement xml = (XmlElement)data.elementAt(i);
                            String xmlTag = xml.getName();
                            
                            // Only the first access-token element is used; the break skips the
                            // rest.
                            if (xmlTag.equals("access-token"))
                                {
                                returnToken = xml.getText();
                                break;
                                }
                            }
                        // Once any reply arrives, the status is always 200, even when no
                        // access-token tag was present; in that case the event carries an empty
                        // string.
                        notifyEvent(101,
                                200,
                                returnToken,
                                null);
                        }
                }
            }
        };

        t.start();

        return;
    }

    /**
     * This method registers an agent by sending the XML record of the agent. When the server
     * answers with the code 'success', the agent is set active and saved to the local database.
     * 701 is reported if the passed agent or the connection data is null.
     */

    public static void registerAgent(final String accessToken, final DeviceInfo agent, final Context context)
    {

        // Runs the registration on its own thread and reports type 103.
        Thread t = new Thread()
        {
            
            @Override
            public void run()
            {
                String                           responseResult = "";
                Vector<XmlElement>               data = null;
                int                              httpCode = 200;
                
                byte[]                           arrayAgent = null;
                
                
                if ( agent == null )
                {
                    notifyEvent(
                            103,
                            701,
                            "HTTPService.registerAgent: Null argument.",
                            null);
                }
                else
                {
                    AccessLogger.getInstance().logServer("Registering agent "+agent.getDeviceId(),"INFO: ");
                   
                    // Unlike the authentication calls, this call reads the connection settings
                    // from the encrypted store rather than taking them as an argument; a missing
                    // config yields 701 from the else branch below.
                    Encryption encrypt = new Encryption(KeyDatabase.getInstance(context).getKey());
                    
                    ServerConfig sc = ConnectionDataDatabase.getInstance(context,encrypt).load();
                    
                    if (sc != null)
                    {
                        // The body is the agent's XML record, while the agent's own device id and
                        // the access token address the request.
                        arrayAgent = XmlMessageCodec.buildAgentRegistrationRequest(context,agent); 
                        data = HttpInternalService.registerAgent(context,sc.getServerUrl(),accessToken,agent.getDeviceId(),arrayAgent);
                        
                        // An empty reply skips the event entirely, so type 103 then produces no
                        // callback.
                        if (!data.isEmpty())
                        {
                            // Look for and return the result from the result tag
                            for (int i=0;i<data.size();i++)
                            {
                                XmlElement xml = (XmlElement)data.elementAt(i);
                                // Tag names are lower-cased before comparison, so Result and
                                // result both match.
                                String xmlTag = xml.getName().toLowerCase();
                                Attributes xmlAtt = xml.getAttributes();
                                
                                if (xmlTag.equals("result"))
                                {
                                    // The lower-cased element text becomes the event message,
                                    // unless a missing code replaces it.
                                    responseResult = xml.getText().toLowerCase();
                                    
                                    String result = xmlAtt.getValue("code");
                                    
                                    // The code attribute decides the status: success maps to 200,
                                    // bad-request to 400, not-found to 404 and internal-error to
                                    // 500; any other code drops to the break after this block,
                                    // leaving status 200 and the agent unsaved.
                                    if (result != null)
                                    {
                                    		result = result.toLowerCase();
                                        
                                        if (result.equals("success"))
                                        {
                                            // POST was successful, agent added to
                                            // database
                                            agent.setActive(true);
                                            // The agent is marked active before saving, so the
                                            // stored copy reflects the registration; this is the
                                            // only path here that writes to AgentDatabase.
                                            AgentDatabase.getInstance(context).save(agent);
                                            httpCode = 200;
                                            break;
                                        }
                                        if (result.equals("bad-request"))
                                        {
                                            // Invalid agent data
                                            httpCode = 400;
                                            break;
                                        }
                                        if (result.equals("not-found"))
                                        {
                                            httpCode = 404;
                                            break;
                                        }
                                        if (result.equals("internal-error"))
                                        {
                                            // server internal error
                                            httpCode = 500;
                                            break;
                                        }
                                    }
                                    else
                                    {
                                        // No result code was found, return appropriate
                                        // response.
                                        responseResult = "No result code found in server response.";
                                        
                                        // A result element without a code attribute reports 701
                                        // with a fixed message instead of the element text.
                                        httpCode = 701;
                                        break;
                                    }
                                    // Only the first result element is examined; later ones are
                                    // ignored.
                                    break;
                                }
                            }
                        notifyEvent(103,
                                httpCode,
                                responseResult,
                                null);
                        }
                    }
                    else
                    {
                        notifyEvent(
                                103,
                                701,
                                "HTTPService.registerAgent: No connection data found.",
                                null);
                    }
                }
            }
        };

        t.start();
        return;
    }

	/**
	 * This methods sends a control message regarding a device. The command is passed as an
	 * integer status together with an optional description. When the server answers with the code
	 * 'success', the device flags are updated for the status values 2 and 0 and the device is
	 * saved in the database.
	 * @param accessToken 
	 * @param status - the control code desired.
	 */

	public static void manageDevice(final String accessToken,final int status, final BugReport sentDevice,
			final String description , Context context) {

		// Reports type 105; the numeric status goes to the server separately from the XML body.
		Thread t = new Thread() {

			@Override
			public void run() {
				String responseResult = "";
				Vector<XmlElement> data = null;
				int httpCode = 200;
				Integer extraInfoCode = null;

				byte[] request = null;

				if (sentDevice == null) {
					notifyEvent(
							105,
							701,
							"HTTPService.manageDevice: Null argument.",
							null);
					return;
				} else {
					AccessLogger.getInstance().logServer(
									"Managing device "
											+ sentDevice.getUserName(), "INFO: ");

					Encryption encrypt = new Encryption(
							KeyDatabase.getInstance(context).getKey());

					// Connection settings come from the encrypted store; if none are stored, the
					// else branch reports 701.
					ServerConfig sc = ConnectionDataDatabase.getInstance(
							context, encrypt).load();

					if (sc != null) {
						// The body holds the device record and the optional description, and
						// postDevice receives the numeric status together with this client's
						// server-side id from the settings.
						request = XmlMessageCodec.buildDescriptionRequest(sentDevice, description);
						data = HttpInternalService.postDevice(context,sc.getServerUrl(),accessToken,sc.getDeviceId(),status,request);
						
						if (!data.isEmpty())
						{
							// Return the result from the result attribute in
							// result tag
							for (int i = 0; i < data.size(); i++) {
								XmlElement xml = (XmlElement) data
										.elementAt(i);
								String xmlTag = xml.getName().toLowerCase();
								Attributes xmlAtt = xml.getAttributes();

								if (xmlTag.equals("result")) {
									// Here the code attribute is looked up by namespace URI and
									// local name, while the other methods use the qualified-name
									// lookup.
									String result = xmlAtt.getValue("","code");

									if (result != null) {
										// Unlike registerAgent, this method uses the lower-cased
										// code itself as the event message, e.g. not-found, not
										// the element text.
										responseResult = result.toLowerCase();
										
										if (responseResult.equals("success"))
										{
											// On success the device flags are adjusted by status
											// before saving: 2 clears both flags, 0 sets the
											// screenshot flag and clears anonymous, and any other
											// value saves the device as received.
											httpCode = 200;
											
											// save the device in the database
										    if      (status == 2)
										    {
											    sentDevice.setAttachScreenshot (false);
											    sentDevice.setAnonymous        (false);
										    }
										    else if (status == 0)
										    {
											    sentDevice.setAttachScreenshot (true);
                                                sentDevice.setAnonymous        (false);
										    }
											// Saving happens only on success; every other code
											// leaves the stored device untouched.
											MfpDeviceHandler.getInstance(context).saveDevice(sentDevice);
											
											break;
										}
										if (responseResult.equals("ignored"))
										{
											// ignored maps to 700, a value outside the standard
											// HTTP ranges.
											httpCode = 700;
											break;
										}
										if (responseResult.equals("bad-request"))
										{
											httpCode = 400;
											break;
										}
										if (responseResult.equals("not-allowed"))
										{
											httpCode = 405;
											// not-allowed is the only case that adds event
											// content: the Integer 200 travels as the response
											// content alongside 405.
											extraInfoCode = 200;
											break;
										}
										if (responseResult.equals("not-found"))
										{
											httpCode = 404;
											break;
										}
										if (responseResult.equals("internal-error"))
										{
											httpCode = 500;
											break;
										}
									} 
									else 
									{
										// No result, return appropriate
										// response.
										responseResult = "No result code found in server response.";

										httpCode = 701;
										break;
									}
									// An unlisted code such as unknown-code leaves status 200 with
									// the code as the message, and the device is not saved.
									break;
								}
							}
							notifyEvent(
									105,
									httpCode,
									responseResult,
									extraInfoCode);
						}
					} 
					else
					{
						notifyEvent(
								105,
								701,
								"HTTPService.manageDevice: No connection data found.",
								null);
					}
				}
			}
		};

		t.start();

		return;
	}

    /**
     * This method looks up the upload url of the report in the stored log submissions of the
     * device and uploads the file through HttpInternalService.sendFile().
     */

    public static void uploadReport(final String accessToken, final FileRecord fileData, final Context c)
    {


        // Runs the upload on its own thread; failures after the null check are reported as type
        // 107 with the file record as content.
        Thread t = new Thread()
        {
            
            @Override
            public void run()
            {
                String version = "";
                boolean found = false;

                if (fileData == null)
                {
                    notifyEvent(107,
                            701,
                            "HTTPService.uploadReport: Null argument.",
                            null);
                    return;
                }
                else
                {
                    AccessLogger.getInstance().logServer("Uploading report " + fileData.getPath(),"INFO: ");

                    // The file name is the lookup key for submission logs, so it must equal the
                    // serial under which getDeviceUploadUrl stored them, which is the device's
                    // getUserName value.
                    Vector<AppVersion> reports = SubmissionLogHandler.getInstance(c).getLogsBySerial(fileData.getFileName());
                    
                    for( int i = 0 ; i < reports.size() ; i++)
                    {
                        AppVersion report = (AppVersion)reports.elementAt(i);
                        
                        // With logging enabled, the report type must equal the file type exactly;
                        // otherwise a fixed rule picks between report types 409 and 408.
                        if (AppState.logEnabled)
                        {
                            if (report.getMajorVersion() == fileData.getFileType())
                            {
                                // The log's version field holds the upload URL, which is where
                                // saveReport stores it.
                                version = report.getVersion();
                                found = true;
                            
                                break;
                            }
                        }
                        else
                        {
                            // File type 32 needs a log with report type 409, while any other file
                            // type, e.g. 7, needs report type 408; the first matching log in list
                            // order is used.
                            if(fileData.getFileType() == 32)
                            {
                                if (report.getMajorVersion() == 409)
                                {
                                    version = report.getVersion();
                                    found = true;
                                    break;
                                }
                            }
                            else
                            {
                                if (report.getMajorVersion() == 408)
                                {
                                    version = report.getVersion();
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                        
                    //return error if no submission log matches the report type
                    if (found)
                    {
                        // Connection settings are loaded only after a matching log is found, so a
                        // missing log is reported as 405 even when no settings are stored.
                        Encryption encrypt = new Encryption(KeyDatabase.getInstance(c).getKey());
                        
                        ServerConfig sc = ConnectionDataDatabase.getInstance(c,encrypt).load();
                        
                        if (sc != null)
                        {
                            // The upload goes out with this client's server-side id and the
                            // matched URL; this method sends no event of its own on this path.
                            HttpInternalService.sendFile(c, accessToken,sc.getDeviceId(),version,fileData);
                        }
                        else
                        {
                            notifyEvent(107,
                                    701,
                                    "HTTPService.uploadReport: No connection data found.",
                                    fileData);
                        }
                    }
                    else
                    {
                        // When no log has the needed report type, the method reports 405 with a
                        // fixed message.
                        notifyEvent(
                                107,
                                405,
                                "No upload url for this file.",
                                fileData);
                    }
                }
            }
        };

        t.start();
        return;
    }

    /**
     * This methods requests the log submission information for the given device from the server.
     * The stored log submissions of the device are replaced by the received ones, holding the
     * upload url, the report type and the format of each log.
     * 701 is reported if the device or the connection data is null.
     */
    public static void getDeviceUploadUrl (final String accessToken, final BugReport accessDevice, final Context context)
    {

        // Reports type 111 and replaces the device's stored submission logs with the ones the
        // server lists.
        Thread t = new Thread()
        {
            
            @Override
            public void run()
            {
                String deviceID = "";
                String serverURL = "";
                String serverID = "";
                SubmissionLogHandler sender = null;
                Vector<XmlElement> data = null;
                
                if (accessDevice == null)
                {
                    notifyEvent(111,
                            701,
                            "HTTPService.getDeviceUploadUrl: Null argument.",
                            null);
                    return;
                }
                else
                {
                    AccessLogger.getInstance().logServer("Getting upload url for "+accessDevice.getUserName(),"INFO: ");
                    
                    sender = SubmissionLogHandler.getInstance(context);
                    // Two ids are involved: the codec derives the device's id from the record,
                    // while the config supplies this client's id, and both go into the request.
                    deviceID = XmlMessageCodec.getDeviceId(accessDevice);
                    
                    Encryption encrypt = new Encryption(KeyDatabase.getInstance(context).getKey());
                    ServerConfig sc = ConnectionDataDatabase.getInstance(context, encrypt).load();
                    if (sc != null)
                    {
                        serverURL = sc.getServerUrl();
                        serverID = sc.getDeviceId();
                        data = HttpInternalService.getDeviceLogSubmission(context,serverURL,accessToken,serverID,deviceID);
                        
                        if (!data.isEmpty())
                        {
                            // Old logs are deleted only after a non-empty reply, so a failed
                            // request keeps the previous ones; the deletion and the saves below
                            // both use getUserName as the key, the same key uploadReport looks up
                            // by file name.
                            sender.deleteLogsBySerial(accessDevice.getUserName());
                            
                            for (int i=0;i<data.size();i++)
                            {
                                XmlElement xml = (XmlElement)data.elementAt(i);
                                String xmlTag = xml.getName().toLowerCase();
                                
                                // Each log_submission element is stored through saveReport from
                                // its child elements; other top-level tags are skipped.
                                if (xmlTag.equals("log_submission"))
                                {
                                    saveReport(accessDevice.getUserName(),xml.getChildren(),sender,context);
                                }
                            }
                            // 200 is reported even when the reply had no log_submission element,
                            // in which case the device is left with no stored logs.
                            notifyEvent(
                                    111,
                                    200,
                                    "success",
                                    null);
                        }

                    }
                    else
                    {
                        // Missing settings are reported as 701, with a message that lacks the
                        // method prefix.
                        notifyEvent(
                                111,
                                701,
                                "No connection data found.",
                                null);
                    }
                }
            }
        };

        t.start();
        return;
    }
 
    /**
     * This method retrieves the list of available packages page by page. The list is reported
     * once the number of received packages matches the total count given by the server.
     */
    public static void getPackageList (final String accessToken, final int pageIndex, final int pageOffset, final String codeLocale, final String counterSet,
                                       final Context context)
    {
        // Fetches the package list page by page on one thread and reports type 112 once, with the
        // whole list.
        Thread t = new Thread()
        {
            
            @Override
            public void run()
            {
                // Only codeLocale is checked for null; the message calls it the version.
                if (codeLocale == null)
                {
                    notifyEvent(
                            112,
                            701,
                            "HTTPService.getPackageList: Version is null.",
                            null);
                    return;
                }
                else
                {
                    AccessLogger.getInstance().logServer("Getting updates for "+codeLocale,"INFO: ");
                    
                    Encryption encrypt = new Encryption(KeyDatabase.getInstance(context).getKey());
                    ServerConfig sc = ConnectionDataDatabase.getInstance(context, encrypt).load();
                    if (sc != null)
                    {
                        Vector<XmlElement> data = null;
                        // updateList and listCount accumulate across pages, so a single event
                        // carries all packages.
                        Vector<ClientInfo> updateList = new Vector<ClientInfo>();
                        String serverID = sc.getDeviceId();
                        String serverURL = sc.getServerUrl();
                        int nextPage = 0;
                        int listCount = 0;
                        
                        // The loop has no page limit; it ends only through one of the returns
                        // below.
                        while (true)
                        {
                            // pageIndex, pageOffset, the locale and counterSet are resent
                            // unchanged on every request; only nextPage, starting at 0, advances.
                            data = HttpInternalService.getPackageList (serverURL,accessToken,
                                                                       serverID,pageIndex,pageOffset,codeLocale, nextPage, context, counterSet );
                            // An empty page ends the thread without an event, discarding the
                            // packages already collected.
                            if (data.isEmpty())
                            {
                                return;
                            }
                            
                            // A fresh status object is made for each page, so paging values never
                            // carry over from the previous page.
                            ResponseStatus s = new ResponseStatus();
                            
                            for (int i=0;i<data.size();i++)
                            {
                                XmlElement xml = (XmlElement)data.elementAt(i);
                                String xmlTag = xml.getName().toLowerCase();
                                
                                if (xmlTag.equalsIgnoreCase("page-result"))
                                {
                                    // The page-result element supplies the paging values:
                                    // getDelay() is compared with the running count as the
                                    // server's total, and getResultCode() is taken as the current
                                    // page number.
                                    s = XmlMessageCodec.parsePagingInfo(xml);
                                }
                                else if (xmlTag.equals("package_info"))
                                {
                                    listCount++;
                                    
                                    ClientInfo job = XmlMessageCodec.parsePackageInfo(xml);
                                    
                                    updateList.addElement(job);
                                }
                            }
                            
                            // Worked example: a total of 25 with pages of 10, 10 and 5 gives
                            // counts of 10 and 20, each below 25, so pages 1 and 2 are requested
                            // from resultCode + 1; after page 2 the count equals 25 and the list
                            // is reported.
                            if (listCount < s.getDelay())
                            {
                                // continue with the next page
                                nextPage = s.getResultCode() + 1;
                            }
                            else if (listCount == s.getDelay())
                            {
                                // the total count indicated by the server matches the cummulative
                                // total from the pages, function is complete
                                notifyEvent(
                                        112,
                                        200,
                                        "success",
                                        updateList);
                                return;
                            }
                            else
                            {
                                // A count above the total, such as 26 against 25, reports 701 and
                                // drops the list.
                                notifyEvent(
                                        112,
                                        701,
                                        "HTTPService.getPackageList: Package count does not match the server total.",
                                        null);
                                return;
                            }
                        }
                    }
                    else
                    {
                        notifyEvent(
                                112,
                                701,
                                "No connection data found.",
                                null);
                    }
                }
            }
        };

        t.start();
        return;
    }

    /**
     * This method creates a remote fw upgrade task.
     */
    public static void createTask (final String accessToken, final FirmwareJob updateJob, final ClientInfo device, final Context context)
    {
        // Creates the task on the server, then records it locally; reports type 113.
        Thread t = new Thread()
        {
            
            @Override
            public void run()
            {
                String deviceID = "";
                String serverURL = "";
                Vector<XmlElement> data = null;
                byte[] fwupdateRequest = null;
                
                if (updateJob == null)
                {
                    notifyEvent(113,
                            701,
                            "HTTPService.createTask: Null argument.",
                            null);
                    return;
                }
                else
                {
                    AccessLogger.getInstance().logServer("Creating task "+ updateJob.getDeviceAddress() + ". Upgrade to " +
                            updateJob.getSourcePath(),"INFO: ");
                    
                    Encryption encrypt = new Encryption(KeyDatabase.getInstance(context).getKey());
                    ServerConfig sc = ConnectionDataDatabase.getInstance(context, encrypt).load();
                    if (sc != null)
                    {
                        deviceID = sc.getDeviceId();
                        serverURL = sc.getServerUrl();
                        // The request body is built from the job and the target device record.
                        fwupdateRequest = XmlMessageCodec.buildFirmwareUpgradeTaskRequest(updateJob,device);
                        data = HttpInternalService.createTask(serverURL,accessToken,deviceID,fwupdateRequest,context);
                        
                        if (!data.isEmpty())
                        {
                            // Return the result from the result attribute in result tag
                            
                            String responseResult = "";
                            int httpStatusCode = 200;
                            
                            // The loop has no break, so both the result element and the task_id
                            // element are read whatever their order; a second result element would
                            // overwrite the first.
                            for (int i = 0;i < data.size();i++)
                            {
                                XmlElement xml = (XmlElement)data.elementAt(i);
                                String xmlTag = xml.getName().toLowerCase();
                                
                                if (xmlTag.equals("result"))
                                {
                                    responseResult = xml.getText().toLowerCase();
                                    String result = xml.getAttributes().getValue("code");
                                    
                                    if (result != null)
                                    {
										result = result.toLowerCase();

										// The lower-cased code goes through parseResultCode, so
										// ignored and not-allowed are mapped here as well, unlike
										// in registerAgent.
										httpStatusCode = parseResultCode(result);
                                    }
                                    else
                                    {
                                        // No result code was found, return appropriate response.
                                        responseResult = "No result code found in server response.";
                                        httpStatusCode = 701;
                                    }
                                }
                                else if (xmlTag.equals("task_id"))
                                {
                                    // the task id given by the server is stored in the model field
                                    String taskID = xml.getText();
                                    
                                    // The server's task id is kept in the job's model field;
                                    // getTask later sends getDeviceModel() as the task id, so this
                                    // field links the two calls.
                                    updateJob.setDeviceModel(taskID);
                                }
                            }
                            
                            // A reply without any result element keeps 200, so the task is still
                            // stored.
                            if (httpStatusCode == 200)
                            {
                                // Earlier remote tasks of the same job in state 803 or 804 are
                                // removed before this one is stored.
                                cancelUpgradeTasks(context,updateJob.getJobName());
                                // Creation and start times share one epoch-millisecond string,
                                // read once.
                                String currentTime = String.valueOf(System.currentTimeMillis());
                                updateJob.setCreatedAt(currentTime);
                                updateJob.setStartTimeMillis(currentTime);
                                updateJob.setUpgradeMode(FirmwareJob.UpgradeMode.REMOTE_FW_UPGRADE);
                                // The stored task starts with status code 800 in remote upgrade
                                // mode.
                                updateJob.setStatusCode(800);
                                TaskStore.getInstance(context).storeTask(updateJob);
                            }
                            
                            notifyEvent(113,
                                    httpStatusCode,
                                    responseResult,
                                    null);
                        }
                    }
                    else
                    {
                        notifyEvent(
                                113,
                                701,
                                "HTTPService.createTask: No connection data found.",
                                null);
                    }
                }
                
                return;
            }
        };

        t.start();
        return;
    }

    // removes the remote upgrade tasks matching the job name whose status code is 803 or 804.
    public static void cancelUpgradeTasks(Context context, String jobName)
    {
        // Runs on the caller's thread and considers only tasks in remote upgrade mode.
        TaskStore taskstore = TaskStore.getInstance(context);
        
        Vector<FirmwareJob> taskList = taskstore.getTasksByOperation(FirmwareJob.UpgradeMode.REMOTE_FW_UPGRADE);
        
        for(int i = 0 ; i < taskList.size() ; i++)
        {
            FirmwareJob firmUpdate = (FirmwareJob)taskList.elementAt(i);
            
            // Null entries in the returned list are skipped.
            if(firmUpdate == null)
            {
                continue;
            }
            else if (firmUpdate.getJobName().equals(jobName) && (firmUpdate.getStatusCode()== 803 || 
                                                                 firmUpdate.getStatusCode() == 804))
            {
                // Tasks with other codes, including the 800 set by createTask, are kept; job names
                // must match exactly, including case.
                taskstore.deleteTask(firmUpdate);
            }
        }
        
        return;
    }

    /**
     * This method issues a GET request for a remote firmware upgrade task status.
     */
    public static void getTask (final String accessToken, final FirmwareJob updateJob, final Context context)
    {
        // Polls one task and stores the updated copy; reports type 114.
        Thread t = new Thread()
        {
            
            @Override
            public void run()
            {
                String deviceID = "";
                String serverURL = "";
                String serverID = "";
                Vector<XmlElement> data = null;
                
                if (updateJob == null)
                {
                    notifyEvent(
                            114,
                            701,
                            "HTTPService.getTask: Null argument.",
                            null);
                    return;
                }
                else
                {
                    AccessLogger.getInstance().logServer("Getting task "+updateJob.getDeviceModel(),"INFO: ");
                    
                    Encryption encrypt = new Encryption(KeyDatabase.getInstance(context).getKey());
                    ServerConfig sc = ConnectionDataDatabase.getInstance(context, encrypt).load();
                    if (sc != null)
                    {
                        deviceID = sc.getDeviceId();
                        serverID = deviceID;
                        serverURL = sc.getServerUrl();
                        // The task id sent is getDeviceModel(), the field createTask filled from
                        // the server's task_id.
                        data = HttpInternalService.getTask(serverURL,accessToken,serverID,updateJob.getDeviceModel(),context);
                        
                        if (!data.isEmpty())
                        {
                            // Only the first child of the first reply element is parsed;
                            // applyTaskResult merges it into the job, and the job it returns is
                            // what gets stored.
                            FirmwareJob job = XmlMessageCodec.applyTaskResult((XmlElement)data.firstElement().getChildren().firstElement(),updateJob);
                            TaskStore.getInstance(context).storeTask(job);
                            
                            // The event carries no task, so a listener must reload it from
                            // TaskStore.
                            notifyEvent(
                                    114,
                                    200,
                                    "success",
                                    null);
                        }
                    }
                    else
                    {
                        notifyEvent(
                                114,
                                701,
                                "No connection data found.",
                                null);
                    }
                }
            }
        };

        t.start();
        return;
    }
    
    /**
     * This method issues an intent to the android system install tool and closes the app.
     */
    public static void installUpdate (String UpdateLocation, Activity context)
    {
        // Runs on the caller's thread, which must be able to start an activity.
        AccessLogger.getInstance().logServer("Installing update...","INFO: ");

        // ACTION_VIEW with the package-archive MIME type and a file Uri hands the file at
        // UpdateLocation to the system package installer.
        Intent installUpdate = new Intent (Intent.ACTION_VIEW);
        installUpdate.setDataAndType(Uri.fromFile(new File(UpdateLocation)), "application/vnd.android.package-archive");
            
        context.startActivity(installUpdate);
        
        // The process ends right after the installer is started, so no code after this call runs
        // and any running worker threads stop with it.
        System.exit(0);
        
        return;
    }

    
    // stores the upload url, report type and format of one log submission of the device
    private static void saveReport (String serial, Vector<XmlElement> uploadFile, SubmissionLogHandler sender,Context context)
    {
        // A new AppVersion holds one submission: the name is the device serial, the version the
        // upload URL, the major version the report type and the minor version the format code.
        AppVersion log = new AppVersion();
        
        // A null child list stores nothing; a missing tag leaves its field at the default.
        if (uploadFile != null)
        {
            for (int i=0;i<uploadFile.size();i++)
            {
                XmlElement xml = (XmlElement)uploadFile.elementAt(i);
                String xmlTag = xml.getName().toLowerCase();
                
                if (xmlTag.equals("upload_url"))
                {
                    String url = xml.getText();
                    
                    // Absolute http or https URLs are kept as sent; a relative path is joined to
                    // the stored server URL.
                    if(!(url.startsWith("https://")) && !(url.startsWith("http://")))
                    {
                        Encryption encrypt = new Encryption(KeyDatabase.getInstance(context).getKey());
                        ServerConfig sc = ConnectionDataDatabase.getInstance(context, encrypt).load();
                        
                        if (sc != null)
                        {
                            // The join is plain string concatenation that adds or removes no
                            // slash; with no stored settings, the relative path is kept unchanged.
                            url = sc.getServerUrl()+xml.getText();
                        }
                    }
                    
                    log.setVersion(url);
                }
                else if (xmlTag.equals("report_type"))
                {
                    // ReportHandler turns the report type and format names into numbers;
                    // uploadReport later compares the report type with the file type.
                    int reportType = ReportHandler.parseReportType(xml.getText());
                    
                    log.setMajorVersion(reportType);
                }
                else if (xmlTag.equals("format"))
                {
                    int format = ReportHandler.formatCode(xml.getText());
                    
                    log.setMinorVersion(format);
                }
            }
            log.setName(serial);
            AccessLogger.getInstance().logServer (log.getName()+" : "+log.getMinorVersion()+" : "+log.getMajorVersion()+" : "+
                                                  log.getVersion(),"DEBUG: ");
            // The log is appended to the store; getDeviceUploadUrl clears the device's old logs
            // before the first call, so repeated calls build up the new set.
            sender.addLog(log);
        }
        
        return;
    }
    
    // sends the result of a task to the server and refreshes the task's row in the list
    static public class ResultSender extends AsyncTask
    {
        /**
         * Fields shared between the background step and the UI callbacks: the context, the list
         * and row position to redraw, and the task whose state applyResult saves.
         */
        Context context;
        int     position;
        MultiSelectListView listView;
        FirmwareJob task;
        
        /**
         * Runs in doInBackground with a fixed argument order: context, task, access token, list
         * view and Integer row position; a wrong type at any index throws ClassCastException.
         */
        protected FirmwareJob.ResultState sendResult(Object... objArray)
        {
            context = (Context) objArray[0];
            FirmwareJob task = (FirmwareJob) objArray[1];
            String accessToken = (String) objArray[2];
            this.listView = (MultiSelectListView) objArray[3];
            position = (Integer) objArray[4];
            
            this.task = task;
            // Failure is the default; the other results come only from the no-network check and
            // from a 200 outcome.
            FirmwareJob.ResultState resultValue = FirmwareJob.ResultState.RESULT_SENDING_FAILED;
            
            if (task == null)
            {
                return resultValue;
            }
            else if(!SessionHelper.isNetworkAvailable())
            {
                // Without a network the task is left unchanged here; applyResult later stores this
                // waiting state.
                return FirmwareJob.ResultState.WAITING_FOR_INTERNET;
            }
            else
            {
                
                // The sending state is saved and published before the request, so the row shows it
                // while the request is in flight.
                task.setResultState(FirmwareJob.ResultState.SENDING_RESULT);
				TaskStore.getInstance(context).saveLocalTask(task);
                
                // publishProgress leads through onProgressUpdate to refreshRow on the UI thread.
                publishProgress((Void) null);
                
                Vector<XmlElement> result = null;
                
                Encryption encrypt = new Encryption(KeyDatabase.getInstance(context).getKey());
                ServerConfig sc = ConnectionDataDatabase.getInstance(context, encrypt).load();
                
                if (sc != null)
                {
                    byte[] request = XmlMessageCodec.buildTaskResultRequest(context, task);
                    // The client id, server URL and token from the stored settings address the
                    // request, and the body is the task's result XML.
                    result = HttpInternalService.sendTask(context, sc.getDeviceId(),sc.getServerUrl(),accessToken,request);
                    
                    if (result.isEmpty())
                    {
            			return FirmwareJob.ResultState.RESULT_SENDING_FAILED;
                    }
                    else
                    {
                        // Return the result from the result attribute in result tag
                        int httpStatusCode = 200;
                        int i;
                        
                        // Only the first result element counts; its code is lower-cased with the
                        // default locale and mapped by parseResultCode.
                        for (i=0;i<result.size();i++)
                        {
                            XmlElement xml = (XmlElement)result.elementAt(i);
                            String xmlTag = xml.getName();
                            
                            if (xmlTag.equalsIgnoreCase("result"))
                            {
                                String subTag = xml.getAttributes().getValue("code");
                                
                                if (subTag != null)
                                {
                                    subTag = subTag.toLowerCase(Locale.getDefault());
                                    httpStatusCode = parseResultCode(subTag);
                                }
                                else
                                {
                                    // A result element without a code counts as a failure.
                                    return FirmwareJob.ResultState.RESULT_SENDING_FAILED;
                                }
                                
                                break;
                            }
                        }
                        
                        // Only 200 yields RESULT_SENT; a reply with no result element also keeps
                        // 200 and therefore counts as sent.
                        if (httpStatusCode == 200)
                        {
                            return FirmwareJob.ResultState.RESULT_SENT;

                        }
                    }
                }
            }
            
            // Missing connection settings and every non-200 code end here.
            return FirmwareJob.ResultState.RESULT_SENDING_FAILED;
        }
        
        
        /**
         * The on-screen child index is the adapter position minus the first visible position, e.g.
         * position 12 with row 10 at the top gives child 2; getView then rebinds that child with
         * the current task data.
         */
        protected void refreshRow (Void... progress)
        {
            if(null != listView)
            {
                int first = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(position - first);
                
                listView.getAdapter().getView(position, v, listView);
            }
            
            super.onProgressUpdate(progress);
        }
        
        /**
         * Runs on the UI thread after the background step; a null task skips the save but the row
         * is still redrawn.
         */
        protected void applyResult (FirmwareJob.ResultState resultState)
        {
            if (task != null)
            {
                task.setResultState(resultState);
                
                //save the status to the database
                TaskStore.getInstance(context).saveLocalTask(task);
            }
            
            if(null != listView)
            {
                int first = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(position - first);
                listView.getAdapter().getView(position, v, listView);
            }
            
            super.onPostExecute(resultState);
        }
        
        /**
         * The class extends the raw AsyncTask type, so parameters, progress and result are plain
         * Objects that these overrides cast by hand.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            return sendResult(params);
        }
        
        @Override
        protected void onPostExecute(Object resultState)
        {
            // The cast matches sendResult, which returns only ResultState values.
            applyResult((FirmwareJob.ResultState) resultState);
        }
        
        @Override
        protected void onProgressUpdate(Object[] params)
        {
            refreshRow();
        }
    }
    
    /**
     * Builds the event and calls the listener synchronously, so the listener runs on the calling
     * thread, which for every call in this class is the worker thread of the request.
     */
    private static void notifyEvent (
            int    requestType,
            int    httpStatusCode,
            String httpStatusMessage,
            Object httpResponseContent)
    {
        NetworkEvent NetworkEvent =
                new NetworkEvent (requestType,
                		            httpStatusCode,
                                  httpStatusMessage,
                                  httpResponseContent);
        
        HttpInternalService.getNetConnectionListener().netConnectionEvent(NetworkEvent);
        return;
    }
    
    /**
     * Maps a lower-cased server code to a status, e.g. bad-request to 400; matching is
     * case-sensitive, so callers lower-case the code first, and any unknown code is logged as an
     * error and gives 701.
     */
    private static int parseResultCode(String result)
    {
        if (result.equals("success"))
        {
            return 200;
        }
        else if (result.equals("ignored"))
        {
            return 700;
        }
        else if (result.equals("bad-request"))
        {
            return 400;
        }
        else if (result.equals("not-allowed"))
        {
            return 405;
        }
        else if (result.equals("not-found"))
        {
            return 404;
        }
        else if (result.equals("internal-error"))
        {
            // server internal error
            return 500;
        }
        else
        {
            AccessLogger.getInstance().logServer("Invalid code found: " + result,"ERROR: ");
            return 701;
        }
    }
    
    // requests the agent from the server and sets it active when the server answers 'success'
	public static void getAgent(final String accessToken, final DeviceInfo sentAgent,
			final Context context) {

		// Reports type 117; the request is addressed by this client's id from the stored settings,
		// and the passed agent is used only for the log line and the save.
		Thread t = new Thread() {

			@Override
			public void run() {
				String responseResult = "";
				Vector<XmlElement> data = null;
				int httpCode = 200;

				if (sentAgent == null) {
					notifyEvent(
							117,
							701,
							"HTTPService.getAgent: Null argument.",
							null);
					return;
				} else {
					AccessLogger.getInstance().logServer(
							"Getting agent: " + sentAgent.getDeviceId(), "INFO: ");

					Encryption encrypt = new Encryption(
							KeyDatabase.getInstance(context).getKey());

					ServerConfig sc = ConnectionDataDatabase.getInstance(
							context, encrypt).load();

					if (sc != null) {
						String serverID = sc.getDeviceId();

						data = HttpInternalService.getAgent(sc.getServerUrl(),
								accessToken, serverID, context);

						if (!data.isEmpty()) {
							// Return the result from the result attribute in result tag
							for (int i = 0; i < data.size(); i++) {
								XmlElement xml = (XmlElement) data
										.elementAt(i);
								String xmlTag = xml.getName().toLowerCase();
								Attributes xmlAtt = xml.getAttributes();

								if (xmlTag.equals("result")) {
									// The lower-cased element text is the event message.
									responseResult = xml.getText().toLowerCase();

									String result = xmlAtt.getValue("code");

									if (result != null) 
									{
										result = result.toLowerCase();

										// Only success marks the agent active and saves it; any
										// other code still reports status 200 with the element
										// text, so the listener must read the message to tell the
										// cases apart.
										if (result.equals("success")) 
										{
											sentAgent.setActive(true);
											AgentDatabase.getInstance(context).save(sentAgent);
										}
									} 
									else
									{
										// No result code was found, return appropriate response.
										responseResult = "No result code found in server response.";

										// A missing code attribute reports 701.
										httpCode = 701;
									}

									// The first result element ends the scan.
									break;
								}
							}
							notifyEvent(
									117,
									httpCode,
									responseResult,
									null);
						}
					} 
					else
					{
						notifyEvent(
								117,
								701,
								"No connection data found.",
								null);
					}
				}
			}
		};

		t.start();
		return;
	}
    
	/**
	 * Posts consumables data on a worker thread and sends event type 118 only for some local
	 * failures; when isContinue is true, the outcome is recorded in the hasConsumableUpload
	 * preference.
	 */
	public static void postConsumables(final Context context, final String accessToken, final BugReport sentDevice,
			final byte[] data, final boolean isContinue) 
	{
		Thread t = new Thread() {

			@Override
			public void run() 
			{
				// With isContinue false, nothing is sent and no preference changes; only a 701
				// event is reported.
				if(isContinue)
				{
					boolean posted = false;

					if (sentDevice == null)
					{
						notifyEvent(
								118,
								701,
								"HTTPService.postConsumables: Null argument.",
								null);
					}
					else
					{
						// Network availability is checked before any settings are loaded.
						if (!SessionHelper.isNetworkAvailable()) 
						{
							    notifyEvent(118,
									701,
									"HTTPService.postConsumables: No internet connection.", 
									null);
						}
						else 
						{
							AccessLogger.getInstance().logServer("Post Consumable" + sentDevice.getUserName(), "INFO: ");
							
							Encryption encrypt = new Encryption(KeyDatabase.getInstance(context).getKey());
							ServerConfig sc = ConnectionDataDatabase.getInstance(context, encrypt).load();
							
							String deviceID = XmlMessageCodec.getDeviceId(sentDevice);
							
							AccessLogger.getInstance().logDevice("device ID " + deviceID, "INFO: ");
							
							if (sc != null) 
							{
								// The call returns a bare status code rather than parsed XML.
								int postCode = HttpInternalService.postConsumables(context, sc.getServerUrl(), accessToken, sc.getDeviceId(), sentDevice, data);
								
								// Only 200 counts as posted; 404 is logged and any other code
								// passes without a log entry, and both leave the flag false.
								if(postCode == 200)
								{
									posted = true;
								}
								else if(postCode == 404) 
								{
									AccessLogger.getInstance().logServer("Device not registered; consumables submission was rejected.", "INFO: ");
								}
							} 
							else
							{
								AccessLogger.getInstance().logServer("No connection data found.", "INFO: ");
								
								notifyEvent(118,
										701,
										"HTTPService.postConsumables: No connection data found.", 
										null);
							}
						}
					  }
					// The flag is written on every path under isContinue, including a null device,
					// no network and missing settings, so it reflects only the latest attempt.
					AppPreferences.setCountersAndConsumablesUploadState(context,"hasConsumableUpload",posted);
				}
				else
				{
					notifyEvent(
							118,
							701,
							"HTTPService.postConsumables: Error encounter",
							null);
				}
				
			}
		};
		t.start();
		return;
	}

	/**
	 * Same flow as postConsumables, with event type 119 and the hasCounterUpload preference.
	 */
	public static void postCounters(final Context context, final String accessToken, final BugReport sentDevice,
			final byte[] data, final boolean isContinue) {

		Thread t = new Thread() {

			@Override
			public void run() 
			{
				if (isContinue) 
				{
					boolean posted = false;
					
					if (sentDevice == null) 
					{
						notifyEvent(
								119,
								701,
								"HTTPService.postCounters: Null argument.",
								null);
					}
					else 
					{
						if (!SessionHelper.isNetworkAvailable()) 
						{
							notifyEvent(
									119,
									701,
									"HTTPService.postCounters: No internet connection.",
									null);
						}
						else 
						{
							AccessLogger.getInstance().logServer("Post Counter"+ sentDevice.getUserName(), "INFO: ");

							Encryption encrypt = new Encryption(KeyDatabase.getInstance(context).getKey());
							ServerConfig sc = ConnectionDataDatabase.getInstance(context, encrypt).load();

							XmlMessageCodec.getDeviceId(sentDevice);

							if (sc != null) 
							{
								// As with consumables, the device record and the raw bytes go out
								// with this client's id from the settings.
								int postCode = HttpInternalService.postCounters(context, sc.getServerUrl(), accessToken,sc.getDeviceId(), sentDevice, data);
								
								if(postCode == 200)
								{
									posted = true;
								}
								else if (postCode == 404) 
								{
									AccessLogger.getInstance().logServer("Device not registered; counters submission was rejected.", "INFO: ");
								}
							} 
							else 
							{
								AccessLogger.getInstance().logServer("No connection data found.", "INFO: ");
								
								notifyEvent(
										119,
										701,
										"HTTPService.postCounters: No connection data found.",
										null);
							}
						}
					}
					
					// Written on every path under isContinue, and true only after a 200.
					AppPreferences.setCountersAndConsumablesUploadState(context,"hasCounterUpload",posted);
				}
				else
				{
					notifyEvent(
							119,
							701,
							"HTTPService.postCounters: Error encounter", 
							null);
				}
			}
		};

		t.start();
		return;		
	}
	
	/**
	 * Asks the server for its version, API level and function list, stores which uploads are
	 * enabled in the server-environment preferences, and reports type 120 with the raw reply as
	 * content.
	 */
	public static void getServerInfo(final Context context, final String deviceId)
    {
		Thread t = new Thread() 
    	{
            @Override
            public void run() 
            {
                // An empty id is rejected like null, with 701.
                if (deviceId == null || deviceId.isEmpty()) 
                {
                    AccessLogger.getInstance().logServer("Null argument.", "INFO: ");

                    notifyEvent(
                            120,
                            701,
                            "HTTPService.getServerInfo: Null argument.",
                            null);
                } 
                else 
                {
                    Double productVersion = 0.0;
                    // Servers at product version 1.3 or above enable counters and consumables
                    // uploads.
                    Double expectedProductVersion = 1.3;
                    int supportedApiLevel = 0;
                    String serverURL = "";
                    String serverID = "";

                    Encryption encrypt = new Encryption(KeyDatabase.getInstance(context).getKey());
                    ServerConfig sc = ConnectionDataDatabase.getInstance(context, encrypt).load();

                    if (sc != null)
                    {
                        serverURL = sc.getServerUrl();
                        serverID = sc.getDeviceId();
                    
                        // get response from server
                        Vector<XmlElement> getInfo = HttpInternalService.getServerInfo(
                                serverURL, deviceId, serverID, context);

                        // An empty reply sends no event and leaves every server-environment flag
                        // as it was, including isGetServerInfoCalled.
                        if (!getInfo.isEmpty()) 
                        {
                            for (int i = 0; i < getInfo.size(); i++) 
                            {
                                // The reply is read as a flat sequence of name and value elements:
                                // an element whose text is a known name is followed by the element
                                // holding its value, so the value is read at i + 1 and a known
                                // name must not be the last element.
                                String tag = getInfo.elementAt(i).getText();

                                if (tag.equals("product-version")) 
                                {
                                    String[] newString = getInfo.elementAt(i + 1).getText().split("\\.");
                                    String copyString = "";

                                    // Only the first dot is kept: 1.3.2 splits into 1, 3 and 2 and
                                    // becomes 1.32, while 2 becomes "2.", which parses as 2.0.
                                    for (int j = 0; j < newString.length; j++) 
                                    {
                                        copyString += newString[j];
                                        if (j == 0)
                                        {
                                            copyString += ".";
                                        }
                                    }
                                    //convert String productVersion to Double
                                    if (!copyString.isEmpty())
                                    {
                                        productVersion = Double.parseDouble(copyString);
                                    }
                                } 
                                else if (tag.equals("default-api-level")) 
                                {
                                    // The API level must come before the function list in the
                                    // reply, because it starts at 0 and the list check below reads
                                    // it.
                                    supportedApiLevel = Integer.parseInt(getInfo.elementAt(i + 1).getText());
                                } 
                                else if (tag.equals("supported-function-list")) 
                                {
                                    String functionList = getInfo.elementAt(i + 1).getText();
                                    String[] supportedFunctionList = functionList.split(",");
                                    
                                    // Both function flags are cleared first, so a list without a
                                    // qualifying entry turns them off.
                                    AppPreferences.setStateServerEnvironment(context, "isSendCounterLife", false);
                                    AppPreferences.setStateServerEnvironment(context, "isSendConsumableRFID", false);
                                    
                                    //check which functions the server supports at api level 2
                                    for (int j = 0; j < supportedFunctionList.length; j++) 
                                    {
                                        // At API level 2, entry 1 enables counter life and the
                                        // first entry above 1 enables consumables with RFID and
                                        // stops the scan, so the list 3,1 sets only the RFID flag
                                        // while 1,3 sets both; a non-numeric entry throws
                                        // NumberFormatException.
                                        if (Integer.parseInt(supportedFunctionList[j]) == 1 && supportedApiLevel == 2)
                                        {
                                        	//support Counter Life
                                        	AppPreferences.setStateServerEnvironment(context, "isSendCounterLife", true);
                                        }
                                        else if(Integer.parseInt(supportedFunctionList[j]) > 1 && supportedApiLevel == 2)
                                    	{
                                        	//support consumable with RFID
                                        	AppPreferences.setStateServerEnvironment(context, "isSendConsumableRFID", true);
                                        	break;
                                    	}
                                    }
                                }
                            }

                            // With the version 1.32 from the earlier example the comparison is
                            // positive and uploads are enabled; 1.2 would disable them.
                            int compare = Double.compare(productVersion, expectedProductVersion);

                            //update the preference to signify the method has been invoked
                            AppPreferences.setStateServerEnvironment(context, "isGetServerInfoCalled" ,true);

                            String result;

                            if (compare >= 0)
                            {
                            	AccessLogger.getInstance().logServer(" Uploading of counters and consumables is currently ENABLED", "INFO: ");
                                //update the preference to set the value to true
                                result = "ENABLED";
                                AppPreferences.setStateServerEnvironment(context, "isSendCountersAndConsumables", true);
                            }
                            else 
                            {
                            	AccessLogger.getInstance().logServer(" Uploading of counters and consumables is currently DISABLED", "INFO: ");
                                result = "DISABLED";
                              //update the value in the preference to false
                                AppPreferences.setStateServerEnvironment(context, "isSendCountersAndConsumables", false);
                            }

                            // The event message is ENABLED or DISABLED, and the content is the raw
                            // element list for the listener to read further.
                            notifyEvent(
                                    120,
                                    200,
                                    result, 
                                    getInfo);
                        }
                    } 
                    else
                    {
                    	AccessLogger.getInstance().logServer("No connection data found.", "INFO: ");

                        notifyEvent(
                                120,
                                701,
                                "No connection data found.",
                                null);
                    }
                }
            }
        };

        t.start();
        return;
    }
}
