// Stand-in for the remote key server that the EAR agent calls in cloud mode, with a plain stand-in for the
// sign-in server's token endpoint. One HTTPS server on 127.0.0.1 (JDK HttpsServer, self-signed certificate for
// "localhost") serves the key server, the key-store domain (/kms/pe/... here, the key-store agent's paths in
// KeyStores) and /oauth/v2/internal/token. Requests are read as HttpHandler sends them (GET/DELETE/PUT params in
// the query, POST params in the form body or as a JSON body); answers the agent opens with JWTUtil.decryptJWE
// are {"encryptedResponseJson": JWE} made with the project's JWTGenerator to the RSA key of the "publicKey"
// request header. Failures are HTTP 400 with {"errorCode","message"} (key-store paths: see KeyStores); a bad
// access token or signature gives HTTP 401.
//
// Settings (KmsServer.settings(), or what main prints) point the agent here: the three domains as
// "localhost:<port>", kms.client.id/secret, kms.common.refreshtoken, isc.secret (the shared HMAC secret of
// SystemAuth signatures) and javax.net.ssl.trustStore/trustStorePassword for the certificate. Refresh tokens
// come from newRefreshToken().
package kmsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zoho.ear.jwt.AESAlgorithm;
import com.zoho.ear.jwt.JWTGenerator;
import com.zoho.ear.jwt.RSAAlgorithm;
import com.zoho.ear.common.util.HexConverterUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

public final class KmsServer {

    private static final Logger LOGGER = Logger.getLogger(KmsServer.class.getName());
    private static final String OAUTH_PREFIX = "Zoho-oauthtoken ";
    private static final String SYSTEM_AUTH_PREFIX = "SystemAuth ";
    private static final long SIGNATURE_SKEW_MS = 600000L;

    /** An answer other than 200: HTTP status, errorCode and message. */
    static final class Fail extends Exception {
        final int status;
        final String code;

        Fail(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final KeyBook book = new KeyBook();
    private final KeyStores keyStores = new KeyStores();
    private final String clientId = setting("kms.client.id", "1000." + KeyBook.random(10));
    private final String clientSecret = setting("kms.client.secret", KeyBook.random(20));
    private final String iscSecret = setting("isc.secret", KeyBook.random(32));
    private final String trustStorePassword = KeyBook.random(12);
    private HttpsServer server;
    private ExecutorService executor;
    private Path trustStore;

    private KmsServer() {
    }

    /** A value given as a system property wins, so a configuration already written can be kept. */
    private static String setting(String key, String generated) {
        String value = System.getProperty(key);
        return value != null && !value.isEmpty() ? value : generated;
    }

    /**
     * Starts the server on 127.0.0.1 at port (0 picks a free one) and writes a PKCS12 trust store holding its
     * certificate. getPort() and settings() give what the callers need.
     */
    public static KmsServer start(int port) throws Exception {
        KmsServer kms = new KmsServer();
        kms.open(port);
        return kms;
    }

    private void open(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X509Certificate certificate = selfSigned(pair);
        char[] password = trustStorePassword.toCharArray();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("kms-server", pair.getPrivate(), password, new Certificate[] {certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("kms-server", certificate);
        trustStore = Files.createTempFile("kms-server-trust", ".p12");
        trustStore.toFile().deleteOnExit();
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trust.store(out, password);
        }

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "kms-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        LOGGER.log(Level.INFO, "Key server stand-in listening on 127.0.0.1:{0}", String.valueOf(getPort()));
    }

    private static X509Certificate selfSigned(KeyPair pair) throws Exception {
        X500Name name = new X500Name("CN=localhost");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 60000L), new Date(now + 365L * 24 * 3600000L), name, pair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        return new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** A new account: its refresh token, for EARAgentConfiguration.setEARRefreshToken. */
    public String newRefreshToken() {
        return book.newAccount().refreshToken;
    }

    /** The settings the agent reads (com.zoho.conf.Configuration keys and the JSSE trust store). */
    public Properties settings() {
        Properties settings = new Properties();
        String domain = "localhost:" + getPort();
        settings.setProperty("kms.encryption.domain", domain);
        settings.setProperty("kms.iam.domain", domain);
        settings.setProperty("keystore.encryption.internal.domain", domain);
        settings.setProperty("kms.client.id", clientId);
        settings.setProperty("kms.client.secret", clientSecret);
        settings.setProperty("kms.common.refreshtoken", book.common.refreshToken);
        settings.setProperty("isc.secret", iscSecret);
        settings.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        settings.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
        settings.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return settings;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Starts the server on the port given (default: a free one) and prints the settings to use. */
    public static void main(String[] args) throws Exception {
        KmsServer kms = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("# Key server stand-in on 127.0.0.1:" + kms.getPort() + ". Settings for the agent: system"
                + " properties or configuration.properties, but javax.net.ssl.* only as system properties:");
        new TreeMap<>(kms.settings()).forEach((key, value) -> System.out.println(key + "=" + value));
        System.out.println("# Refresh token for EARAgentConfiguration.setEARRefreshToken:");
        System.out.println("# " + kms.newRefreshToken());
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            if ("POST".equals(method)) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (body.startsWith("{")) {
                    JSONObject json = new JSONObject(body);
                    json.keySet().forEach(key -> params.put(key, String.valueOf(json.get(key))));
                } else {
                    parse(body, params);
                }
            }
            KeyStores.Endpoint keyStore = keyStores.endpoint(path);
            if (keyStore != null) {
                checkSignature(required(params, "iscsignature"));
                reply(exchange, 200, keyStores.answer(keyStore, params));
                return;
            }
            reply(exchange, 200, route(exchange, method + " " + path, params, authenticate(exchange)));
        } catch (Fail fail) {
            LOGGER.log(Level.INFO, "{0} {1}: {2} {3}", new Object[] {method, path, fail.code, fail.getMessage()});
            reply(exchange, fail.status, new JSONObject().put("errorCode", fail.code).put("message", fail.getMessage()));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, method + " " + path + " failed", e);
            reply(exchange, 500, new JSONObject().put("errorCode", "KSE01").put("message", String.valueOf(e)));
        }
    }

