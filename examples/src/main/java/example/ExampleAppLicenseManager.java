package example;

import com.zoho.onprem.fw.pc.core.components.multiapp.license.AbstractAppLicenseManager;

/**
 * The example product's node-count licence: one app node. No setting, row or date changes the count.
 */
public class ExampleAppLicenseManager extends AbstractAppLicenseManager {

    static final int ALLOWED_APP_NODES = 1;

    @Override
    public Boolean isLicenseExpired() {
        return false;
    }

    @Override
    public Boolean isEnabled() {
        return true;
    }

    @Override
    public Integer getAllowedNodesCount() {
        return ALLOWED_APP_NODES;
    }

    @Override
    protected String getLicenseReqProcessorName() {
        return "EXAMPLE_LICENSE_PROCESSOR";
    }
}
