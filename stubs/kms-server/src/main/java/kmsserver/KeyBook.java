// Stand-in for the remote key server: the keys it keeps, in memory. An account stands for one refresh token
// (its zaaid, Redis master keys and key sets); each key set holds AES-256 key versions under ids unique across
// the server, plus one 16-byte IV. The payload-encryption key pairs of the /kms/pe endpoints are kept here too.
package kmsserver;

import com.zoho.ear.common.util.EncryptUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

final class KeyBook {

    static final long TOKEN_LIFE_MS = 3600000L;

    static final class Account {
        final String refreshToken;
        final String zaaid;
        final byte[] redisMaster = RandomGenerator.getAESKey();
        final long kekId;
        final Map<String, KeySet> keys = new HashMap<>();
        KeyPair serviceRequestPair;

        Account(String refreshToken, String zaaid, long kekId) {
            this.refreshToken = refreshToken;
            this.zaaid = zaaid;
            this.kekId = kekId;
        }
    }

    /** Versions of one key: id to AES key. The first is the base version, the last the latest. */
    static final class KeySet {
        final byte[] iv = RandomGenerator.getAESIV();
        final TreeMap<Long, byte[]> versions = new TreeMap<>();

        JSONObject toJson() {
            JSONObject json = new JSONObject();
            versions.forEach((id, key) -> json.put(String.valueOf(id), HexConverterUtil.BASE16_ENCODE(key)));
            return json.put("iv", HexConverterUtil.BASE16_ENCODE(iv)).put("base_version", versions.firstKey())
                    .put("latest_version", versions.lastKey());
        }
    }

    private record Grant(Account account, long expiry) {
    }

    private record ResponseKey(Account owner, String publicKey, long expiry) {
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** One counter for kms ids, KEK ids and key ids, so no two answers share an id. */
    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Grant> grants = new HashMap<>();
    private final Map<String, KeyPair> requestPairs = new LinkedHashMap<>();
    private final Map<String, ResponseKey> responseKeys = new HashMap<>();
    /** The account of the setting kms.common.refreshtoken; it holds the common keys. */
    final Account common = newAccount();

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexConverterUtil.BASE16_ENCODE(b).toLowerCase();
    }

    synchronized Account newAccount() {
        String refreshToken = "1000." + random(16) + "." + random(16);
        Account account = new Account(refreshToken, String.valueOf(ids.incrementAndGet()), ids.incrementAndGet());
        accounts.put(refreshToken, account);
        return account;
    }

    synchronized String grant(String refreshToken) {
        Account account = accounts.get(refreshToken);
        if (account == null) {
            return null;
        }
        String accessToken = "1000." + random(24);
        grants.put(accessToken, new Grant(account, System.currentTimeMillis() + TOKEN_LIFE_MS));
        return accessToken;
    }

    synchronized Account byAccessToken(String accessToken) {
        Grant grant = grants.get(accessToken);
        if (grant == null || grant.expiry() < System.currentTimeMillis()) {
            grants.remove(accessToken);
            return null;
        }
        return grant.account();
    }

    /**
     * The key set called name: made with one version when create is set and it is absent, else an unknown
     * name fails with errorCode (the KMS code the agent checks for a wrong decrypt request).
     */
    synchronized JSONObject fetch(Account account, String name, boolean create, String errorCode) throws KmsServer.Fail {
        KeySet set = account.keys.get(name);
        if (set == null) {
            if (!create) {
                throw new KmsServer.Fail(400, errorCode, "No key for " + name);
            }
            set = new KeySet();
            set.versions.put(ids.incrementAndGet(), RandomGenerator.getAESKey());
            account.keys.put(name, set);
        }
        return set.toJson();
    }

    synchronized void delete(Account account, String name, String errorCode) throws KmsServer.Fail {
        if (account.keys.remove(name) == null) {
            throw new KmsServer.Fail(400, errorCode, "No key for " + name);
        }
    }

    /** Retires the latest version: a new one becomes latest, the old ones stay for decryption. */
    synchronized void archive(Account account, String name, String errorCode) throws KmsServer.Fail {
        KeySet set = account.keys.get(name);
        if (set == null) {
            throw new KmsServer.Fail(400, errorCode, "No key for " + name);
        }
        set.versions.put(ids.incrementAndGet(), RandomGenerator.getAESKey());
    }

    /** Whether a key token with this hash (EncryptUtil.getHash, as the agent sends it) has a key. */
    synchronized boolean hasKeyTokenHash(Account account, String hash) throws Exception {
        for (String name : account.keys.keySet()) {
            if (name.startsWith("key:") && EncryptUtil.getHash(name.substring(4)).equals(hash)) {
                return true;
            }
        }
        return false;
    }

    // ---- payload encryption (/kms/pe): request key pairs held by the server, response public keys of clients

    private static KeyPair rsaPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static JSONObject keyAnswer(KeyPair pair, boolean publicKey) {
        byte[] encoded = publicKey ? pair.getPublic().getEncoded() : pair.getPrivate().getEncoded();
        return new JSONObject().put("status", "success").put("key", Base64.getEncoder().encodeToString(encoded));
    }

    static JSONObject failure(String message) {
        return new JSONObject().put("status", "failure").put("err_msg", message);
    }

    /** The server's request key pairs; the first call makes one. */
    synchronized JSONArray requestKeyMeta() throws Exception {
        if (requestPairs.isEmpty()) {
            requestPairs.put("pe-" + ids.incrementAndGet(), rsaPair());
        }
        JSONArray meta = new JSONArray();
        requestPairs.forEach((keyId, pair) -> meta.put(new JSONObject().put("key_id", keyId).put("algorithm", "RSA").put("key_size", 2048)));
        return meta;
    }

    synchronized JSONObject requestKey(String keyId, boolean publicKey) {
        KeyPair pair = keyId == null ? null : requestPairs.get(keyId);
        return pair == null ? failure("No request key pair " + keyId) : keyAnswer(pair, publicKey);
    }

    /** The request key pair of the service that owns the account; the first call makes it. */
    synchronized JSONObject serviceRequestKey(Account account, boolean publicKey) throws Exception {
        if (account.serviceRequestPair == null) {
            account.serviceRequestPair = rsaPair();
        }
        return keyAnswer(account.serviceRequestPair, publicKey);
    }

    /**
     * Keeps a client's Base64 X.509 RSA public key for expiry hours. Service keys (owner set) get ids
     * "KeyId-n", org keys "orgId-n", the forms the agent routes on.
     */
    synchronized JSONObject storeResponseKey(Account owner, String orgId, String publicKey, String expiry) {
        try {
            KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            long hours = Long.parseLong(expiry);
            String keyId = (owner != null ? "KeyId" : orgId) + "-" + ids.incrementAndGet();
            responseKeys.put(keyId, new ResponseKey(owner, publicKey, System.currentTimeMillis() + hours * 3600000L));
            return new JSONObject().put("status", "success").put("key_id", keyId);
        } catch (Exception e) {
            return failure("Invalid public key or expiry: " + e);
        }
    }

    synchronized JSONObject responseKey(Account owner, String keyId) {
        ResponseKey key = keyId == null ? null : responseKeys.get(keyId);
        if (key == null || key.owner() != owner) {
            return failure("No response public key " + keyId);
        }
        if (key.expiry() < System.currentTimeMillis()) {
            return failure("Response public key " + keyId + " has expired");
        }
        return new JSONObject().put("status", "success").put("key", key.publicKey());
    }
}
