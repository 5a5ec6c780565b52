/*
 * Contract for a stored queue of pending namespace deletions keyed by a node id and namespace id
 * pair. Callers enqueue mappings, page through queued entries, look up or remove a single pair,
 * and count rows. The single-mapping enqueue delegates to the batch form. getInstance returns the
 * shared NamespaceDeletionQueueManagerImpl singleton.
 */
package com.zoho.onprem.fw.controller.namespace.config.queue;

import com.zoho.onprem.fw.controller.namespace.config.ColDBNamespaceMapping;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import javax.annotation.Nonnull;

public interface NamespaceDeletionQueueManager {

    default void enqueueNamespaceDeletion(@Nonnull ColDBNamespaceMapping namespaceMapping) throws Exception {
        enqueueNamespaceDeletions(Collections.singleton(namespaceMapping));
    }

    void enqueueNamespaceDeletions(@Nonnull Collection<ColDBNamespaceMapping> namespaceMappings) throws Exception;

    @Nonnull
    Collection<NamespaceDeletionQueueEntry> retrieveQueuedDeletions(@Nonnull final Integer offset, @Nonnull final Integer limit) throws Exception;

    @Nonnull
    Optional<NamespaceDeletionQueueEntry> retrieveNamespaceDeletionEntry(@Nonnull final Long nodeId, @Nonnull final Long namespaceId) throws Exception;

    void dequeueNamespaceDeletion(@Nonnull final Long nodeId, @Nonnull final Long namespaceId) throws Exception;

    int count() throws Exception;

    static NamespaceDeletionQueueManager getInstance() {
        return NamespaceDeletionQueueManagerImpl.INSTANCE();
    }

}
