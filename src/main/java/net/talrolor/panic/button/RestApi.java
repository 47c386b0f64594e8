/*
 * Sends a map as a URL-encoded form POST over HttpURLConnection and reads the whole reply as UTF-8
 * text. The call blocks, so callers run it on a background thread, as OnAlarmReceiver does. Any
 * exception is logged and turned into an empty string, and the connection is disconnected in
 * finally on every path.
 */
package net.talrolor.panic.button;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.talrolor.panic.button.image.Utils;
import net.talrolor.panic.button.util.NetWorkRequestConfig;

/**
 * Posts form fields to the backend and returns the reply's body. Any failure gives "", so a
 * caller's JSON parse fails and is handled there.
 */
public class RestApi {
    private static final String TAG = RestApi.class.getSimpleName();

    public String getResponseNew(String url, HashMap<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            // HashMap iteration order is unspecified, so the field order in the body can vary; for
            // example, {a=1, b=x y} encodes as a=1&b=x+y in either order.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // A null value is sent as the text "null" because of String.valueOf.
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The same timeout limits both connecting and each read.
            connection.setConnectTimeout(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS);
            connection.setReadTimeout(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // For an HTTP error status, getInputStream throws, so such replies also come back as
            // an empty string.
            Utils.CopyStream(connection.getInputStream(), body);
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "getResponseNew " + url + ": " + e);
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
