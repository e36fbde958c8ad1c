// Stand-in for the sign-in server (token endpoint core/connect/token) and the telemetry server
// (api/v2/Track/record) that the app's telemetry upload talks to; the real servers cannot be had. Written
// for this project: one small HTTPS server. The sign-in part issues a fresh random bearer token for every
// client-credentials request. The telemetry part accepts a report only with a token it issued and has not
// revoked (401 otherwise) and keeps each accepted report as two files in its report directory:
// report-NNNN.json (the body as sent) and report-NNNN.query (the query, one key=value a line).
// Tokens are revoked by typing "revoke TOKEN" or "revoke all" on its standard input; "quit" or the end of
// that input stops it. It listens on the loopback address only.
// The app's URLs are not changed: the run maps signin.example and resolver.example to 127.0.0.1
// (-Djdk.net.hosts.file) and trusts this server's certificate (-Djavax.net.ssl.trustStore); see README.
// Beside this file: hosts (that mapping), standin.p12 (the server's key pair; password "standin") and
// standin-trust.p12 (its certificate), made with: keytool -genkeypair -alias standin -keyalg EC
// -validity 36500 -dname "CN=Verifier stand-in" -ext "SAN=dns:signin.example,dns:resolver.example,dns:localhost"
// -keystore standin.p12 -storepass standin; keytool -exportcert ... | keytool -importcert ... -keystore standin-trust.p12
package com.talbemex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    public static final String DIR = "stubs/com/talbemex/standin/";
    private final HttpsServer server;
    private final Path reportDir;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet(); // issued and not revoked
    private final AtomicInteger reports = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    public StandInServer(int port, Path keyStore, String password, Path reportDir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        this.reportDir = Files.createDirectories(reportDir);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/core/connect/token", this::token);
        server.createContext("/api/v2/Track/record", this::record);
        server.start();
        log("listening on https://127.0.0.1:" + port + "/, reports go to " + this.reportDir.toAbsolutePath());
    }

    public void stop() {
        server.stop(0);
    }

    /** Revokes one token, or all tokens for "all"; false if there was nothing to revoke. */
    public boolean revoke(String token) {
        boolean any = "all".equals(token) ? !tokens.isEmpty() : tokens.remove(token);
        if ("all".equals(token)) tokens.clear();
        log(any ? "revoked " + token : "no such token: " + token);
        return any;
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = parse(read(ex));
        if (!"POST".equals(ex.getRequestMethod()) || !"client_credentials".equals(form.get("grant_type"))
                || form.get("client_id") == null) {
            reply(ex, 400, "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.add(token.toString());
        log("issued token " + token + " to " + form.get("client_id"));
        reply(ex, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":3600,\"token_type\":\"Bearer\",\"scope\":\"track\"}");
    }

    private void record(HttpExchange ex) throws IOException {
        String body = read(ex);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        if (!tokens.contains(token)) {
            log("refused a report (401): token " + (token.isEmpty() ? "missing" : token + " not issued or revoked"));
            reply(ex, 401, "");
            return;
        }
        if (!"POST".equals(ex.getRequestMethod()) || !body.trim().startsWith("{")) {
            reply(ex, 400, "");
            return;
        }
        String name = String.format("report-%04d", reports.incrementAndGet());
        StringBuilder query = new StringBuilder();
        parse(ex.getRequestURI().getRawQuery()).forEach((k, v) -> query.append(k).append('=').append(v).append('\n'));
        Files.writeString(reportDir.resolve(name + ".query"), query + "token=" + token + "\n");
        Files.writeString(reportDir.resolve(name + ".json"), body);
        log("accepted " + reportDir.resolve(name + ".json").toAbsolutePath() + " ("
                + query.toString().trim().replace('\n', ' ') + ")");
        reply(ex, 200, "");
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static String read(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static void log(String line) {
        System.out.println("[stand-in server] " + line);
    }

    /** Arguments: [port (443)] [report directory (target/standin-reports)]; run from the project folder. */
    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 443,
                Paths.get(DIR + "standin.p12"), "standin",
                Paths.get(args.length > 1 ? args[1] : "target/standin-reports"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("revoke ")) s.revoke(line.substring(7).trim());
            else if (line.equals("quit")) break;
            else if (!line.isBlank()) log("commands: revoke TOKEN | revoke all | quit");
        }
        s.stop();
    }
}
