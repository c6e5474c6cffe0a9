/*
 * Sends the module's HTTP requests to the authentication server through HttpURLConnection. Every
 * connection comes from one helper that sets 5-second connect and read timeouts and turns off
 * redirect following. sendPost and sendGet turn any answer with status 400 or above into an
 * IOException carrying the status, the URL and the body. isServerReady only asks whether the
 * server answers below 500, and it reports every failure as false rather than as an exception.
 */
package net.zenvilio.oauth.hela;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

/**
 * HTTP client of the module to the authentication server endpoints.
 */
public class HttpRequestSender {
    /**
     * Applies to connecting and to reading, in milliseconds, so a silent server ends a request
     * after about 5 seconds per step instead of blocking the login.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    private static Logger logger = LoggerFactory.getLogger(HttpRequestSender.class);

    private static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // A redirect comes back as its own 3xx status instead of being followed, and readResponse
        // returns its body, since the status is below 400.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    /**
     * Reads the answer body; a status of 400 or above throws IOException with the status and the
     * body.
     */
    private static String readResponse(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // For error statuses the body is on the error stream. That stream can be null, and the
        // body is then read as empty.
        InputStream inputStream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (inputStream != null) {
            try (InputStream in = inputStream) {
                in.transferTo(body);
            }
        }
        // Decoded as UTF-8 whatever charset the server declares.
        String content = body.toString(StandardCharsets.UTF_8);
        if (status >= 400) {
            // For example, a 401 from the token endpoint becomes "HTTP status 401 from" followed
            // by the URL and the body. HelaLoginModule reports that as a failed token request.
            throw new IOException(MessageFormatter.arrayFormat("HTTP status {} from {}: {}",
                    new Object[] {status, connection.getURL(), content}).getMessage());
        }
        return content;
    }

    /**
     * @return true when a GET on url gets an HTTP answer with a status below 500
     */
    public static boolean isServerReady(String url) {
        // A missing URL is logged and answered with false, not with an exception.
        if (url == null) {
            logger.error("Authentication server URL is not set");
            return false;
        }
        try {
            HttpURLConnection connection = openConnection(url);
            // Any status below 500 counts as ready, so 401 or 404 still means the server is up,
            // while 503 does not.
            int status = connection.getResponseCode();
            connection.disconnect();
            logger.debug(MessageFormatter.format("Server {} answered {}", url, status).getMessage());
            return status < 500;
        } catch (IOException | IllegalArgumentException e) {
            logger.error(MessageFormatter.format("Authentication server {} is not reachable: {}", url, e.toString()).getMessage());
            return false;
        }
    }

    /**
     * POSTs an application/x-www-form-urlencoded body.
     * 
     * @return the answer body
     */
    public static String sendPost(String url, String formBody) throws IOException {
        HttpURLConnection connection = openConnection(url);
        connection.setRequestMethod("POST");
        // setDoOutput must be set before getOutputStream. The body is written and the stream
        // closed before readResponse asks for the status.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(formBody.getBytes(StandardCharsets.UTF_8));
        }
        return readResponse(connection);
    }

    /**
     * @return the answer body of a GET on url
     */
    public static String sendGet(String url) throws IOException {
        return readResponse(openConnection(url));
    }

    /**
     * No instances are made; every member is static.
     */
    private HttpRequestSender() {
    }
}
