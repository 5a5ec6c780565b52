// Stand-in for the remote key-store server (the domain of the setting keystore.encryption.internal.domain) that
// the key-store agent calls in cloud mode: RSA, SSH-RSA, PGP, GPG and EC key pairs and AES key/IV pairs kept in
// memory under ids unique to this server, and the work the agent asks of them. Requests come as
// KeyStoreHttpHandler sends them (form or JSON parameters; KmsServer checks their SecurityUtil signature);
// answers are {"status":"success", ...} or {"status":"failed","err_msg": ...} with HTTP 200, the form the agent
// reads. The stand-in's own choices: 2048-bit keys where the caller names no size; PGP and GPG key rings made with
// bouncy-gpg (RSA 2048, unprotected, no expiry); a key id used for another kind of key is refused.
package kmsserver;

import com.jcraft.jsch.JSch;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreEC;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreJWT;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreRSA;
import com.zoho.ear.common.util.AgentConstants;
import com.zoho.ear.common.util.CertificateUtil;
import com.zoho.ear.common.util.HexConverterUtil;
import com.zoho.ear.common.util.RandomGenerator;
import com.zoho.ear.jwt.AESAlgorithm;
import com.zoho.ear.jwt.JWTGenerator;
import com.zoho.ear.jwt.JWTToken;
import com.zoho.ear.jwt.RSAAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import name.neuhalfen.projects.crypto.bouncycastle.openpgp.BouncyGPG;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.BuildDecryptionInputStreamAPI;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.BuildEncryptionOutputStreamAPI;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.keys.callbacks.KeyringConfigCallbacks;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.keys.generation.type.length.RsaLength;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.keys.keyrings.InMemoryKeyring;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.keys.keyrings.KeyringConfig;
import name.neuhalfen.projects.crypto.bouncycastle.openpgp.keys.keyrings.KeyringConfigs;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.IESParameterSpec;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPPublicKeyRingCollection;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Sign;

final class KeyStores {

    private static final Logger LOGGER = Logger.getLogger(KeyStores.class.getName());

    interface Endpoint {
        JSONObject answer(Map<String, String> p) throws Exception;
    }

    /** A kept key: a JCA key pair (RSA, EC), a key ring (PGP, GPG) or JSON key material (SSHRSA, AES). */
    private record Entry(String type, KeyPair pair, KeyringConfig ring, JSONObject material) {
    }

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    private final Map<Long, Entry> keys = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(5000);

