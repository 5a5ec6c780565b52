/*
 * Controller-side license request processor whose downgrade step builds no response and returns
 * null.
 */
package com.zoho.onprem.fw.controller.license;

import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.license.AbstractLicenseReqProcessor;

public class AbstractControllerLicReqProcessor extends AbstractLicenseReqProcessor {
    protected PCResponse performDowngrade() {
        return null;
    }
}
