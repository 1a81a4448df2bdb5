/*
 * Sends one JSON request over HTTPS to the calendar API and returns the parsed response object. It
 * adds a bearer token when one is given and writes any body as UTF-8 JSON. It reads the normal or
 * error stream depending on the status, and turns any status outside 200–299 into a Failure
 * holding that status and the server's "error" message when present.
 */
package cc.dorlenex.shiguang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class CalendarApi {
    /** The server's origin; the system property points runs on this machine at the stand-in. */
    static String origin() {
        return System.getProperty("shiguang.origin", "https://calendar.example/");
    }

    static JSONObject call(String method, String path, JSONObject body, String token)
            throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(origin() + "api/" + path).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            // Redirects are not followed, so a 3xx status ends in a Failure with that status.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            // An empty token sends no Authorization header, as the release check does.
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // For 4xx and 5xx the body comes from the error stream, which can be null; the text
            // then stays empty.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            StringBuilder text = new StringBuilder();
            if (stream != null) try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                for (int read; (read = reader.read(buffer)) != -1; ) text.append(buffer, 0, read);
            }
            if (status < 200 || status >= 300) {
                String error = "服务请求失败（" + status + "）";
                // The default message keeps the status; if the body is a JSON object with an
                // "error" key, that text replaces it, and otherwise the parse error is ignored.
                try {
                    error = new JSONObject(text.toString()).optString("error", error);
                } catch (Exception ignored) {}
                throw new Failure(status, error);
            }
            // A 2xx response whose body is empty or not a JSON object throws JSONException rather
            // than Failure.
            return new JSONObject(text.toString());
        } finally {
            // The connection is released after success, a Failure or a parse error alike.
            connection.disconnect();
        }
    }

    /**
     * As a subclass of IOException, an HTTP error reaches handlers that catch I/O failures, and
     * status lets them branch, as AgendaJob does for 401.
     */
    static class Failure extends IOException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
