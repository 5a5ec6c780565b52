/*
 * Drains a batch of queued namespace deletions. execute reads a configured number of entries from
 * the head of the deletion queue and hands each to process. process runs cleanup and then dequeues
 * the entry, both inside CodeBlockExecutor.executeSilently. Because the dequeue comes after
 * cleanup in the same block, an entry whose cleanup throws is not removed and stays queued for a
 * later run.
 */
package com.zoho.onprem.fw.controller.namespace.config.queue;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.pc.common.task.PCTask;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.util.Collection;

public class ColDBDataCleanupTask extends PCTask {

    @Override
    protected void execute(long taskId) throws Exception {

        // The batch size defaults to 100 when the key is unset. Offset 0 reads from the head each
        // run, so progress depends on processed entries being dequeued.
        int limit = PCUtil.getConfig().getInt("coldb.cleanup.task.fetch.maxsize.from.delete.queue", 100);
        Collection<NamespaceDeletionQueueEntry> namespaceDeletionQueueEntries = NamespaceDeletionQueueManager.getInstance().retrieveQueuedDeletions(0, limit);

        for(NamespaceDeletionQueueEntry namespaceDeletionQueueEntry: namespaceDeletionQueueEntries) {
            process(namespaceDeletionQueueEntry);
        }
    }

    public void process(NamespaceDeletionQueueEntry namespaceDeletionQueueEntry) {
        CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) () -> {
            cleanup(namespaceDeletionQueueEntry);
            NamespaceDeletionQueueManager.getInstance().dequeueNamespaceDeletion(namespaceDeletionQueueEntry.getNodeId(), namespaceDeletionQueueEntry.getNamespaceId());
        });
    }

    /**
     * Empty here, so process only dequeues. Work added by overriding this must finish without
     * throwing before the entry is removed.
     */
    protected void cleanup(NamespaceDeletionQueueEntry namespaceDeletionQueueEntry) throws Exception {

    }
}
