package example;

import com.zoho.onprem.fw.pc.core.components.multiapp.MultiAppService;

import javax.annotation.Nonnull;

/**
 * The product's part of the multi-app node service (the PCService row "MultiApp" names it): MultiAppService leaves the
 * build version and the web port to the product, and checks every start against the version stored on the node.
 */
public class ExampleAppService extends MultiAppService {

    /** The version of this example product; a node must run the version stored on its row. */
    static final String BUILD_VERSION = "1.0";

    @Nonnull
    @Override
    protected String getBuildVersion() {
        return BUILD_VERSION;
    }
}
