/*
 * Stand-in for the attestation cloud service, which can't be had here: a small HTTP (or HTTPS)
 * server on 127.0.0.1 at an ephemeral port. It issues the base config, signed ES256 with its own
 * P-256 key and with every network rule pointing at itself, answers each rule as TokenFetchTask
 * expects, and mints HS256 tokens for the domains it protects.
 */
package com.ralrarex.approovsdk;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CloudService implements AutoCloseable {
    private static final String[] RULES = {"config", "refresh", "attest", "reattest", "calibrate", "failover", "report"};
    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    private static KeyStore keyStore;

    /** Domains whose tokens it mints. */
    public final Set<String> protectedDomains = new CopyOnWriteArraySet<>(Set.of("api.example.com"));
    /** Domains it serves with an empty token. */
    public final Set<String> unprotectedDomains = new CopyOnWriteArraySet<>(Set.of("open.example.com"));
    /** Rule types it answers with 503. */
    public final Set<String> failingRules = new CopyOnWriteArraySet<>();
    /** How long it waits before each answer. */
    public volatile long delayMs;
    /** A calibration vector ("cv") to ask for on the next attest. */
    public volatile String calibration;
    /** The config's backstop timeout, in milliseconds. */
    public int backstopTimeout = 10000;
    /** The config's pin for this server; its own key's pin unless set. */
    public String approovPin;
    /** A host that each rule list of the config names first. */
    public String firstRuleHost;

    private final HttpServer server;
    private final String scheme;
    private final KeyPair signingKey;
    private final byte[] tokenSecret = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final Set<String> commandListHashes = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> lastBodies = new ConcurrentHashMap<>();
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private volatile String update;

    public CloudService(boolean https) throws Exception {
        signingKey = newSigningKey();
        random.nextBytes(tokenSecret);
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (https) {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore(), STORE_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        scheme = https ? "https" : "http";
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * @return a new P-256 key pair, as the service signs its configs with
     */
    static KeyPair newSigningKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /**
     * @return the payload as a JWS signed ES256 (raw R||S signature) with the key
     */
    static String sign(KeyPair key, JSONObject payload) throws Exception {
        String signedText = base64Url("{\"alg\":\"ES256\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "."
                + base64Url(payload.toString().getBytes(UTF_8));
        Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
        signer.initSign(key.getPrivate());
        signer.update(signedText.getBytes(UTF_8));
        return signedText + "." + base64Url(signer.sign());
    }

    /**
     * The server's certificate, made once by the JDK's keytool: self-signed, for 127.0.0.1.
     */
    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore == null) {
            File file = File.createTempFile("cloud", ".p12");
            file.delete();
            file.deleteOnExit();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "cloud", "-keyalg", "EC",
                    "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, STORE_PASSWORD);
            }
            keyStore = store;
        }
        return keyStore;
    }

    /**
     * @return a TLS context that trusts the server's self-signed certificate
     */
    public static SSLContext trustingContext() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    /**
     * @return the base64 SHA-256 of the server certificate's SubjectPublicKeyInfo
     */
    public static String serverPin() throws Exception {
        byte[] key = keyStore().getCertificate("cloud").getPublicKey().getEncoded();
        return sha256Base64(key);
    }

    /**
     * @return the base config, signed with the service's key
     */
    public String config() throws Exception {
        return sign(signingKey, payload(1));
    }

    /**
     * Publishes an update of the config, with a higher major count, sent as "cj" from now on.
     *
     * @return the update
     */
    public String publishUpdate() throws Exception {
        update = sign(signingKey, payload(2));
        return update;
    }

    /**
     * @return the body of the last request of that rule type, or null
     */
    public JSONObject lastBody(String rule) {
        return lastBodies.get(rule);
    }

    /**
     * @return how many requests of that rule type came
     */
    public int count(String rule) {
        return counts.getOrDefault(rule, 0);
    }

    public String url() {
        return scheme + "://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private JSONObject payload(int major) throws Exception {
        JSONObject rules = new JSONObject();
        for (String rule : RULES) {
            JSONArray list = new JSONArray();
            if (firstRuleHost != null) {
                list.put(rule(scheme + "://" + firstRuleHost + "/" + rule));
            }
            rules.put(rule, list.put(rule(url() + "/" + rule)));
        }
        JSONObject userApiPins = new JSONObject();
        for (String domain : protectedDomains) {
            String pin = sha256Base64(domain.getBytes(UTF_8));
            userApiPins.put(domain, new JSONObject().put("public-key-sha256", new JSONArray().put(pin)));
        }
        String pin = approovPin != null ? approovPin : serverPin();
        return new JSONObject()
                .put("account_id", "standin-account")
                .put("key_id", "standin-key")
                .put("public_key", Base64.getEncoder().encodeToString(signingKey.getPublic().getEncoded()))
                .put("version", new JSONObject().put("major_count", major).put("minor_count", 0))
                .put("backstop_timeout", backstopTimeout)
                .put("network_rules", rules)
                .put("approov_pins", new JSONObject().put("127.0.0.1",
                        new JSONObject().put("public-key-sha256", new JSONArray().put(pin))))
                .put("user_api_pins", userApiPins);
    }

    private static JSONArray rule(String url) {
        // name, URL, timeout (ms), the status codes that back off, backoff from and to (ms)
        return new JSONArray().put("standin").put(url).put(5000).put(new JSONArray().put(503)).put(10).put(20);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String rule = exchange.getRequestURI().getPath().substring(1);
        byte[] request = exchange.getRequestBody().readAllBytes();
        counts.merge(rule, 1, Integer::sum);
        int status = 200;
        String answer = null;
        try {
            if (delayMs > 0) {
                Thread.sleep(delayMs);
            }
            if (failingRules.contains(rule)) {
                status = 503;
            } else {
                JSONObject body = new JSONObject(request.length == 0 ? "{}" : new String(request, UTF_8));
                lastBodies.put(rule, body);
                JSONObject reply = answer(rule, body, exchange.getRequestHeaders());
                status = reply == null ? 403 : 200;
                answer = reply == null ? null : reply.toString();
            }
        } catch (Exception e) {
            status = 500;
        }
        byte[] bytes = answer == null ? null : answer.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    /**
     * The answer to one rule, or null to refuse it.
     */
    private JSONObject answer(String rule, JSONObject body, Headers headers) throws Exception {
        JSONObject reply = new JSONObject();
        String deviceId = headers.getFirst("Did");
        switch (rule) {
            case "config":
            case "refresh":
            case "calibrate":
                String nonce = base64Url(randomBytes(16));
                nonces.add(nonce);
                reply.put("nt", nonce).put("nl", "60");
                if (update != null && activeMajor(headers.getFirst("Cjv")) < 2) {
                    reply.put("cj", update);
                }
                if (rule.equals("refresh")) {
                    String commandList = base64Url(randomBytes(12));
                    commandListHashes.add(sha256Base64(commandList.getBytes(UTF_8)));
                    reply.put("cl", commandList);
                }
                return reply;
            case "attest":
            case "reattest":
                if (!commandListHashes.contains(headers.getFirst("Clh")) || !nonces.contains(body.optString("nonce"))) {
                    return null;
                }
                String vector = calibration;
                if (vector != null && rule.equals("attest")) {
                    calibration = null;
                    return reply.put("cv", vector);
                }
                return reply.put("at", tokens(deviceId).toString()).put("al", "300");
            case "failover":
                return reply.put("ft", tokens(deviceId)).put("fl", "300");
            case "report":
                return reply;
            default:
                return null;
        }
    }

    /**
     * The major count of the device's active config, from its "Cjv" header (base64 JSON).
     */
    private static int activeMajor(String versionHeader) throws JSONException {
        return new JSONObject(new String(Base64.getDecoder().decode(versionHeader), UTF_8)).getInt("major_count");
    }

    private JSONObject tokens(String deviceId) throws Exception {
        JSONObject tokens = new JSONObject();
        for (String domain : unprotectedDomains) {
            tokens.put(domain, "");
        }
        for (String domain : protectedDomains) {
            JSONObject claims = new JSONObject()
                    .put("exp", System.currentTimeMillis() / 1000 + 300)
                    .put("did", deviceId);
            String signedText = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "."
                    + base64Url(claims.toString().getBytes(UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(tokenSecret, "HmacSHA256"));
            tokens.put(domain, signedText + "." + base64Url(mac.doFinal(signedText.getBytes(UTF_8))));
        }
        return tokens;
    }

    private byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String sha256Base64(byte[] bytes) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
