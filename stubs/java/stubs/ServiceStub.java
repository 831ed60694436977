/*
 * Stand-in for the service behind https://api.service.example, https://api.relay-nodes.example and
 * https://api.feedback-service.example (not to be had): HTTPS, run in a JVM of its own.
 *   java -cp target/classes stubs.ServiceStub <port> <keystore.p12> <accounts> <master host:port> <reports>
 * POST /api/proxy/nodes/get (form: utoken, email, password, gtoken, client_type, client_version)
 *   checks the email and password against the accounts file (lines "email password"), or with a
 *   Google token and no password that the email is known; answers the device's peer id (the same
 *   for each device id in the utoken "P2P_ANDROID_<device id>_<email>") and the relay master.
 * POST /api/report (form: utoken, email, message, version) appends the report, one JSON line each,
 *   to the reports file; a report without a message is refused.
 * Answers are JSON strings: status ("SUCCESS" or "FAILED"), error, and for the config peer_id,
 * master_host, master_port.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServiceStub {
    private final Map<String, String> accounts = new HashMap<>();
    private final String masterHost;
    private final String masterPort;
    private final String reports;

    ServiceStub(String accountsFile, String master, String reports) throws IOException {
        for (String line : Files.readAllLines(Paths.get(accountsFile))) {
            String[] account = line.trim().split("\\s+");
            if (account.length == 2) {
                accounts.put(account[0], account[1]);
            }
        }
        masterHost = master.substring(0, master.lastIndexOf(':'));
        masterPort = master.substring(master.lastIndexOf(':') + 1);
        this.reports = reports;
    }

    public static void main(String[] args) throws Exception {
        ServiceStub stub = new ServiceStub(args[2], args[3], args[4]);
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/proxy/nodes/get", exchange -> stub.answer(exchange, stub.config(form(exchange))));
        server.createContext("/api/report", exchange -> stub.answer(exchange, stub.report(form(exchange))));
        server.start();
        System.out.println("Service stand-in on https://127.0.0.1:" + args[0]);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                fields.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private String config(Map<String, String> form) {
        String email = form.getOrDefault("email", "");
        String password = form.getOrDefault("password", "");
        String utoken = form.getOrDefault("utoken", "");
        String prefix = "P2P_ANDROID_";
        int end = utoken.indexOf('_', prefix.length());
        if (!utoken.startsWith(prefix) || end <= prefix.length()) {
            return json("status", "FAILED", "error", "InvalidToken");
        }
        if (password.isEmpty() && !form.getOrDefault("gtoken", "").isEmpty()) {
            if (!accounts.containsKey(email)) {
                return json("status", "FAILED", "error", "UnknownGoogleAccount");
            }
        } else if (password.isEmpty() || !password.equals(accounts.get(email))) {
            return json("status", "FAILED", "error", "MismatchedEmailOrPassword");
        }
        return json("status", "SUCCESS", "error", "", "peer_id", peerId(utoken.substring(prefix.length(), end)),
                "master_host", masterHost, "master_port", masterPort);
    }

    private synchronized String report(Map<String, String> form) throws IOException {
        if (form.getOrDefault("message", "").isEmpty()) {
            return json("status", "FAILED", "error", "EmptyMessage");
        }
        try (FileWriter out = new FileWriter(reports, true)) {
            out.write(json("utoken", form.get("utoken"), "email", form.get("email"), "version", form.get("version"),
                    "message", form.get("message")) + "\n");
        }
        return json("status", "SUCCESS", "error", "");
    }

    private static String peerId(String deviceId) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(deviceId.getBytes(StandardCharsets.UTF_8));
            return String.format("peer-%02x%02x%02x%02x", hash[0], hash[1], hash[2], hash[3]);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String json(String... pairs) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            String value = pairs[i + 1] == null ? "" : pairs[i + 1];
            sb.append(i > 0 ? ", " : "").append('"').append(pairs[i]).append("\": \"")
                    .append(value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
        }
        return sb.append('}').toString();
    }

    private void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
