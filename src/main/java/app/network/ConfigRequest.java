package app.network;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks the service for the node config, off the main thread.
 */
public class ConfigRequest {

    public interface Callback {
        void onConfig(PeerConfig config);
    }

    private final Callback callback;

    public ConfigRequest(Callback callback) {
        this.callback = callback;
    }

    /**
     * Calls back with the node config; a request that fails calls back with status "FAILED" and
     * the reason in error.
     */
    public void fetchConfig(String url, String utoken, String email, String password, String gtoken, String clientType, String clientVersion) {
        new Thread(() -> {
            PeerConfig config = new PeerConfig();
            try {
                JSONObject answer = post(url, "utoken", utoken, "email", email, "password", password,
                        "gtoken", gtoken, "client_type", clientType, "client_version", clientVersion);
                config.status = answer.optString("status");
                config.peerId = answer.optString("peer_id");
                config.error = answer.optString("error");
                config.masterHost = answer.optString("master_host");
                config.masterPort = answer.optInt("master_port");
            } catch (IOException | JSONException e) {
                config.status = "FAILED";
                config.error = e.toString();
            }
            callback.onConfig(config);
        }).start();
    }

    /**
     * Posts a form to the service.
     *
     * @param fields Names and values, in turn
     * @return the JSON object the service answers
     */
    static JSONObject post(String url, String... fields) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form(fields).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                    body.write(buffer, 0, read);
                }
            }
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    private static String form(String... fields) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        return sb.toString();
    }
}