    private static void parse(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer as a JWE to the caller's public key, in the envelope the agent reads. */
    private static JSONObject jwe(HttpExchange exchange, JSONObject answer) throws Exception {
        String publicKey = exchange.getRequestHeaders().getFirst("publicKey");
        if (publicKey == null || publicKey.isEmpty()) {
            throw new Fail(400, "KJW01", "The publicKey header is missing");
        }
        String token = JWTGenerator.newBuilder().setAlgorithm("RSA-OAEP-256").setEncryptionAgorithm("A256GCM")
                .setPayload(answer.toString()).build().encrypt(new AESAlgorithm(), RSAAlgorithm.getInstance(), publicKey);
        return new JSONObject().put("encryptedResponseJson", token);
    }

    // ---- authorisation

    /** The account of a valid access token, or null for a valid SystemAuth signature. */
    private KeyBook.Account authenticate(HttpExchange exchange) throws Fail {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith(OAUTH_PREFIX)) {
            KeyBook.Account account = book.byAccessToken(authorization.substring(OAUTH_PREFIX.length()));
            if (account == null) {
                throw new Fail(401, "KAU01", "Invalid or expired access token");
            }
            return account;
        }
        if (authorization != null && authorization.startsWith(SYSTEM_AUTH_PREFIX)) {
            checkSignature(authorization.substring(SYSTEM_AUTH_PREFIX.length()));
            return null;
        }
        throw new Fail(401, "KAU02", "No Authorization header");
    }

    private static KeyBook.Account oauth(KeyBook.Account account) throws Fail {
        if (account == null) {
            throw new Fail(401, "KAU03", "This endpoint takes an OAuth access token");
        }
        return account;
    }

