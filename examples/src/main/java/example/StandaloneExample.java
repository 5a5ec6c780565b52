package example;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreEC;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreJWT;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreRSA;
import com.zoho.ear.agent.kmsagent.keystore.KMSAgentKeyStoreSSHRSA;
import com.zoho.ear.common.util.EARAgentConfiguration;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.encryptagent.EncryptAgent;
import com.zoho.ear.payloadencryptagent.EARKeyManager;

import java.io.File;

/**
 * The standalone KMS agent against the local PostgreSQL. Arguments: the conf folder of a server.home holding
 * database_params.conf and PC/data-dictionary.xml (default 001_zoho/server/conf), and the agent's kmsagent.properties
 * (default examples/kmsagent.properties).
 */
public class StandaloneExample {

    public static void main(String[] args) throws Exception {
        File conf = new File(args.length > 0 ? args[0] : "001_zoho/server/conf");
        // The host's part: the persistence layer and its tables, then the agent's configuration.
        PersistenceInitializer.initialize(conf.getPath());
        MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(new File(conf, "PC/data-dictionary.xml").toURI().toURL()));
        EARAgentConfiguration.setAgentConfigPath(args.length > 1 ? args[1] : "examples/kmsagent.properties");

        EncryptAgent agent = EncryptAgent.getInstance();
        System.out.println("agent: " + agent.getClass().getSimpleName());
        String cipherText = agent.encrypt("example-orders", "4111 1111 1111 1111", null, false);
        System.out.println("by key token: " + cipherText + " -> " + agent.decrypt("example-orders", cipherText, null, false));
        String searchable = agent.encrypt("example-orders", "alice@example.com", null, true);
        System.out.println("searchable (same each time): " + searchable + " = " + agent.encrypt("example-orders", "alice@example.com", null, true));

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

        try {
            EARKeyManager.generateRequestKeyPair("examplelabel");
        } catch (EARException e) {
            System.out.println("examplelabel has its request key pair from an earlier run: " + e.getErrorCode());
        }
        System.out.println("payload request key: " + new EARKeyManager().getServerPublicKey(null, "examplelabel", null).substring(0, 40) + "...");
        try {
            KMSAgentKeyStoreRSA.getRSAPublicKey(Long.MAX_VALUE);
        } catch (EARException e) {
            System.out.println("an unknown key id is refused: " + e.getErrorCode());
        }
    }
}
