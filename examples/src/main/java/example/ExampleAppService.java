package example;

import com.zoho.onprem.agent.util.AgentCommonsUtils;
import com.zoho.onprem.fw.pc.core.components.license.LicenseManager;
import com.zoho.onprem.fw.pc.core.components.multiapp.MultiAppService;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.util.DistExecutor;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.toolkit.conf.Config;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * The product's part of the multi-app node service (the PCService row "MultiApp" names it): MultiAppService leaves the
 * build version, the web port and the licence manager to the product, and checks every start against the version
 * stored on the node. On the primary, app nodes over the licence's count go to their grace period at each start.
 */
public class ExampleAppService extends MultiAppService {

    /** The version of this example product; a node must run the version stored on its row. */
    static final String BUILD_VERSION = "1.0";

    /** Days an over-count node keeps running before it is marked as deleted. */
    static final int GRACE_PERIOD_DAYS = 7;

    private final ExampleAppLicenseManager licenseManager = new ExampleAppLicenseManager();

    @Nonnull
    @Override
    protected String getBuildVersion() {
        return BUILD_VERSION;
    }

    /** The https connector's port of the server's conf/server.xml, the port the node's reachability check connects to. */
    @Override
    protected Integer getWebServerPort() {
        return Integer.valueOf(AgentCommonsUtils.getPropertyFromServerXMLFile("port", "https",
            PCUtil.getServerHome().resolve("conf").resolve("server.xml").toString()));
    }

    @Override
    protected Optional<LicenseManager<PCAppNode>> getLicenseManager() {
        return Optional.of(licenseManager);
    }

    @Override
    protected void postInit(Config config) throws Exception {
        super.postInit(config);
        DistExecutor.executeIfPrimary(() -> {
            if (licenseManager.isLicenseViolated()) {
                licenseManager.moveToGracePeriod(GRACE_PERIOD_DAYS);
            }
        });
    }
}
