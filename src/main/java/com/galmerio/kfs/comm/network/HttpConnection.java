/*
 * Wraps one HttpURLConnection or HttpsURLConnection, picked by the URL scheme, behind a single set
 * of methods that each branch on useHttp. The constructor checks that a network is connected and
 * sets the preferred network type. It then opens the connection with 10 s connect and 30 s read
 * timeouts and records itself as the shared instance. Callers next set the method and headers,
 * write the body with writeData or sendData, read the status and streams, and call disconnect.
 * Method and headers must come before the write, because getOutputStream connects. Write progress
 * goes out as NetworkEvent objects to the listener held by HttpInternalService.
 */
package com.galmerio.kfs.comm.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.accounting.XmlMessageCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpConnection {

    private boolean useHttp;
    /**
     * After a successful constructor exactly one of these two is non-null and the other stays
     * null.
     */
    private HttpURLConnection httpConnection;
    private HttpsURLConnection httpsConnection;
    /**
     * Used only to reach the connectivity service; a null context makes the network check fail, so
     * the constructor throws.
     */
    private final Context context;

    /**
     * Most recently constructed connection, shared through getInstance; null until the first
     * construction.
     */
    private static HttpConnection instance = null;

    public static HttpConnection getInstance() {
        return HttpConnection.instance;
    }

    /**
     * Extends Throwable directly rather than Exception, so a catch (Exception) block does not
     * catch it; as an inner class, each one is tied to an HttpConnection object.
     */
    class ConnectionException extends Throwable {

        public ConnectionException(String message) {
            super(message);
        }

    }

    public HttpConnection(final Context ctx, final String httpOrHttpsUrl) throws ConnectionException, IOException {

        this.context = ctx;
        // Registered before any check, so getInstance returns this object even if the constructor
        // goes on to throw.
        HttpConnection.instance = this;

        if (!this.isNetworkAvailable()) {
            throw new ConnectionException("WiFi/3G radio is not turned on.");
        }

        // Runs only after the availability check passes; when both are connected it prefers mobile
        // data over WiFi.
        this.configureNetworkPreference();

        AccessLogger.getInstance().logServer(httpOrHttpsUrl, "DEBUG: ");

        try {
            // JVM-wide property that turns off persistent connections for every later
            // HttpURLConnection, not just this one.
            System.setProperty("http.keepAlive", "false");

            final URI uri = new URI(httpOrHttpsUrl);
            // A URI without a scheme, such as "example.org/path", fails here; a scheme like ftp
            // passes and is rejected further down.
            if (!uri.isAbsolute()) {
                throw new ConnectionException("URI is not absolute.");
            }

            final URL url = uri.toURL();

            if (httpOrHttpsUrl.startsWith("http://")) {
                useHttp = true;

                // openConnection only creates the object; no network traffic happens until a later
                // call connects it.
                httpConnection = (HttpURLConnection) url.openConnection();

                // Configure the connection to time out after 10 s.
                httpConnection.setConnectTimeout(10000);

                // Configures the read timeout to
                // 30 s.
                httpConnection.setReadTimeout(30000);

                AccessLogger.getInstance().logServer("Connection opened.", "INFO: ");
                // Set to true whenever a connection opens and cleared again by disconnect.
                AppState.wifiOnly = true;
            } else if (httpOrHttpsUrl.startsWith("https://")) {
                useHttp = false;

                httpsConnection = (HttpsURLConnection) url.openConnection();

                // Configure the connection to time out after 10 s.
                httpsConnection.setConnectTimeout(10000);

                // Configures the read timeout to
                // 30 s.
                httpsConnection.setReadTimeout(30000);

                AccessLogger.getInstance().logServer("Connection opened.", "INFO: ");
                AppState.wifiOnly = true;
            } else {
                throw new ConnectionException("Only HTTP and HTTPS connections are allowed.");
            }
        } catch (final URISyntaxException ex) {
            // Converts a URI syntax problem into a ConnectionException that carries the original
            // class name and message. ConnectionExceptions thrown inside the try match no catch
            // clause and pass through unchanged.
            throw new ConnectionException(ex.getClass().getName() + ": " + ex.getMessage());
        } catch (final MalformedURLException ex) {
            // MalformedURLException is an IOException, so it must be caught before the general
            // IOException clause; both are logged and rethrown unchanged.
            AccessLogger.getInstance().logServer("Connection.connection: " + ex.getMessage(), "ERROR: ");
            throw ex;
        } catch (final IOException ex) {
            AccessLogger.getInstance().logServer("Connection.connection: " + ex.getMessage(), "ERROR: ");
            throw ex;
        }

    }

    /**
     * Must be called before writeData or any response getter, because the method cannot be reset
     * once connected. POST also enables output, so that getOutputStream can be used.
     */
    public void setRequestMethod(boolean isGet) throws ProtocolException {

        final String method = isGet ? "GET"
                : "POST";

        try {
            if (useHttp) {
                httpConnection.setDoOutput(!isGet);
                httpConnection.setRequestMethod(method);
            } else {
                httpsConnection.setDoOutput(!isGet);
                httpsConnection.setRequestMethod(method);
            }

            AccessLogger.getInstance().logServer(method, "DEBUG: ");

        } catch (final ProtocolException ex) {
            AccessLogger.getInstance().logServer("Connection.setMethod: " + ex.getMessage(), "ERROR: ");
            throw ex;
        }

    }

    /**
     * Has to be called before the connection is made, since HttpURLConnection rejects request
     * properties after connecting.
     */
    public void setHeader(String property, String value) {

        if (useHttp) {
            httpConnection.setRequestProperty(property, value);
        } else {
            httpsConnection.setRequestProperty(property, value);
        }

    }

    /**
     * Streams data as the request body and closes the stream. With a non-null networkEvent, each
     * write is reported as a new NetworkEvent that keeps its request id and message and puts the
     * bytes written in the status code slot.
     */
    public void writeData(byte[] data, NetworkEvent networkEvent) throws IOException, ConnectionException {

        OutputStream dos = null;

        try {
            if (useHttp) {
                // Chunk length 0 picks the default, so the body goes out with chunked transfer
                // encoding rather than being buffered to compute a Content-Length. This must come
                // before getOutputStream, which connects.
                httpConnection.setChunkedStreamingMode(0);
                dos = httpConnection.getOutputStream();
            } else {
                httpsConnection.setChunkedStreamingMode(0);
                dos = httpsConnection.getOutputStream();
            }

            final int dataLength = data.length;

            // Bodies over 102400 bytes are written in 102400-byte slices, each followed by its own
            // event. Example: 250000 bytes gives writes of 102400, 102400 and 45200 at offsets 0,
            // 102400 and 204800, after which i reaches 307200 and the loop stops.
            if (dataLength > 102400) {
                // chunk data with data size at 100k each
                for (int i = 0; i <= dataLength; i = i
                        + 102400) {

                    final int length = (dataLength - i) >= 102400 ? 102400
                            : dataLength - i;
                    dos.write(data, i, length);
                    if (networkEvent != null) {
                        final NetworkEvent event = new NetworkEvent(
                                networkEvent.getRequestId(), length,
                                networkEvent.getMessage(), null);
                        HttpInternalService.getNetConnectionListener()
                                .netConnectionEvent(event);
                    }
                }
            } else {
                // Up to 102400 bytes, including an empty array, go out in one write with a single
                // event.
                dos.write(data);
                if (networkEvent != null) {
                    final NetworkEvent event = new NetworkEvent(
                            networkEvent.getRequestId(), dataLength,
                            networkEvent.getMessage(), null);
                    HttpInternalService.getNetConnectionListener()
                            .netConnectionEvent(event);
                }
            }
            // Nulling the stream after a successful close stops the finally block from closing it
            // again; the finally close runs only when a write or event call threw.
            dos.close();
            dos = null;
        } catch (final IOException ex) {
            AccessLogger.getInstance().logServer("Connection.writeData: " + ex.getMessage(), "ERROR: ");
            throw ex;
        } catch (final NullPointerException ex) {
            AccessLogger.getInstance().logServer("Connection.writeData: " + ex.getMessage(), "ERROR: ");
            throw new ConnectionException(ex.getMessage());
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Starts a thread that parses the same bytes as XML with XmlMessageCodec, then writes them
     * with no progress events. The parse and the write run concurrently, with no ordering between
     * them.
     */
    public void sendData(final byte[] data) throws IOException, ConnectionException {

        new Thread(new Runnable() {

            @Override
            public void run() {
                final ByteArrayInputStream bais = new ByteArrayInputStream(
                        data);
                XmlMessageCodec.parseXml(bais);
                try {
                    bais.close();
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
            }

        }).start();

        this.writeData(data, null);

    }

    /**
     * Reading the status connects if needed and waits for the server's reply, subject to the 30 s
     * read timeout.
     */
    public int getResponseCode() throws IOException {

        return useHttp ? httpConnection.getResponseCode()
                : httpsConnection.getResponseCode();

    }

    public String getResponseMessage() throws IOException {

        return useHttp ? httpConnection.getResponseMessage()
                : httpsConnection.getResponseMessage();

    }

    public InputStream getInputStream() throws IOException {

        return useHttp ? httpConnection.getInputStream()
                : httpsConnection.getInputStream();

    }

    /**
     * Returns null when there was no error, no connection or no useful data from the server, so
     * callers must check before reading.
     */
    public InputStream getErrorStream() throws IOException {

        return useHttp ? httpConnection.getErrorStream()
                : httpsConnection.getErrorStream();

    }

    /**
     * Disconnects whichever connection was opened and clears AppState.wifiOnly; when neither field
     * was assigned it does nothing.
     */
    public void disconnect() {

        if (httpConnection != null) {
            httpConnection.disconnect();
            AppState.wifiOnly = false;
        }
        if (httpsConnection != null) {
            httpsConnection.disconnect();
            AppState.wifiOnly = false;
        }

    }

    /**
     * True only when an active network exists and reports connected. A null context or a missing
     * connectivity service is logged and counts as unavailable.
     */
    private boolean isNetworkAvailable() {
        boolean isAvailable = false;

        if (context != null) {
            final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connMgr != null) {
                final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isConnected()) {
                    isAvailable = true;
                }
            } else {
                AccessLogger
                        .getInstance()
                        .logServer(
                                "Connection.isHttpsConnectionAvailable: Connectivity service not found.",
                                "ERROR: ");
            }
        } else {
            AccessLogger
                    .getInstance()
                    .logServer(
                            "Connection.isHttpsConnectionAvailable: Context is null.",
                            "ERROR: ");
        }

        return isAvailable;

    }

    /**
     * Sets the system network preference to mobile when mobile is connected, or else to WiFi when
     * WiFi is connected; when neither is, the preference is left as it was. A missing context or
     * service is logged, not thrown.
     */
    private void configureNetworkPreference() {

        if (context != null) {
            final ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null) {
                NetworkInfo netInfoMobile = connMgr
                        .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo netInfoWifi = connMgr
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (netInfoMobile != null && netInfoMobile.isConnected()) {
                    AccessLogger.getInstance().logServer(
                            "Mobile network is connected.",
                            "INFO: ");
                    connMgr
                            .setNetworkPreference(ConnectivityManager.TYPE_MOBILE);
                } else if (netInfoWifi != null && netInfoWifi.isConnected()) {
                    AccessLogger.getInstance().logServer(
                            "WiFi is connected.",
                            "INFO: ");
                    connMgr
                            .setNetworkPreference(ConnectivityManager.TYPE_WIFI);
                }

            } else {
                AccessLogger
                        .getInstance()
                        .logServer(
                                "Connection.isHttpsConnectionAvailable: Connectivity service not found.",
                                "ERROR: ");
            }
        } else {
            AccessLogger.getInstance().logServer(
                    "Connection.getTransport: Context is null.", "ERROR: ");
        }

    }

    /**
     * Returns the Content-Length header value, or -1 when the response has none, as with chunked
     * encoding.
     */
    public int getContentLength() {
        int response;
        if (useHttp) {
            response = httpConnection.getContentLength();
        } else {
            response = httpsConnection.getContentLength();
        }
        return response;
    }

}
