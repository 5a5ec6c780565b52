/*
 * Periodic task that fetches up to a configured number of IN_QUEUE namespace mappings (default
 * 100, from index 0). When the batch is empty it does nothing. Otherwise the manager first checks
 * the batch against the deletion queue, and then preProcess runs once on the batch. Next, each
 * mapping is set to COMPLETED and updated with a callback that runs assignNamespace, and finally
 * postProcess runs once. All three hooks are empty here.
 */
package com.zoho.onprem.fw.controller.namespace.config;

import com.zoho.onprem.fw.pc.common.task.PCTask;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Collection;

/* Assigns namespace mappings queued with status IN_QUEUE */
public class ColDBNamespaceAssignerTask extends PCTask {

    @Override
    protected void execute(long taskId) throws Exception {
        long noOfQueueNamespacesFetch = PCUtil.getConfig().getLong("coldb.namespace.task.fetch.maxsize.from.add.queue", 100L);
        Collection<ColDBNamespaceMapping> namespaceMappingCollection = ColDBNamespaceManager.getInstance().getNamespaceMappingsByStatus(ColDBNamespaceStatus.IN_QUEUE, 0L, noOfQueueNamespacesFetch);
        if (!namespaceMappingCollection.isEmpty()) {
            // handle entries whose namespace is also queued for deletion
            ColDBNamespaceManagerImpl.INSTANCE().deleteIfNamespaceInDeletionQueue(namespaceMappingCollection);
            preProcess(namespaceMappingCollection);
            for (ColDBNamespaceMapping namespaceMapping : namespaceMappingCollection) {
                // Each mapping gets its own executeSilently block, and the status is set before
                // updateNamespaceMapping receives it.
                CodeBlockExecutor.executeSilently(() -> {
                    namespaceMapping.setStatusId(ColDBNamespaceStatus.COMPLETED.getStatusId());
                    ColDBNamespaceManagerImpl.INSTANCE().updateNamespaceMapping(namespaceMapping, supplier -> assignNamespace(namespaceMapping));
                });
            }
            // Runs only once, after the loop has visited every mapping in the batch.
            postProcess(namespaceMappingCollection);
        }
    }

    protected void preProcess(Collection<ColDBNamespaceMapping> colDBNamespaceMappings) throws Exception {

    }

    protected void postProcess(Collection<ColDBNamespaceMapping> colDBNamespaceMappings) throws Exception {

    }

    /**
     * Per-mapping hook that the update call runs as its callback.
     */
    protected void assignNamespace(ColDBNamespaceMapping namespaceMapping) throws Exception {

    }
}
