/*
 * Asks an HTTP service whether this device is authenticated, identifying the device by its first
 * non-loopback IPv4 address, and can also ask the service to enable it. Both public calls build a
 * GET query that carries the address and read the whole reply through getNetworkContent and
 * getHttpResponse. A call succeeds only when the trimmed reply is exactly "1". Network and
 * interface errors are caught inside the helpers and come back as a null reply, so the public
 * calls then return false.
 */
package com.ralronix.content;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;

import org.apache.http.util.ByteArrayBuffer;

public class AuthenticationManager {

    private static final String TAG = "AuthMgr";

    private static AuthenticationManager mInstance = null;

    /**
     * Both operations use one endpoint. They differ only in the enable=1 parameter that
     * setAuthenticated adds.
     */
    private static final String URL_AUTHENTICATION = "http://service.example/app/auth.php";
    private static final String URL_ENABLE_PERMISSION = "http://service.example/app/auth.php";

    private Context mContext;

    private AuthenticationManager(Context context) {

        mContext = context;
    }

    /**
     * Creates the instance on the first call, with no locking. The first caller's context is the
     * one kept, and later arguments are ignored.
     */
    public static AuthenticationManager getInstance(Context context) {

        if (mInstance == null) {

            mInstance = new AuthenticationManager(context);
        }
        return mInstance;
    }

    public boolean isDeviceAuthenticated() {

        boolean result = false;
        // When no IPv4 address is found, getLocalIpAddress returns null, and string concatenation
        // puts the text "null" into the query.
        byte[] content = getNetworkContent(URL_AUTHENTICATION + "?ip=" + getLocalIpAddress());

        // The reply is decoded with the platform default charset and trimmed, so a body of "1"
        // followed by a newline still counts. A null reply becomes an empty status and fails the
        // check.
        String status = content == null ? "" : new String(content).trim();
        if (content != null && "1".equals(status)) {

            result = true;
        }
        logd("authenticated: " + result + ", status length: " + (content == null ? 0 : content.length) + ", stuatus=" + status);
        return result;
    }

    public boolean setAuthenticated() {

        boolean result = false;
        // Uses the same reply rule as isDeviceAuthenticated: the result is true only for a trimmed
        // body of "1".
        byte[] content = getNetworkContent(URL_ENABLE_PERMISSION + "?ip=" + getLocalIpAddress() + "&enable=1");

        String status = content == null ? "" : new String(content).trim();
        if (content != null && "1".equals(status)) {

            result = true;
        }
        logd("authenticated: " + result + ", status length: " + (content == null ? 0 : content.length) + ", stuatus=" + status);
        return result;
    }

    /**
     * Walks interfaces and their addresses in the order the system lists them and returns the
     * first address that is IPv4 and not loopback, so IPv6 addresses are passed over. Returns null
     * if no address qualifies or the interfaces cannot be listed.
     */
    private String getLocalIpAddress() {

        String result = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            result = inetAddress.getHostAddress();
                            logd("local ip address: " + result);
                            return result;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            loge("get local ip address error, " + ex);
        }

        return null;
    }

    /**
     * Opens a GET connection with 15-second connect and read timeouts and no caching. It hands the
     * connection to getHttpResponse and disconnects in finally whenever a connection was opened.
     * Returns null for a malformed URL or a failure to open.
     */
    private byte[] getNetworkContent(String address) {

        byte[] result = null;
        URL url = null;
        HttpURLConnection conn = null;

        try {

            url = new URL(address);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "text/html");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            result = getHttpResponse(conn);

        } catch (MalformedURLException e) {

            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        } finally {

            if (conn != null) {

                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * Reads the body in 1024-byte chunks into a buffer that starts at 5120 bytes and grows as
     * needed. If getInputStream throws, as it does for an HTTP error status, the method returns
     * null. If a read fails part way, it returns the bytes gathered so far.
     */
    private byte[] getHttpResponse(HttpURLConnection conn) {

        ByteArrayBuffer byteBuffer = null;
        InputStream in = null;
        try {

            in = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(in);

            int readCount = 0;
            byte[] readBuffer = new byte[1024];
            byteBuffer = new ByteArrayBuffer(5 * readBuffer.length);
            while ((readCount = bis.read(readBuffer)) > 0) {

                byteBuffer.append(readBuffer, 0, readCount);
            }

        } catch (IOException e) {

            e.printStackTrace();

        } finally {

            if (in != null) {

                try {

                    in.close();

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        return byteBuffer == null ? null : byteBuffer.toByteArray();
    }

    private void logd(String msg) {

        Log.d(TAG, msg);
    }

    private void loge(String msg) {

        Log.e(TAG, msg);
    }
}
