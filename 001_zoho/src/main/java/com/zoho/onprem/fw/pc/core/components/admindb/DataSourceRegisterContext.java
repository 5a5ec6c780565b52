/*
 * Supplies fixed settings for datasource auto-registration: the deploy-and-autoregister strategy,
 * the database server type, and the serialized file name that DataSourceAutoRegister checks for
 * and deletes.
 */
package com.zoho.onprem.fw.pc.core.components.admindb;

import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.core.components.admindb.ds.DatasourceEntity;
import com.zoho.onprem.fw.pc.deployment.DeployStrategy;
import com.zoho.onprem.fw.pc.deployment.RegisterContext;

public class DataSourceRegisterContext implements RegisterContext {
    private static final DataSourceRegisterContext INSTANCE = new DataSourceRegisterContext();

    private DataSourceRegisterContext() {
    }

    @Override
    public DeployStrategy.DeployType getDeployType() {
        return DeployStrategy.DeployType.DEPLOY_AND_AUTOREGISTER;
    }

    @Override
    public String getSerializedFileRelativePath() {
        // Evaluates to "datasource_DatasourceEntity_serialized.txt", relative to the server home;
        // renaming DatasourceEntity changes which file is looked for.
        return "datasource_" + DatasourceEntity.class.getSimpleName() + "_serialized.txt";
    }

    @Override
    public ServerType getServerType() {
        return ServerType.DATABASE;
    }

    public static DataSourceRegisterContext getINSTANCE() {
        return INSTANCE;
    }
}