    private final Map<String, Endpoint> endpoints = Map.ofEntries(
            Map.entry("/generateRSAKeypair", p -> done("keyid", store(new Entry("RSA", rsa(size(p)), null, null)))),
            Map.entry("/getRSAPublicKey", p -> done("publickey", b64(entry(p, "keyid", "RSA").pair().getPublic().getEncoded()))),
            Map.entry("/getRSAPublicKeyCert", p -> done("publickeycert",
                    certificate(entry(p, "keyid", "RSA"), p.getOrDefault("common_name", "key " + p.get("keyid")), "SHA256withRSA"))),
            Map.entry("/decryptWithPrivateKey", p -> done("data", rsaDecrypt(entry(p, "keyid", "RSA"), p.get("algorithm"), p.get("encrypted_data")))),
            Map.entry("/rsa/decryptBulk", this::decryptBulk),
            Map.entry("/encryptWithPublicKey", p -> done("encrypted_data", KMSAgentKeyStoreRSA.encryptWithPublicKey(p.get("publickey"), p.get("data")))),
            Map.entry("/rsa/sign", this::rsaSign),
            Map.entry("/rsa/getCSRCert", this::csr),
            Map.entry("/rsa/keystore", this::keyStore),
            Map.entry("/generateSSHRSAKeypair", this::generateSsh),
            Map.entry("/getSSHRSAPublicKey", p -> done("publickey", entry(p, "keyid", "SSHRSA").material().getString("publickey"))),
            Map.entry("/getSSHRSAPrivateKey", p -> done("privatekey", entry(p, "keyid", "SSHRSA").material().getString("privatekey"))),
            Map.entry("/generatePGPKeypair", p -> done("keyid", store(new Entry("PGP", null, ring(required(p, "owner")), null)))),
            Map.entry("/regeneratePGPKeypair", p -> {
                entry(p, "key_id", "PGP");
                keys.put(Long.parseLong(p.get("key_id")), new Entry("PGP", null, ring(required(p, "owner")), null));
                return done();
            }),
            Map.entry("/getPGPPublicKey", p -> done("publickey", armoured(entry(p, "key_id", "PGP").ring()))),
            Map.entry("/encryptWithPGPPublicKey", this::pgpEncrypt),
            Map.entry("/decryptWithPGPPrivateKey", this::pgpDecrypt),
            Map.entry("/generateAESKeyIv", p -> done("keyid", store(new Entry("AES", null, null, new JSONObject()
                    .put("key", b64(RandomGenerator.getAESKey())).put("iv", b64(RandomGenerator.getAESIV())))))),
            Map.entry("/getAESKeyIv", p -> {
                JSONObject keyIv = entry(p, "key_id", "AES").material();
                return done("key", keyIv.getString("key"), "iv", keyIv.getString("iv"));
            }),
            Map.entry("/ec/generatekeypair", p -> done("key_id", store(new Entry("EC", ec(p.getOrDefault("spec", "secp256k1")), null, null)))),
            Map.entry("/ec/getpublickey", p -> {
                KeyPair pair = entry(p, "key_id", "EC").pair();
                return done("publickey", web3(p) ? ECKeyPair.create(pair).getPublicKey().toString(16) : b64(pair.getPublic().getEncoded()));
            }),
            Map.entry("/ec/sign", this::ecSign),
            Map.entry("/ec/encryptWithPublicKey", p -> done("encrypted_data", KMSAgentKeyStoreEC.encryptWithECPublicKey(p.get("publickey"), p.get("data")))),
            Map.entry("/ec/decryptWithPrivateKey", p -> {
                Cipher cipher = Cipher.getInstance("ECIESwithSHA512", "BC");
                cipher.init(Cipher.DECRYPT_MODE, entry(p, "key_id", "EC").pair().getPrivate(), new IESParameterSpec(null, null, 256));
                return done("data", new String(cipher.doFinal(Base64.getDecoder().decode(p.get("encrypted_data"))), StandardCharsets.UTF_8));
            }),
            Map.entry("/ec/verifySign", p -> done("verify_sign", KMSAgentKeyStoreEC.verifyWithECPublicKey(p.get("publickey"), p.get("data"), p.get("signature")))),
            Map.entry("/ec/getPublicKeyCertificate", p -> done("publickeycert",
                    certificate(entry(p, "key_id", "EC"), required(p, "common_name"), p.getOrDefault("algorithm", "SHA512withECDSA")))),
            Map.entry("/gpg/generatekeypair", p -> {
                String user = required(p, "user_id");
                return done("key_id", store(new Entry("GPG", null, ring(user.split("@")[0] + " <" + user + ">"), null)));
            }),
            Map.entry("/gpg/getpublickey", p -> done("publickey", armoured(entry(p, "key_id", "GPG").ring()))),
            Map.entry("/gpg/encryptandsign", p -> done("encrypted_data", b64(pgpEncrypt(keyring(entry(p, "key_id", "GPG").ring(),
                    publicRing(p.get("publickey"))), required(p, "recipient_id"), required(p, "sender_id"), Base64.getDecoder().decode(p.get("data")))))),
            Map.entry("/generateJWE", p -> done("encrypted_data",
                    KMSAgentKeyStoreJWT.generateJWE(required(p, "data"), header(p), p.get("publickey"), p.get("algorithm")))),
            Map.entry("/generateJWS", p -> {
                JWTGenerator.Builder builder = JWTGenerator.newBuilder();
                JSONObject header = header(p);
                if (header != null) {
                    header.keySet().forEach(name -> builder.setCustomHeader(name, header.getString(name)));
                }
                if (p.get("algorithm") != null) {
                    builder.setAlgorithm(p.get("algorithm"));
                }
                String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(required(p, "data").getBytes(StandardCharsets.UTF_8));
                return done("signed_data", builder.build().sign(RSAAlgorithm.getInstance(), entry(p, "key_id", "RSA").pair().getPrivate(), payload));
            }),
            Map.entry("/verifyJWS", p -> done("verify_sign", KMSAgentKeyStoreJWT.verifyJWS(p.get("data"), p.get("publickey")))),
            Map.entry("/decryptJWE", p -> done("data", new JWTToken(required(p, "encrypted_data"))
                    .decrypt(new AESAlgorithm(), RSAAlgorithm.getInstance(), entry(p, "key_id", "RSA").pair().getPrivate()))),
            Map.entry("/deleteKeypair", p -> {
                if (keys.remove(Long.parseLong(required(p, "key_id"))) == null) {
                    throw new IllegalArgumentException("No key pair " + p.get("key_id"));
                }
                return done();
            }));

