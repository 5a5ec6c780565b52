package example;

import com.zoho.ear.agent.kmsagent.util.KMSAgentMaster;
import com.zoho.ear.agent.kmsagent.util.KMSAgentMasterInterface;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * The master key a standalone agent's caller hands in (named in kmsagent.properties): here derived from the pass
 * phrase in the system property example.master.passphrase.
 */
public class ExampleMasterKey implements KMSAgentMasterInterface {

    @Override
    public KMSAgentMaster getMasterKey() {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(
                    System.getProperty("example.master.passphrase", "change me").getBytes(StandardCharsets.UTF_8));
            return new KMSAgentMaster(key, Arrays.copyOf(key, 12), null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
