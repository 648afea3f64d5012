/*
 * get and post share one exchange, and they differ only in whether a body is sent. A 4xx or 5xx
 * status still counts as a reply: success stays true and the server's error body is returned as
 * the data.
 */
package com.elvovia.ad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP GET and POST. A failed exchange gives success=false; nothing is thrown.
 */
class ApiClient {
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    Asset get(String url) {
        return exchange(url, null);
    }

    Asset post(String url, String body) {
        return exchange(url, body);
    }

    /**
     * A null body means GET, since HttpURLConnection uses GET unless a method is set.
     */
    private Asset exchange(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                final OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(Charsets.UTF_8));
                out.close();
            }
            final int status = connection.getResponseCode();
            // For statuses of 400 and up, the error stream is read instead, and it can be null;
            // then the data is an empty array, not null.
            final InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }
            // text is always null here, so callers read the reply through getData.
            return new Asset(true, status, null, bytes.toByteArray());
        } catch (IOException | RuntimeException e) {
            // Status 0 with null bytes marks that no reply arrived at all.
            return new Asset(false, 0, null, null);
        } finally {
            // The connection is released on both paths, also when reading fails partway.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
