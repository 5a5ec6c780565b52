/*
 * Runs the agent's local operations with no key server: AES-256-GCM under a random key, a BCrypt
 * hash checked against the text and against a changed text, a kmsId, a JWS signed and verified,
 * and a JWE opened with a fresh RSA pair. Every key is made during the run and none is kept. A
 * short string given as ciphertext shows the refusal path.
 */
package example;

import com.zoho.ear.encryptagent.EncryptAgent;
import com.zoho.ear.jwt.AESAlgorithm;
import com.zoho.ear.jwt.JWTGenerator;
import com.zoho.ear.jwt.JWTToken;
import com.zoho.ear.jwt.JWTUtil;
import com.zoho.ear.jwt.RSAAlgorithm;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;

/** The EAR core without a key server: local AES-256-GCM, BCrypt, kmsId, JWS and JWE. */
public class EarCoreExample {

    public static void main(String[] args) throws Exception {
        String text = args.length > 0 ? args[0] : "hello, encryption at rest";
        EncryptAgent agent = EncryptAgent.getInstance();

        // 32 random bytes make a 256-bit AES key. The agent takes it as a Base64 string.
        byte[] keyBytes = new byte[32];
        new SecureRandom().nextBytes(keyBytes);
        String key = Base64.getEncoder().encodeToString(keyBytes);
        String cipherText = agent.encrypt(key, text);
        System.out.println("AES-256-GCM ciphertext: " + cipherText);
        System.out.println("decrypted:              " + agent.decrypt(key, cipherText));

        String hash = EncryptAgent.getHash(text);
        System.out.println("bcrypt hash: " + hash + " verifies: " + EncryptAgent.verifyHash(text, hash)
                + ", with another text: " + EncryptAgent.verifyHash(text + "!", hash));
        System.out.println("kmsId of zkms105abcde0011AAFF: " + agent.getKmsId("zkms105abcde0011AAFF"));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // For an RSA public key, getEncoded gives the X.509 SubjectPublicKeyInfo form, and that is
        // Base64-encoded for verify and encrypt.
        String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        String jws = JWTGenerator.newBuilder().setSubject(text).build().sign(RSAAlgorithm.getInstance(), pair.getPrivate());
        // substring(0, 40) assumes the compact JWS has at least 40 characters. A shorter one would
        // throw before the verification is printed.
        System.out.println("JWS: " + jws.substring(0, 40) + "... verifies: " + new JWTToken(jws).verify(RSAAlgorithm.getInstance(), publicKey));
        String jwe = JWTGenerator.newBuilder().setAlgorithm("RSA-OAEP-256").setEncryptionAgorithm("A256GCM").setPayload(text)
                .build().encrypt(new AESAlgorithm(), RSAAlgorithm.getInstance(), publicKey);
        // The private key goes in as Base64 of its PKCS#8 encoding, which is what getEncoded gives
        // for an RSA private key.
        System.out.println("JWE decrypted: " + JWTUtil.decryptJWE(jwe, Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded())));
        try {
            agent.decrypt(key, "too short");
        } catch (com.zoho.ear.common.util.EARException e) {
            System.out.println("a ciphertext without IV is refused: " + e.getErrorCode());
        }
    }
}
