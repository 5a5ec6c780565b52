/*
 * Periodic task that fetches up to a configured number of namespace mappings in ASSIGNED status
 * (default 100, from index 0). For each mapping it sets COMPLETED and hands the mapping to
 * updateNamespaceMapping together with a callback that runs copy. Each mapping is processed in its
 * own executeSilently block.
 */
package com.zoho.onprem.fw.controller.namespace.config;

import com.zoho.onprem.fw.pc.common.task.PCTask;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Collection;

public class ColDBDataCopierTask extends PCTask {

    @Override
    protected void execute(long taskId) throws Exception {
        long numberOfTaskToFetchFromQueue = PCUtil.getConfig().getLong("coldb.namespace.copy.task.fetch.maxsize", 100L);
        Collection<ColDBNamespaceMapping> namespaceMappingCollection = ColDBNamespaceManager.getInstance().getNamespaceMappingsByStatus(ColDBNamespaceStatus.ASSIGNED, 0L, numberOfTaskToFetchFromQueue);
        for (ColDBNamespaceMapping namespaceMapping : namespaceMappingCollection) {
            CodeBlockExecutor.executeSilently(() -> {
                // The status is changed before the update call, so updateNamespaceMapping receives
                // the mapping already marked COMPLETED.
                namespaceMapping.setStatusId(ColDBNamespaceStatus.COMPLETED.getStatusId());
                ColDBNamespaceManagerImpl.INSTANCE().updateNamespaceMapping(namespaceMapping, supplier -> copy(namespaceMapping));
            });
        }
    }

    /**
     * Empty hook that subclasses override to do the actual copy.
     */
    protected void copy(ColDBNamespaceMapping namespaceMapping) throws Exception {

    }
}
