/*
 * Posts a form body, retrying up to tries times and stopping at the first answer. post reads the
 * whole reply as UTF-8 text, unpacking it when the server marks it gzip. It maps any non-200
 * status or exception to null, which makes check try again.
 */
package com.nornelin.math.four.android.custom;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Posts a form-encoded body to a URL and returns the answer's text, or null when every try fails.
 */
public class VersionChecker {

    /**
     * A tries of 0 or less sends no request and returns null.
     */
    public String check(String url, String body, int tries) {
        for (int i = 0; i < tries; i++) {
            String answer = post(url, body);
            if (answer != null) return answer;
        }
        return null;
    }

    private String post(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            // A null body still opens and closes the output, sending an empty POST.
            if (body != null) os.write(body.getBytes("UTF-8"));
            os.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            // Asking for gzip does not force it, so the answer is unpacked only when
            // Content-Encoding says gzip.
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) in = new GZIPInputStream(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on success, on a non-200 return and after an exception alike.
            if (connection != null) connection.disconnect();
        }
    }
}
