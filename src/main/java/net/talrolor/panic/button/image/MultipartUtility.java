/*
 * Builds a multipart/form-data POST by hand, streaming each part straight into the connection's
 * output as it is added. The constructor opens the connection and its output stream. Callers then
 * add fields and files in any order and must end with finish. finish writes the closing boundary,
 * closes the output, requires HTTP 200 and returns the body decoded in the same charset. After
 * finish the stream is closed and the connection released, so an instance serves one request.
 */
package net.talrolor.panic.button.image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import net.talrolor.panic.button.util.NetWorkRequestConfig;

/**
 * Sends form fields and files to a URL as one multipart/form-data POST; finish returns the
 * reply's body.
 */
public class MultipartUtility {
    private static final String LINE = "\r\n";
    /**
     * The boundary has the form ===<creation millis>===. It only has to be absent from the content
     * of every part.
     */
    private final String boundary = "===" + System.currentTimeMillis() + "===";
    private final String charset;
    private final HttpURLConnection connection;
    private final OutputStream out;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setConnectTimeout(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS);
        connection.setReadTimeout(NetWorkRequestConfig.MY_SOCKET_TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        // The header must carry the same boundary string that separates the parts.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream here connects, so request headers can no longer be changed
        // after construction.
        out = connection.getOutputStream();
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE
                + "Content-Type: text/plain; charset=" + charset + LINE + LINE + value + LINE);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // guessContentTypeFromName works from the file's extension. For an unknown extension it
        // returns null, which the concatenation writes as the text "null".
        write("--" + boundary + LINE + "Content-Disposition: form-data; name=\"" + fieldName
                + "\"; filename=\"" + fileName + "\"" + LINE + "Content-Type: "
                + URLConnection.guessContentTypeFromName(fileName) + LINE + LINE);
        InputStream in = new FileInputStream(uploadFile);
        // The file is copied in 8192-byte chunks straight into the request body.
        Utils.CopyStream(in, out);
        in.close();
        write(LINE);
    }

    public String finish() throws IOException {
        // The trailing "--" after the boundary marks the end of the body.
        write("--" + boundary + "--" + LINE);
        out.close();
        try {
            int status = connection.getResponseCode();
            // Any status other than 200, other 2xx codes included, is raised as IOException.
            // disconnect still runs through finally.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned status: " + status);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            Utils.CopyStream(connection.getInputStream(), body);
            return body.toString(charset);
        } finally {
            connection.disconnect();
        }
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(charset));
    }
}
