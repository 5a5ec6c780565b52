/*
 * Handles a downgrade request on an app node. The primary app always refuses, while any other node
 * hands the subclass's file list to the cleanup builder and answers with success. Any exception
 * becomes a failure response carrying the exception message.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp.license;

import com.zoho.onprem.fw.pc.common.component.cleanup.CleanupFilesImpl;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.license.AbstractLicenseReqProcessor;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;

import java.nio.file.Path;
import java.util.List;

public abstract class AbstractAppLicenseReqProcessor extends AbstractLicenseReqProcessor {

    private static final String DOWNGRADE_ERR_MSG_PRIMARY_INSTANCE = "Downgrade action cannot be performed over primary instance";
    private static final String DOWNGRADE_SUCCESS_MESSAGE = "Downgrade action executed successfully";

    @Override
    protected PCResponse performDowngrade() {
        try {
            // This check comes first, so the primary instance returns before its file list is ever
            // requested.
            if (PCAppDistribution.INSTANCE().isPrimaryApp()) {
                return createResponse(false, DOWNGRADE_ERR_MSG_PRIMARY_INSTANCE);
            }
            CleanupFilesImpl.builder().relativeCleanupFileList(getFilesToDelete());
            return createResponse(true, DOWNGRADE_SUCCESS_MESSAGE);
        } catch (Exception ex) {
            return createResponse(false, ex.getMessage());
        }
    }

    protected abstract List<Path> getFilesToDelete();

}
