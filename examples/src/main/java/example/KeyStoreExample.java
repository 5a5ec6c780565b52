/*
 * Drives a KeyStoreManagement implementation. The first argument picks cloud mode, which starts
 * the key server and stops it in finally, or standalone mode. Each generate call returns a long
 * id, and later calls pass that id to use the private half, while public keys travel as strings.
 * The PGP step wraps a local AES/CTR layer: the text is AES-encrypted under a key-store key/IV
 * pair before the PGP call and decrypted after it. The closing RSA utility works only on keys
 * passed as strings.
 */
package example;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.keystoreagent.KeyStoreAgent;
import com.zoho.ear.keystoreagent.KeyStoreManagement;
import com.zoho.ear.keystoreagent.StandAloneKeyStoreUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kmsserver.KmsServer;

import org.json.JSONObject;

/**
 * The key-store agent: RSA, JWS/JWE, EC, PGP with an AES key/IV pair, GPG and SSH-RSA keys made and used, a key
 * deleted, then the RSA utility that needs no key store. Argument "standalone" (default: key pairs in the local
 * PostgreSQL, see ExampleHosts) or "cloud" (every call goes to the key-server stand-in).
 */
public class KeyStoreExample {

    public static void main(String[] args) throws Exception {
        // Only "cloud" starts the key server. In any other case kms stays null and standalone
        // setup runs instead.
        KmsServer kms = args.length > 0 && args[0].equals("cloud") ? ExampleHosts.cloud() : null;
        if (kms == null) {
            ExampleHosts.standalone();
        }
        try {
            run(KeyStoreAgent.getInstance());
        } finally {
            if (kms != null) {
                kms.stop();
            }
        }
    }

    static void run(KeyStoreManagement keyStore) throws Exception {
        System.out.println("key store: " + keyStore.getClass().getSimpleName());
        long rsa = keyStore.generateRSAKeyPair(2048);
        String rsaPublic = keyStore.getRSAPublicKey(rsa);
        // Encryption takes the public key string and decryption takes the key id. The JWS uses
        // "RS256" and the JWE uses "RSA-OAEP-256" over the same pair.
        System.out.println("RSA key " + rsa + ": decrypts \"" + keyStore.decryptWithRSAPrivateKey(rsa, keyStore.encryptWithRSAPublicKey(rsaPublic, "rsa text"))
                + "\", JWS verifies " + keyStore.verifyJWS(keyStore.generateJWS(rsa, "claims", "RS256"), rsaPublic)
                + ", JWE decrypts \"" + keyStore.decryptJWE(rsa, keyStore.generateJWE("sealed", rsaPublic, "RSA-OAEP-256")) + "\"");

        long ec = keyStore.generateECKeyPair();
        String ecPublic = keyStore.getECPublicKey(ec, false);
        System.out.println("EC key " + ec + ": signature verifies "
                + keyStore.verifyWithECPublicKey(ecPublic, "data", keyStore.signWithECPrivateKey(ec, "data", false))
                + ", ECIES decrypts \"" + keyStore.decryptWithECPrivateKey(ec, keyStore.encryptWithECPublicKey(ecPublic, "ec text")) + "\"");

        long pgp = keyStore.generatePGPKeyPair("owner@example.com", 3600);
        String pgpPublic = keyStore.getPGPPublicKey(pgp);
        long aes = keyStore.generateAESKeyIv();
        JSONObject keyIv = keyStore.getAESKeyIv(aes);
        // Layers are applied in order: AES/CTR first, then PGP with the AES key id. Opening undoes
        // them in reverse: PGP first, then AES/CTR on its Base64 result.
        String message = keyStore.encryptWithPGPPublicKey(aes, pgp, aes(Cipher.ENCRYPT_MODE, keyIv, "pgp text"), true, pgpPublic);
        String opened = aes(Cipher.DECRYPT_MODE, keyIv, keyStore.decryptWithPGPPrivateKey(aes, pgp, message, true, pgpPublic));
        System.out.println("PGP key " + pgp + " with AES key " + aes + ": signed message of " + message.length() + " Base64 chars opens to \"" + opened + "\"");

        long gpg = keyStore.generateGPGKeyPair("gpg@example.com");
        // The GPG call takes its data Base64-encoded, so the text is encoded first.
        String data = Base64.getEncoder().encodeToString("gpg text".getBytes(StandardCharsets.UTF_8));
        System.out.println("GPG key " + gpg + ": encrypted and signed to " + keyStore.encryptAndSignWithGPG(gpg, "gpg@example.com",
                "gpg@example.com", data, keyStore.getGPGPublicKey(gpg)).length() + " Base64 chars");
        long ssh = keyStore.generateSSHRSAKeyPair("deploy@example");
        // The SSH public key comes back Base64-encoded and is decoded to its text line. The part
        // after the last space is printed, which in the OpenSSH line format is the key's comment.
        String sshPublic = new String(Base64.getDecoder().decode(keyStore.getSSHRSAPublicKey(ssh)), StandardCharsets.UTF_8);
        System.out.println("SSH-RSA key " + ssh + ": " + sshPublic.substring(0, 30) + "... " + sshPublic.substring(sshPublic.lastIndexOf(' ') + 1).trim());

        // After deletion, looking up the same id throws EARException, and its error code is
        // printed. If it returned a key, nothing would be printed.
        keyStore.deleteKeypair(rsa);
        try {
            keyStore.getRSAPublicKey(rsa);
        } catch (EARException e) {
            System.out.println("RSA key " + rsa + " deleted, now an unknown key id: " + e.getErrorCode());
        }

        // The pair comes back as JSON under "privatekey" and "publickey", and both are passed
        // straight to the utility calls.
        JSONObject pair = StandAloneKeyStoreUtil.RSAGenerateUtil();
        System.out.println("RSA utility (4096-bit pair, no key store): decrypts \""
                + StandAloneKeyStoreUtil.RSADecryptUtil(pair.getString("privatekey"), StandAloneKeyStoreUtil.RSAEncryptUtil(pair.getString("publickey"), "utility text")) + "\"");
    }

    /** AES/CTR under the key store's key/IV pair: text to Base64, or Base64 back to text. */
    private static String aes(int mode, JSONObject keyIv, String data) throws Exception {
        // CTR turns AES into a stream cipher, so there is no padding and the ciphertext is as long
        // as the text. The IV must be 16 bytes.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(keyIv.getString("key")), "AES"),
                new IvParameterSpec(Base64.getDecoder().decode(keyIv.getString("iv"))));
        // Both directions use the same keystream. Only the encoding differs: text in and Base64
        // out for encryption, Base64 in and text out for decryption.
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }
}
