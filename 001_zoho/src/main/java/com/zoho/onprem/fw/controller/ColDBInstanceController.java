/*
 * Singleton InstanceController for controller nodes. ControllerService adds it to the node
 * controller task's executables, and it supplies the node list from the controller settings
 * reached through ControllerAPI.
 */
package com.zoho.onprem.fw.controller;

import com.zoho.onprem.fw.controller.node.config.ControllerNode;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.common.component.task.monitor.InstanceController;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Collection;

class ColDBInstanceController extends InstanceController<ControllerNode> {

    private static final ColDBInstanceController INSTANCE = new ColDBInstanceController();

    @Override
    protected Collection<ControllerNode> getAllInActiveInstances() {
        // Every controller node in the settings is returned, not only inactive ones. The throwing
        // lookup runs through executeSilently, so this method declares no checked exception.
        return CodeBlockExecutor.executeSilently((ThrowableSupplier<Collection<ControllerNode>>) () -> ControllerAPI.INSTANCE().getControllerSettings().getAllControllerNodes());
    }

    private ColDBInstanceController() {
    }

    public static ColDBInstanceController INSTANCE() {
        return INSTANCE;
    }

}
