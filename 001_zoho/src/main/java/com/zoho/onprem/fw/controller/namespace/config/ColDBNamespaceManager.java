/*
 * Contract for mapping ColDB namespaces to nodes, covering assignment and deletion directly or
 * through a queue, plus lookups by node, namespace or mapping status. getInstance returns the
 * ColDBNamespaceManagerImpl singleton. The task classes use it to page through mappings by status.
 */
package com.zoho.onprem.fw.controller.namespace.config;

import com.zoho.onprem.fw.controller.namespace.config.handlers.NamespaceAdditionHandler;
import com.zoho.onprem.fw.controller.namespace.config.handlers.NamespaceDeletionHandler;
import com.zoho.onprem.fw.entity.ROEntityManager;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.functions.ThrowableSupplier;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;

public interface ColDBNamespaceManager {
    /**
     * The handler receives a supplier that yields the single mapping for this node and namespace.
     */
    void assignNamespaceToNode(@Nonnull Long nodeId, @Nonnull Long namespaceId, @Nonnull NamespaceAdditionHandler<ThrowableSupplier<ColDBNamespaceMapping>> handler) throws Exception;

    /**
     * Assigns one namespace to many nodes, so the handler's supplier yields a collection of
     * mappings.
     */
    void assignNamespaceToNodes(@Nonnull Set<Long> nodeIds, @Nonnull Long namespaceId, @Nonnull NamespaceAdditionHandler<ThrowableSupplier<Collection<ColDBNamespaceMapping>>> handler) throws Exception;

    /**
     * Assigns many namespaces to one node, with the handler's supplier also yielding a collection.
     */
    void assignNamespacesToNode(@Nonnull Long nodeId, @Nonnull Set<Long> namespaceIds, @Nonnull NamespaceAdditionHandler<ThrowableSupplier<Collection<ColDBNamespaceMapping>>> handler) throws Exception;

    /**
     * Queues the associations for assignment instead of assigning them directly; the assigner task
     * later picks up IN_QUEUE mappings.
     */
    void queueNamespacesToAssignToNodes(@Nonnull Collection<NodeNamespaceAssociation> nodeNamespaceAssociations, @Nonnull NamespaceAdditionHandler<ThrowableSupplier<Collection<ColDBNamespaceMapping>>> handler) throws Exception;

    void deleteNamespaceFromAllNode(@Nonnull Long namespaceId, @Nonnull NamespaceDeletionHandler handler) throws Exception;

    void deleteNamespaceByNodeId(@Nonnull Long nodeId, @Nonnull Long namespaceId, @Nonnull NamespaceDeletionHandler handler) throws Exception;

    /**
     * Queues a namespace for deletion and runs the given block executor as part of the call.
     */
    void queueNamespaceForDeletion(@Nonnull Long namespaceId, @Nonnull ThrowableBlockExecutor throwableBlockExecutor) throws Exception;

    void queueNamespacesForDeletion(@Nonnull Collection<NodeNamespaceAssociation> nodeNamespaceAssociations, @Nonnull ThrowableBlockExecutor throwableBlockExecutor) throws Exception;

    @Nonnull
    Collection<Long> getAssociatedNodeIDsByNamespaceId(@Nonnull Long namespaceId) throws Exception;

    @Nonnull
    Collection<Long> getAssociatedNamespaceIDsByNodeId(@Nonnull Long nodeId) throws Exception;

    /**
     * Pages through mappings by status; the tasks pass 0 as the start index and their configured
     * maximum as the limit.
     */
    @Nonnull
    Collection<ColDBNamespaceMapping> getNamespaceMappingsByStatus(@Nonnull ColDBNamespaceStatus namespaceStatus, @Nonnull Long startIndex,@Nonnull Long limit) throws Exception;

    @Nonnull
    ROEntityManager<Long, ColDBNamespaceMapping> getNamespaceManager();

    /**
     * Static access point that returns ColDBNamespaceManagerImpl's singleton.
     */
    static ColDBNamespaceManager getInstance() {
        return ColDBNamespaceManagerImpl.INSTANCE();
    }
}