    /** The endpoint of a key-store path, or null when the path is not one. */
    Endpoint endpoint(String path) {
        return endpoints.get(path);
    }

    JSONObject answer(Endpoint endpoint, Map<String, String> params) {
        try {
            return endpoint.answer(params);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Key-store request refused: {0}", String.valueOf(e));
            return new JSONObject().put("status", "failed").put("err_msg", String.valueOf(e.getMessage()));
        }
    }

    // ---- keys

    private long store(Entry entry) {
        long id = ids.incrementAndGet();
        keys.put(id, entry);
        return id;
    }

    private Entry entry(Map<String, String> p, String idName, String type) {
        Entry entry = p.get(idName) == null ? null : keys.get(Long.parseLong(p.get(idName)));
        if (entry == null || !entry.type().equals(type)) {
            throw new IllegalArgumentException("No " + type + " key pair " + p.get(idName));
        }
        return entry;
    }

    private static KeyPair rsa(int size) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(size);
        return generator.generateKeyPair();
    }

    private static KeyPair ec(String curve) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
        generator.initialize(new ECGenParameterSpec(curve));
        return generator.generateKeyPair();
    }

    private static KeyringConfig ring(String userId) throws Exception {
        return BouncyGPG.createSimpleKeyring().simpleRsaKeyRing(userId, RsaLength.RSA_2048_BIT);
    }

    // ---- RSA

    private static String rsaDecrypt(Entry key, String algorithm, String data) throws Exception {
        algorithm = algorithm == null ? "RSA" : algorithm;
        Cipher cipher = Cipher.getInstance(algorithm);
        String digest = AgentConstants.OAEP_DIGESTS.get(algorithm);
        if (digest != null) {
            cipher.init(Cipher.DECRYPT_MODE, key.pair().getPrivate(),
                    new OAEPParameterSpec(digest, "MGF1", new MGF1ParameterSpec(digest), PSource.PSpecified.DEFAULT));
        } else {
            cipher.init(Cipher.DECRYPT_MODE, key.pair().getPrivate());
        }
        // Text in the platform charset, as /encryptWithPublicKey (KMSAgentKeyStoreRSA) encodes it.
        return new String(cipher.doFinal(Base64.getDecoder().decode(data)));
    }

    /** Each entry decrypted, or "-1"; err_msg lists the failed names ("-1" when none failed). */
    private JSONObject decryptBulk(Map<String, String> p) throws Exception {
        Entry key = entry(p, "keyid", "RSA");
        JSONObject encrypted = new JSONObject(required(p, "encrypted_data"));
        JSONObject data = new JSONObject();
        JSONArray failed = new JSONArray();
        for (String name : encrypted.keySet()) {
            try {
                data.put(name, rsaDecrypt(key, p.get("algorithm"), encrypted.getString(name)));
            } catch (Exception e) {
                data.put(name, "-1");
                failed.put(name);
            }
        }
        if (failed.length() == encrypted.length()) {
            return new JSONObject().put("status", "failed").put("data", -1).put("err_msg", "No entry decrypts: " + failed);
        }
        return done("data", data, "err_msg", failed.isEmpty() ? "-1" : failed.toString());
    }

    private JSONObject rsaSign(Map<String, String> p) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(entry(p, "keyid", "RSA").pair().getPrivate());
        signature.update(required(p, "data").getBytes(StandardCharsets.UTF_8));
        Base64.Encoder encoder = "true".equals(p.get("remove_padding")) ? Base64.getUrlEncoder().withoutPadding() : Base64.getUrlEncoder();
        return done("signed_data", encoder.encodeToString(signature.sign()));
    }

    private JSONObject csr(Map<String, String> p) throws Exception {
        KeyPair pair = entry(p, "keyid", "RSA").pair();
        JSONObject subject = new JSONObject(p.getOrDefault("certSubjectName", "{\"CN\":\"key " + p.get("keyid") + "\"}"));
        X500Name name = new X500Name(subject.keySet().stream().map(part -> part + "=" + subject.getString(part)).collect(Collectors.joining(",")));
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(new JcaPKCS10CertificationRequestBuilder(name, pair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        }
        return done("csr_cert", pem.toString());
    }

    /** A PKCS12 store of the key under the owner's name, with the caller's certificates (crt-1, crt-2, ...) or its own. */
    private JSONObject keyStore(Map<String, String> p) throws Exception {
        Entry key = entry(p, "keyid", "RSA");
        String owner = p.getOrDefault("owner", "key" + p.get("keyid"));
        String password = p.getOrDefault("password", b64(RandomGenerator.getAESGCMIV()));
        String own = certificate(key, owner, "SHA256withRSA");
        JSONObject given = new JSONObject(p.getOrDefault("certificates", "{}"));
        List<Certificate> chain = new ArrayList<>();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (int index = 1; index == 1 || given.has("crt-" + index); index++) {
            byte[] certificate = Base64.getDecoder().decode(given.optString("crt-" + index, own));
            chain.add(factory.generateCertificate(new ByteArrayInputStream(certificate)));
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry(owner, key.pair().getPrivate(), password.toCharArray(), chain.toArray(new Certificate[0]));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return done("keystore", b64(out.toByteArray()), "password", password, "publickeycert", own);
    }

    private static String certificate(Entry key, String commonName, String algorithm) throws Exception {
        return b64(CertificateUtil.generateECCertificate(commonName, key.pair().getPublic(), key.pair().getPrivate(), algorithm));
    }

    // ---- SSH-RSA

    private JSONObject generateSsh(Map<String, String> p) throws Exception {
        com.jcraft.jsch.KeyPair pair = com.jcraft.jsch.KeyPair.genKeyPair(new JSch(), com.jcraft.jsch.KeyPair.RSA, size(p));
        ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
        ByteArrayOutputStream publicKey = new ByteArrayOutputStream();
        pair.writePrivateKey(privateKey);
        pair.writePublicKey(publicKey, p.getOrDefault("comment", ""));
        return done("keyid", store(new Entry("SSHRSA", null, null, new JSONObject()
                .put("privatekey", b64(privateKey.toByteArray())).put("publickey", b64(publicKey.toByteArray())))));
    }

    // ---- PGP: data travels AES/CTR-encrypted under an AES key/IV pair of this server

    private static byte[] aes(int mode, Entry keyIv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        Key key = new SecretKeySpec(Base64.getDecoder().decode(keyIv.material().getString("key")), "AES");
        cipher.init(mode, key, new IvParameterSpec(Base64.getDecoder().decode(keyIv.material().getString("iv"))));
        return cipher.doFinal(data);
    }

    /** The caller's AES-encrypted data, PGP-encrypted to scb_publickey and signed with key_id when sign is set. */
    private JSONObject pgpEncrypt(Map<String, String> p) throws Exception {
        KeyringConfig own = entry(p, "key_id", "PGP").ring();
        PGPPublicKeyRing recipient = publicRing(required(p, "scb_publickey"));
        byte[] data = aes(Cipher.DECRYPT_MODE, entry(p, "aes_key_id", "AES"), Base64.getDecoder().decode(required(p, "data")));
        String signer = "true".equals(p.get("sign")) ? userId(own.getPublicKeyRings().iterator().next()) : null;
        return done("data", b64(pgpEncrypt(keyring(own, recipient), userId(recipient), signer, data)));
    }

    /** A PGP message to key_id, its signature by scb_publickey checked when verify is set, AES-encrypted for the caller. */
    private JSONObject pgpDecrypt(Map<String, String> p) throws Exception {
        KeyringConfig own = entry(p, "key_id", "PGP").ring();
        Entry keyIv = entry(p, "aes_key_id", "AES");
        boolean verify = "true".equals(p.get("verify"));
        PGPPublicKeyRing signer = verify ? publicRing(required(p, "scb_publickey")) : own.getPublicKeyRings().iterator().next();
        BuildDecryptionInputStreamAPI.Validation validation = BouncyGPG.decryptAndVerifyStream().withConfig(keyring(own, signer))
                .selectUidByAnyUidPart();
        BuildDecryptionInputStreamAPI.Build build = verify ? validation.andRequireSignatureFromAllKeys(userId(signer)) : validation.andIgnoreSignatures();
        byte[] plain = build.fromEncryptedInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(required(p, "encrypted_data")))).readAllBytes();
        return done("data", b64(aes(Cipher.ENCRYPT_MODE, keyIv, plain)));
    }

    private static byte[] pgpEncrypt(KeyringConfig keys, String recipient, String signer, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BuildEncryptionOutputStreamAPI.WithAlgorithmSuite.To.SignWith to = BouncyGPG.encryptToStream().withConfig(keys)
                .selectUidByAnyUidPart().withStrongAlgorithms().toRecipient(recipient);
        try (OutputStream sealed = (signer == null ? to.andDoNotSign() : to.andSignWith(signer)).binaryOutput().andWriteTo(out)) {
            sealed.write(data);
        }
        return out.toByteArray();
    }

    /** The own key ring with another party's public key ring added. */
    private static KeyringConfig keyring(KeyringConfig own, PGPPublicKeyRing other) throws Exception {
        InMemoryKeyring keys = KeyringConfigs.forGpgExportedKeys(KeyringConfigCallbacks.withUnprotectedKeys());
        keys.addPublicKeyRing(other);
        for (PGPPublicKeyRing ring : own.getPublicKeyRings()) {
            if (ring.getPublicKey().getKeyID() != other.getPublicKey().getKeyID()) {
                keys.addPublicKeyRing(ring);
            }
        }
        own.getSecretKeyRings().forEach(keys::addSecretKeyRing);
        return keys;
    }

    private static PGPPublicKeyRing publicRing(String base64) throws Exception {
        return new BcPGPPublicKeyRingCollection(PGPUtil.getDecoderStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64))))
                .getKeyRings().next();
    }

    private static String userId(PGPPublicKeyRing ring) {
        return ring.getPublicKey().getUserIDs().next();
    }

    /** Base64 of the armoured public key ring. */
    private static String armoured(KeyringConfig ring) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ArmoredOutputStream armour = new ArmoredOutputStream(out)) {
            ring.getPublicKeyRings().encode(armour);
        }
        return b64(out.toByteArray());
    }

    // ---- EC

    private JSONObject ecSign(Map<String, String> p) throws Exception {
        KeyPair pair = entry(p, "key_id", "EC").pair();
        if (web3(p)) {
            Sign.SignatureData data = Sign.signMessage(Base64.getDecoder().decode(required(p, "data")), ECKeyPair.create(pair), false);
            return done("signed_data", "0x" + Integer.toHexString(data.getV() & 0xFF)
                    + HexConverterUtil.BASE16_ENCODE(data.getR()) + HexConverterUtil.BASE16_ENCODE(data.getS()));
        }
        Signature signature = Signature.getInstance("SHA512withECDSA", "BC");
        signature.initSign(pair.getPrivate());
        signature.update(required(p, "data").getBytes(StandardCharsets.UTF_8));
        return done("signed_data", b64(signature.sign()));
    }

    private static boolean web3(Map<String, String> p) {
        return "true".equals(p.get("is_web3_key"));
    }

    // ---- parameters and answers

    private static String required(Map<String, String> p, String name) {
        String value = p.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Parameter " + name + " is missing");
        }
        return value;
    }

    private static int size(Map<String, String> p) {
        return Integer.parseInt(p.getOrDefault("keysize", "2048"));
    }

    private static JSONObject header(Map<String, String> p) {
        return p.containsKey("custom_header") ? new JSONObject(p.get("custom_header")) : null;
    }

    private static JSONObject done(Object... fields) {
        JSONObject answer = new JSONObject().put("status", "success");
        for (int i = 0; i < fields.length; i += 2) {
            answer.put((String) fields[i], fields[i + 1]);
        }
        return answer;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
