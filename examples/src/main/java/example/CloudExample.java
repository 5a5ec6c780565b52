/*
 * Runs the encryption agent in cloud mode from start to end. The key server is started and its
 * settings are copied into system properties, persistence is set up, and a fresh refresh token is
 * put on the agent configuration before the agent is obtained. The agent then encrypts by key
 * token and by org, makes and checks an HMAC, uses a common key, archives a key and refuses a
 * wrong key token. Module keys follow, and last a module DEK is fetched over HTTP from KMSServlet
 * in an embedded Jetty. Nested finally blocks stop Jetty and then the key server, even when a step
 * throws.
 */
package example;

import com.zoho.ear.agent.util.KMSServlet;
import com.zoho.ear.agent.util.KeyManagementCache;
import com.zoho.ear.agent.util.KeyManager;
import com.zoho.ear.common.util.EARAgentConfiguration;
import com.zoho.ear.common.util.EARException;
import com.zoho.ear.encryptagent.EncryptAgent;
import com.zoho.ear.encryptagent.module.ModuleEncryptAgent;

import kmsserver.KmsServer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Cloud mode: the agent fetches its keys from the key-server stand-in (started here on localhost; its settings,
 * trust store included, become system properties), and KMSServlet serves module keys from an embedded Jetty, as a
 * servlet container would host it. The module keys are kept in the local PostgreSQL (001_zoho/server/conf).
 */
public class CloudExample {

    public static void main(String[] args) throws Exception {
        KmsServer kms = ExampleHosts.cloud();
        try {
            System.setProperty("service.name", "CloudExample");
            ExampleHosts.persistence();

            String token = kms.newRefreshToken();
            EARAgentConfiguration.setEARRefreshToken(token);
            EncryptAgent agent = EncryptAgent.getInstance();
            System.out.println("agent: " + agent.getClass().getSimpleName() + " against https://localhost:" + kms.getPort());
            String cipherText = agent.encrypt("invoices", "total 42.00", token, false);
            System.out.println("by key token: " + cipherText + " -> " + agent.decrypt("invoices", cipherText, token, false));
            // The current time in milliseconds serves as the org id, so the org differs between
            // runs.
            long orgId = System.currentTimeMillis();
            String orgCipher = agent.encrypt(orgId, "org data", token, false);
            System.out.println("by org " + orgId + ": " + orgCipher + " -> " + agent.decrypt(orgId, orgCipher, token, false));
            String hmac = agent.generateHMACHash("invoices", "signed text", token);
            System.out.println("HMAC " + hmac + " verifies: " + agent.verifyHMACHash("invoices", "signed text", hmac, token));
            String common = agent.encryptWithCommonKey("shared", "CloudExample", "common text", false);
            System.out.println("common key: " + agent.decryptWithCommonKey("shared", "CloudExample", common, false));
            System.out.println("archive key: " + KeyManager.getInstance().archiveKMSKey("invoices", token)
                    + ", old ciphertext still decrypts: " + agent.decrypt("invoices", cipherText, token, false));
            try {
                // The ciphertext was made under the key token "invoices". Decrypting it as
                // "payroll" throws EARException, and its error code is printed.
                agent.decrypt("payroll", cipherText, token, false);
            } catch (EARException e) {
                System.out.println("a wrong key token is refused: " + e.getErrorCode());
            }

            ModuleEncryptAgent module = ModuleEncryptAgent.getInstance();
            System.out.println("module key: " + module.decrypt("notes", orgId, module.encrypt("notes", orgId, "module text")));

            // Port 0 lets the system pick a free port, which is read back from the started
            // server's URI when the module URL is set.
            Server jetty = new Server(0);
            ServletContextHandler context = new ServletContextHandler();
            context.addServlet(KMSServlet.class, "/kms/*");
            jetty.setHandler(context);
            jetty.start();
            try {
                String client = kms.newRefreshToken();
                // This can only run after jetty.start(), because the port is chosen at start. The
                // second refresh token goes both here and into the DEK request.
                EARAgentConfiguration.setKMSModuleURL("http://localhost:" + jetty.getURI().getPort(), client);
                System.out.println("module DEK from KMSServlet: "
                        + KeyManagementCache.getKMSModuleDEK("docs", String.valueOf(orgId), 1, client, "ENC_FE01").getString("key"));
            } finally {
                jetty.stop();
            }
        } finally {
            kms.stop();
        }
    }
}
