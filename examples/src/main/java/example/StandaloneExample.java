/*
 * Runs the KMS agent standalone: ExampleHosts.standalone() is called before anything else, then
 * EncryptAgent round-trips values under the key name "example-orders". Key pairs are made in the
 * RSA, EC and SSH-RSA keystores and used for encryption, JWS, JWE and signatures, each result
 * printed. The payload key manager then makes or finds the request key pair of "examplelabel", and
 * an unknown key id shows the error code that refuses it.
 */
package example;

import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreEC;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreJWT;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreRSA;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreSSHRSA;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.encryptagent.EncryptAgent;
import com.zoho.ear.payloadencryptagent.EARKeyManager;

/**
 * The standalone KMS agent against the local PostgreSQL: persistence with 001_zoho/server/conf, and the agent's
 * examples/kmsagent.properties.
 */
public class StandaloneExample {

    public static void main(String[] args) throws Exception {
        ExampleHosts.standalone();

        EncryptAgent agent = EncryptAgent.getInstance();
        System.out.println("agent: " + agent.getClass().getSimpleName());
        String cipherText = agent.encrypt("example-orders", "4111 1111 1111 1111", null, false);
        System.out.println("by key token: " + cipherText + " -> " + agent.decrypt("example-orders", cipherText, null, false));
        // The last argument true asks for searchable output; the line prints two encryptions of
        // the same value side by side, so they can be compared.
        String searchable = agent.encrypt("example-orders", "alice@example.com", null, true);
        System.out.println("searchable (same each time): " + searchable + " = " + agent.encrypt("example-orders", "alice@example.com", null, true));

        // The returned long is the pair's id in the keystore; every later RSA and JWT call names
        // the private key by it, while the encrypting and verifying side takes the public key
        // string.
        long rsa = KMSAgentKeyStoreRSA.generateRSAKeyPair(2048);
        String rsaPublic = KMSAgentKeyStoreRSA.getRSAPublicKey(rsa);
        System.out.println("RSA key " + rsa + ": decrypts "
                + KMSAgentKeyStoreRSA.decryptWithPrivateKey(rsa, KMSAgentKeyStoreRSA.encryptWithPublicKey(rsaPublic, "rsa text"), "RSA/ECB/PKCS1Padding"));
        System.out.println("JWS verifies: " + KMSAgentKeyStoreJWT.verifyJWS(KMSAgentKeyStoreJWT.generateJWS(rsa, "claims", "RS256"), rsaPublic)
                + ", JWE decrypts: " + KMSAgentKeyStoreJWT.decryptJWE(rsa, KMSAgentKeyStoreJWT.generateJWE("sealed", rsaPublic, "RSA-OAEP-256")));
        long ec = KMSAgentKeyStoreEC.generateECKeyPair();
        String ecPublic = KMSAgentKeyStoreEC.getECPublicKey(ec, false);
        System.out.println("EC key " + ec + ": signature verifies "
                + KMSAgentKeyStoreEC.verifyWithECPublicKey(ecPublic, "data", KMSAgentKeyStoreEC.signWithECPrivateKey(ec, "data", false)));
        System.out.println("SSH-RSA key " + KMSAgentKeyStoreSSHRSA.generateSSHRSAKeyPair("deploy@example") + " stored");

        // On a second run the label already has its pair, so the EARException is caught and its
        // code printed instead of ending main.
        try {
            EARKeyManager.generateRequestKeyPair("examplelabel");
        } catch (EARException e) {
            System.out.println("examplelabel has its request key pair from an earlier run: " + e.getErrorCode());
        }
        System.out.println("payload request key: " + new EARKeyManager().getServerPublicKey(null, "examplelabel", null).substring(0, 40) + "...");
        // Long.MAX_VALUE serves as an id no generated pair has; the EARException is caught so the
        // run ends normally.
        try {
            KMSAgentKeyStoreRSA.getRSAPublicKey(Long.MAX_VALUE);
        } catch (EARException e) {
            System.out.println("an unknown key id is refused: " + e.getErrorCode());
        }
    }
}