    /** Checks a SecurityUtil.sign() value: base64url("service:millis") "." base64url(HMAC-SHA256). */
    private void checkSignature(String signature) throws Fail {
        try {
            String[] parts = signature.split("\\.");
            byte[] claim = Base64.getUrlDecoder().decode(parts[0]);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(iscSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            boolean valid = parts.length == 2 && MessageDigest.isEqual(mac.doFinal(claim), Base64.getUrlDecoder().decode(parts[1]));
            String text = new String(claim, StandardCharsets.UTF_8);
            long time = Long.parseLong(text.substring(text.lastIndexOf(':') + 1));
            if (valid && Math.abs(System.currentTimeMillis() - time) <= SIGNATURE_SKEW_MS) {
                return;
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Unreadable signature", e);
        }
        throw new Fail(401, "KAU04", "Invalid ISC signature");
    }

    private static String required(Map<String, String> params, String name) throws Fail {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new Fail(400, "KPA01", "Parameter " + name + " is missing");
        }
        return value;
    }

    // ---- endpoints

    private JSONObject route(HttpExchange exchange, String request, Map<String, String> p, KeyBook.Account caller) throws Exception {
        boolean create = "1".equals(p.get("operation"));
        switch (request) {
            case "POST /oauth/v2/internal/token":
                return token(p);
            case "GET /kms/initagent":
                checkSignature(required(p, "iscsignature"));
                return jwe(exchange, initAgent(oauth(caller)));
            case "GET /zkms/v1/key":
                return jwe(exchange, book.fetch(oauth(caller), "key:" + required(p, "keyLabel"), create, "KKI03"));
            case "DELETE /zkms/v1/key":
                book.delete(oauth(caller), "key:" + required(p, "keyLabel"), "KKI03");
                return done();
            case "PUT /zkms/v1/key/archive":
                book.archive(oauth(caller), "key:" + required(p, "keyLabel"), "KKI03");
                return done();
            case "GET /zkms/v1/dek":
                if (p.containsKey("keyLabel")) {
                    String name = "cek:" + required(p, "orgId") + ":" + p.get("serviceName") + ":" + p.get("keyLabel");
                    return jwe(exchange, book.fetch(oauth(caller), name, create, "KCE03"));
                }
                return jwe(exchange, book.fetch(oauth(caller), "dek:" + required(p, "orgId"), create, "KDE03"));
            case "DELETE /zkms/v1/dek":
                book.delete(oauth(caller), "dek:" + required(p, "orgId"), "KDE03");
                return done();
            case "PUT /zkms/v1/dek/archive":
                book.archive(oauth(caller), "dek:" + required(p, "orgId"), "KDE03");
                return done();
            case "GET /zkms/v1/kek":
                // The agent asks for KEKs without an operation: an org's KEK is made on first use.
                return jwe(exchange, book.fetch(oauth(caller), "kek:" + required(p, "orgId"), true, "KEK03"));
            case "DELETE /zkms/v1/kek":
                book.delete(oauth(caller), "kek:" + required(p, "orgId"), "KEK03");
                return done();
            case "PUT /zkms/v1/kek/archive":
                book.archive(oauth(caller), "kek:" + required(p, "orgId"), "KEK03");
                return done();
            case "GET /zkms/v1/common-key":
                String name = "ck:" + required(p, "owner") + ":" + required(p, "keyLabel");
                return jwe(exchange, book.fetch(book.common, name, create, "KCK03").put("ZAAID", book.common.zaaid));
            case "GET /zkms/v1/module-rek":
                KeyBook.Account account = oauth(caller);
                // The module owner writes its Redis entries under the Redis master of initagent; readers of the
                // module's Redis get that same key here.
                return jwe(exchange, new JSONObject().put("moduleRedisMaster", HexConverterUtil.BASE16_ENCODE(account.redisMaster))
                        .put("kekId", account.kekId));
            case "POST /isTokenPresent":
                return new JSONObject().put("isEncrypted", book.hasKeyTokenHash(oauth(caller), required(p, "keytoken")));
            case "GET /kms/pe/requestkeymeta":
                return jwe(exchange, new JSONObject().put("status", "success").put("server_key_meta", book.requestKeyMeta()));
            case "GET /kms/pe/requestpublickey":
            case "GET /kms/pe/requestprivatekey":
                return jwe(exchange, book.requestKey(p.get("key_id"), request.endsWith("publickey")));
            case "GET /kms/pe/service/requestpublickey":
            case "GET /kms/pe/service/requestprivatekey":
                return jwe(exchange, book.serviceRequestKey(oauth(caller), request.endsWith("publickey")));
            case "POST /kms/pe/responsepublickey":
                return book.storeResponseKey(null, required(p, "org_id"), p.get("publickey"), p.get("expiry"));
            case "POST /kms/pe/service/responsepublickey":
                return book.storeResponseKey(oauth(caller), null, p.get("publickey"), p.get("expiry"));
            case "GET /kms/pe/responsepublickey":
                return jwe(exchange, book.responseKey(null, p.get("key_id")));
            case "GET /kms/pe/service/responsepublickey":
                return jwe(exchange, book.responseKey(oauth(caller), p.get("key_id")));
            default:
                throw new Fail(404, "KNF01", "No endpoint " + request);
        }
    }

    private static JSONObject done() {
        return new JSONObject().put("status", "success");
    }

    /** The sign-in server's refresh-token grant; its errors come as {"error": ...} with HTTP 200. */
    private JSONObject token(Map<String, String> p) {
        if (!"refresh_token".equals(p.get("grant_type"))) {
            return new JSONObject().put("error", "unsupported_grant_type");
        }
        if (!clientId.equals(p.get("client_id")) || !clientSecret.equals(p.get("client_secret"))) {
            return new JSONObject().put("error", "invalid_client");
        }
        String accessToken = book.grant(p.get("refresh_token"));
        if (accessToken == null) {
            return new JSONObject().put("error", "invalid_code");
        }
        return new JSONObject().put("access_token", accessToken).put("token_type", "Bearer")
                .put("expires_in", KeyBook.TOKEN_LIFE_MS / 1000);
    }

    private JSONObject initAgent(KeyBook.Account account) {
        KeyBook.Account common = book.common;
        return new JSONObject().put("status", "success")
                .put("zaaid", account.zaaid).put("commonzaaid", common.zaaid)
                .put("redismasterkey", HexConverterUtil.BASE16_ENCODE(account.redisMaster))
                .put("kms_type", 1).put("kekId", account.kekId)
                .put("commonredismasterkey", HexConverterUtil.BASE16_ENCODE(common.redisMaster))
                .put("common_kms_type", 1).put("commonkey_kekId", common.kekId).put("commonkey_check", false);
    }
}
