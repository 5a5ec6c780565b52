/*
 * Checks app node configuration changes against the parent (primary) role. Creating a parent node
 * when a parent row already exists, or deleting a parent node, is refused with a runtime error
 * carrying an app error code. Any other action passes unchecked, and validate returns true
 * whenever no error is thrown.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.zoho.onprem.fw.entity.DMLAction;
import com.zoho.onprem.fw.pc.core.components.general.config.NodeConfigValidator;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNode;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeDetails;
import com.zoho.onprem.fw.pc.core.components.multiapp.config.node.PCAppNodeService;
import com.zoho.onprem.fw.pc.core.components.multiapp.errorcode.AppErrorCodes;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

public class AppNodeConfigValidator extends NodeConfigValidator<PCAppNode> {

    private static final AppNodeConfigValidator INSTANCE = new AppNodeConfigValidator();

    @Override
    protected boolean validate(PCAppNode node, DMLAction action) throws Exception {

        // CREATE and DELETE are tested independently, and every other action falls through to
        // return true, so a role change made through an update passes without either check.
        if (action.equals(DMLAction.CREATE)) {
            validateCreate(node);
        }
        if (action.equals(DMLAction.DELETE)) {
            validateDelete(node);
        }
        return true;
    }

    protected void validateDelete(PCAppNode node) {
        // The role is compared as an int against the parent type code, so this needs both the node
        // details and the app role to be non-null.
        if (node.getPcAppNodeDetails().getAppRole().intValue() == PCAppNodeDetails.AppRole.PARENT.getType()) {
            throw AppErrorCodes.PRIMARY_APP_CANT_BE_DELETED.getRuntimeError("Primary app cannot be deleted");
        }
    }

    protected void validateCreate(PCAppNode node) {

        if (node.getPcAppNodeDetails().getAppRole().intValue() == PCAppNodeDetails.AppRole.PARENT.getType()) {

            // Asks the node config manager whether any stored row in PCAppServerNodeDetails has
            // APP_ROLE equal to the parent type. The trailing 0 selects equality, and checked
            // exceptions come back unchecked.
            Boolean isPrimaryExists = CodeBlockExecutor
                    .getWithUncheckedException(() -> PCAppNodeService.INSTANCE().getNodeConfigManager()
                            .isExists(() ->
                                    new Criteria(
                                            Column.getColumn("PCAppServerNodeDetails", "APP_ROLE"),
                                            PCAppNodeDetails.AppRole.PARENT.getType(),
                                            // equality comparison
                                            0
                                    )
                            )
                    );

            // For example, creating a parent-role node while a parent row exists throws
            // PRIMARY_APP_ALREADY_EXIST. A non-parent node never reaches the query.
            if (isPrimaryExists) {
                throw AppErrorCodes.PRIMARY_APP_ALREADY_EXIST.getRuntimeError("Primary app already exist");
            }
        }
    }

    public static AppNodeConfigValidator INSTANCE() {
        return INSTANCE;
    }


}
