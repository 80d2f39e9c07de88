/*
 * Performs authenticated GETs against the caregiver API and parses the body as a JSON array,
 * turning every failure into null so that callers such as the poll check a single value.
 */
package api;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;

/** Calls to the caregiver API. */
public final class CaregiverApi {
    private CaregiverApi() {}

    /** GETs a JSON array with the caregiver's token; null on any other status or any I/O or JSON failure. */
    public static JSONArray getJsonArray(String url, String jwt) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The token goes in a Bearer Authorization header, and the request asks for a JSON
            // response.
            connection.setRequestProperty("Authorization", "Bearer " + jwt);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            // A 204 with an empty body passes this check but then fails JSON parsing below, so it
            // still yields null.
            if (status < 200 || status >= 300) {
                return null;
            }
            try (InputStream body = connection.getInputStream()) {
                return new JSONArray(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            return null;
        } finally {
            // The finally runs on every return, including the early null, so a connection that was
            // opened is always disconnected.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
