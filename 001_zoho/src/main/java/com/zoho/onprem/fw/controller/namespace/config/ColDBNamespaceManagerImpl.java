package com.zoho.onprem.fw.controller.namespace.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.zoho.onprem.fw.controller.namespace.config.handlers.NamespaceAdditionHandler;
import com.zoho.onprem.fw.controller.namespace.config.handlers.NamespaceDeletionHandler;
import com.zoho.onprem.fw.controller.namespace.config.handlers.NamespaceUpdateHandler;
import com.zoho.onprem.fw.controller.namespace.config.queue.ColDBDataCleanupTask;
import com.zoho.onprem.fw.controller.namespace.config.queue.NamespaceDeletionQueueEntry;
import com.zoho.onprem.fw.controller.namespace.config.queue.NamespaceDeletionQueueManager;
import com.zoho.onprem.fw.controller.namespace.loadbalancer.ColDBLoadBalancer;
import com.zoho.onprem.fw.controller.namespace.settings.ColDBNamespaceSettings;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.ROEntityManager;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.entity.handler.EntityCustomDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Contains components to perform CRUD operations and add and remove hooks for namespace mappings.
 * Namespace mappings are the links between a DB node and a Namespace
 *
 */
class ColDBNamespaceManagerImpl implements ColDBNamespaceManager {

    /**
     * The single shared instance is created eagerly when the class loads. The private constructor
     * means it can only be reached through INSTANCE().
     */
    private static final ColDBNamespaceManagerImpl INSTANCE = new ColDBNamespaceManagerImpl();
    private final EntityManager<Long, ColDBNamespaceMapping> entityManager;
    private final Function<String, Column> columnGetter = columnName -> Column.getColumn("ColDBNamespaceMapping", columnName);
    private final Function<Long, Criteria> criCreatorByNamespaceId = namespaceId -> new Criteria(columnGetter.apply("NAMESPACE_ID"), namespaceId, QueryConstants.EQUAL);
    private final Function<Long, Criteria> criCreatorByNodeId = nodeId -> new Criteria(columnGetter.apply("NODE_ID"), nodeId, QueryConstants.EQUAL);
    /**
     * Matches the one mapping row for an exact node and namespace pair by AND-ing both equality
     * criteria.
     */
    private final BiFunction<Long, Long, Criteria> criCreatorByNodeIdAndNamespaceId = (nodeId, namespaceId) -> {
        Criteria namespaceCriteria = criCreatorByNamespaceId.apply(namespaceId);
        Criteria nodeIdCriteria = criCreatorByNodeId.apply(nodeId);
        return namespaceCriteria.and(nodeIdCriteria);
    };

    private ColDBNamespaceManagerImpl() {
        this.entityManager = PCEntityManagerFactory.createNonCacheableEntityManager(ColDBNamespaceMapping.class);
    }

    /**
     * Assigns single namespace to single node
     *
     * @param nodeId id of the node to which the namespace has to be assigned
     * @param namespaceId id of the namespace which has to be assigned
     * @param handler contains all the hooks that has to executed during namespace assignment
     * @throws Exception
     */
    @Override
    public void assignNamespaceToNode(@Nonnull Long nodeId, @Nonnull Long namespaceId, @Nonnull NamespaceAdditionHandler<ThrowableSupplier<ColDBNamespaceMapping>> handler) throws Exception {
        // Direct assignment stores the mapping as COMPLETED straight away, not IN_QUEUE.
        final ColDBNamespaceMapping namespaceMapping = ColDBNamespaceMapping.builder().nodeId(nodeId).namespaceId(namespaceId).statusId(ColDBNamespaceStatus.COMPLETED.getStatusId()).build();
        // Adapts the single-mapping hook to the collection-based path. The supplier yields the
        // only added mapping. orElseThrow raises NoSuchElementException if the refetch returns
        // nothing.
        this.addNamespaceMappings(List.of(namespaceMapping), supplier -> handler.afterAdd(() -> supplier.get().stream().findAny().orElseThrow()));
    }

    /**
     * Assigns single namespace to multiple nodes
     *
     * @param nodeIds ids of the nodes to which the namespace has to be assigned
     * @param namespaceId id of the namespace which has to be assigned
     * @param handler contains all the hooks that has to executed during namespace assignment
     * @throws Exception
     */
    @Override
    public void assignNamespaceToNodes(@Nonnull Set<Long> nodeIds, @Nonnull Long namespaceId, @Nonnull NamespaceAdditionHandler<ThrowableSupplier<Collection<ColDBNamespaceMapping>>> handler) throws Exception {
        // Taking a Set means each node gets at most one new mapping per call. Every mapping is
        // created as COMPLETED.
        final List<ColDBNamespaceMapping> namespaceMappings = nodeIds.stream().map(nodeId -> ColDBNamespaceMapping.builder().nodeId(nodeId).namespaceId(namespaceId).statusId(ColDBNamespaceStatus.COMPLETED.getStatusId()).build()).collect(Collectors.toList());
        this.addNamespaceMappings(namespaceMappings, handler);
    }

    /**
     * Assigns multiple namespaces to single node
     *
     * @param nodeId id of the node to which the namespace has to be assigned
     * @param namespaceIds ids of the namespaces which has to be assigned
     * @param handler contains all the hooks that has to executed during namespace assignment
     * @throws Exception
     */
    @Override
    public void assignNamespacesToNode(@Nonnull Long nodeId, @Nonnull Set<Long> namespaceIds, @Nonnull NamespaceAdditionHandler<ThrowableSupplier<Collection<ColDBNamespaceMapping>>> handler) throws Exception {
        // Taking a Set means each namespace is added at most once per call. Every mapping is
        // created as COMPLETED.
        final List<ColDBNamespaceMapping> namespaceMappings = namespaceIds.stream().map(namespaceId -> ColDBNamespaceMapping.builder().nodeId(nodeId).namespaceId(namespaceId).statusId(ColDBNamespaceStatus.COMPLETED.getStatusId()).build()).collect(Collectors.toList());
        this.addNamespaceMappings(namespaceMappings, handler);
    }

    /**
     * Add namespace mappings to the entity manager
     *
     * @param namespaceMappings mappings to be assigned to nodes
     * @param handler contains all the hooks that has to executed during namespace assignment
     * @throws Exception
     */
    private void addNamespaceMappings(Collection<ColDBNamespaceMapping> namespaceMappings, NamespaceAdditionHandler<ThrowableSupplier<Collection<ColDBNamespaceMapping>>> handler) throws Exception {
        // finds and deletes any pending deletions associated with the given nodeIds and namespaceIds
        deleteIfNamespaceInDeletionQueue(namespaceMappings);
        // Queued deletions are processed before the insert, never after. The hook gets a lazy
        // supplier. The modified time is set only after the hook returns, so a throwing hook
        // leaves it unchanged.
        this.entityManager.addAll(namespaceMappings, new EntityAdditionHandler.DefaultHandler<>() {
            @Override
            public void afterAdd(Set<Long> ids) throws Exception {
                // Each get() on this supplier refetches the added rows by their ids.
                handler.afterAdd(() -> ColDBNamespaceManagerImpl.this.entityManager.getAll(ids));
                ColDBNamespaceManagerImpl.this.setModifiedTime();
            }
        });
    }

    /**
     * Forces the processing of any queued deletion of the namespace before adding it to the entity manager
     *
     * @param namespaceMappings mappings whose queued deletions are processed
     * @throws Exception
     */
    protected final void deleteIfNamespaceInDeletionQueue(@Nonnull Collection<ColDBNamespaceMapping> namespaceMappings) throws Exception {
        // One cleanup task is reused for every entry found. Mappings with no queued deletion are
        // skipped.
        ColDBDataCleanupTask task = new ColDBDataCleanupTask();
        for (ColDBNamespaceMapping namespaceMapping : namespaceMappings) {
            Optional<NamespaceDeletionQueueEntry> optional = NamespaceDeletionQueueManager.getInstance().retrieveNamespaceDeletionEntry(namespaceMapping.getNodeId(), namespaceMapping.getNamespaceId());
            optional.ifPresent(task::process);
        }
    }

    protected final void updateNamespaceMapping(@Nonnull ColDBNamespaceMapping namespaceMapping, @Nonnull NamespaceUpdateHandler<ThrowableSupplier<ColDBNamespaceMapping>> handler) throws Exception {
        this.entityManager.update(namespaceMapping, new EntityUpdateHandler.DefaultHandler<>() {
            @Override
            public void afterUpdate(Set<Long> updatedIds) throws Exception {
                // A successful update is expected to report at least one id. An empty set throws
                // before the hook runs and before the modified time is set.
                Long id = updatedIds.stream().findFirst().orElseThrow(RuntimeException::new);
                handler.afterUpdate(() -> ColDBNamespaceManagerImpl.this.entityManager.getOrThrow(id));
                ColDBNamespaceManagerImpl.this.setModifiedTime();
            }
        });
    }

    /**
     * Queued mappings are stored with IN_QUEUE status. Unlike addNamespaceMappings, no pending
     * deletion is processed first.
     */
    @Override
    public void queueNamespacesToAssignToNodes(@Nonnull Collection<NodeNamespaceAssociation> nodeNamespaceAssociations, @Nonnull NamespaceAdditionHandler<ThrowableSupplier<Collection<ColDBNamespaceMapping>>> handler) throws Exception {
        // Build list of mappings
        List<ColDBNamespaceMapping> entities = new ArrayList<>();
        // One row is created per namespace id. For example, node 5 with namespaces [7, 8] yields
        // rows (5, 7) and (5, 8). The ids come from a List, so repeated ids produce repeated rows.
        nodeNamespaceAssociations.forEach(nodeNamespaceAssociation -> nodeNamespaceAssociation.getNamespaceIds().forEach(namespaceId -> {
            ColDBNamespaceMapping namespaceMapping = ColDBNamespaceMapping.builder().nodeId(nodeNamespaceAssociation.getNodeId()).namespaceId(namespaceId).statusId(ColDBNamespaceStatus.IN_QUEUE.getStatusId()).build();
            entities.add(namespaceMapping);
        }));
        this.entityManager.addAll(entities, new EntityAdditionHandler.DefaultHandler<>() {
            @Override
            public void afterAdd(Set<Long> ids) throws Exception {
                handler.afterAdd(() -> ColDBNamespaceManagerImpl.this.entityManager.getAll(ids));
                setModifiedTime();
            }
        });
    }

    @Override
    public void deleteNamespaceFromAllNode(@Nonnull Long namespaceId, @Nonnull NamespaceDeletionHandler handler) throws Exception {
        this.deleteNamespace(() -> criCreatorByNamespaceId.apply(namespaceId), handler);
    }

    @Override
    public void deleteNamespaceByNodeId(@Nonnull Long nodeId, @Nonnull Long namespaceId, @Nonnull NamespaceDeletionHandler handler) throws Exception {
        this.deleteNamespace(() -> criCreatorByNodeIdAndNamespaceId.apply(nodeId, namespaceId), handler);
    }

    /**
     * Matching ids are resolved first because deleteAll works on ids. If nothing matches, nothing
     * is deleted, the handler is not called and the modified time is unchanged.
     */
    private void deleteNamespace(Supplier<Criteria> criteriaSupplier, NamespaceDeletionHandler handler) throws Exception {
        Set<Long> ids = this.retrieveIds(criteriaSupplier.get());
        if (!ids.isEmpty()) {
            this.entityManager.deleteAll(ids, new EntityDeletionHandler.DefaultHandler<>() {
                @Override
                public void afterDelete(Set<Long> longs) throws Exception {
                    handler.afterDelete();
                    ColDBNamespaceManagerImpl.this.setModifiedTime();
                }
            });
        }
    }

    /**
     * Retrieve IDs based on criteria
     *
     * @param criteria where condition
     * @return IDs of rows matching the criteria
     * @throws Exception
     */
    private Set<Long> retrieveIds(Criteria criteria) throws Exception {
        // Only the ID column is selected, since nothing else is read from these rows.
        return this.entityManager.customGet(query -> {
            SelectQuery selQuery = (SelectQuery) query;
            selQuery.addSelectColumn(columnGetter.apply("ID"));
            selQuery.setCriteria(criteria);
        }).getRowsAsStream("ColDBNamespaceMapping").map(row -> row.getLong("ID")).collect(Collectors.toSet());
    }

    /**
     * Moves the entry to the deletion queue
     * NODE and NAMESPACE entry will not be deleted at this point
     * Entity will only be moved from one table to another
     *
     * @param namespaceId NAMESPACE ID
     * @param callbackExecutor Function executed after moving to deletion queue
     * @throws Exception
     */
    @Override
    public void queueNamespaceForDeletion(@Nonnull Long namespaceId, @Nonnull ThrowableBlockExecutor callbackExecutor) throws Exception {
        Criteria criteria = criCreatorByNamespaceId.apply(namespaceId);
        movedToDeletionQueue(criteria, callbackExecutor);
    }

    /**
     * Moves the entry to the queue
     * NODE and NAMESPACE entry will not be deleted at this point
     * Entity will only be moved from one table to another
     *
     * @param nodeNamespaceAssociations Node and Namespaces associated to the node
     * @param callbackExecutor Function executed after moving to deletion queue
     * @throws Exception
     */
    @Override
    public void queueNamespacesForDeletion(@Nonnull Collection<NodeNamespaceAssociation> nodeNamespaceAssociations, @Nonnull ThrowableBlockExecutor callbackExecutor) throws Exception {
        // The criteria of the first association seeds the result, and later ones are OR-ed on. For
        // example, (1, [10, 11]) and (2, [12]) give (NODE_ID=1 AND NAMESPACE_ID IN (10, 11)) OR
        // (NODE_ID=2 AND NAMESPACE_ID IN (12)).
        Criteria finalCri = null;
        for (NodeNamespaceAssociation nodeNamespaceAssociation : nodeNamespaceAssociations) {
            Criteria criteria = new Criteria(Column.getColumn("ColDBNamespaceMapping", "NODE_ID"), nodeNamespaceAssociation.getNodeId(), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ColDBNamespaceMapping", "NAMESPACE_ID"), nodeNamespaceAssociation.getNamespaceIds().toArray(), QueryConstants.IN));
            if (Objects.isNull(finalCri)) {
                finalCri = criteria;
            } else {
                finalCri = finalCri.or(criteria);
            }
        }

        if (Objects.isNull(finalCri)) {
            return;
        }

        movedToDeletionQueue(finalCri, callbackExecutor);
    }

    /**
     * Rows leave the mapping table here and are re-created as deletion queue entries. Node and
     * namespace records are untouched.
     */
    private void movedToDeletionQueue(Criteria criteria, ThrowableBlockExecutor callbackExecutor) throws Exception {
        this.entityManager.customDelete(query -> {
            DeleteQuery delQuery = (DeleteQuery) query;
            delQuery.setCriteria(criteria);
        }, new EntityCustomDeletionHandler.DefaultHandler<>() {

            private Collection<ColDBNamespaceMapping> namespaceMappings;

            @Override
            public void beforeDelete(Set<Long> ids) throws Exception {
                // The mappings must be read before the delete, because by afterDelete the rows are
                // gone and could no longer be fetched.
                this.namespaceMappings = ColDBNamespaceManagerImpl.this.entityManager.getAll(ids);
            }

            @Override
            public void afterDelete(Set<Long> ids) throws Exception {
                // The steps run in order: enqueue the captured mappings, run the caller's
                // callback, then stamp the modified time.
                NamespaceDeletionQueueManager.getInstance().enqueueNamespaceDeletions(this.namespaceMappings);
                callbackExecutor.execute();
                ColDBNamespaceManagerImpl.this.setModifiedTime();
            }
        });
    }

    /**
     * Get associated node ids with respect to a namespace
     *
     * @param namespaceId id of the namespace for which the associated nodes has to be retrieved
     * @return collection of node ids associated with the namespace
     * @throws Exception
     */
    @Override
    @Nonnull
    public Collection<Long> getAssociatedNodeIDsByNamespaceId(@Nonnull Long namespaceId) throws Exception {
        Criteria namespaceIdCri = criCreatorByNamespaceId.apply(namespaceId);
        // Only COMPLETED mappings count as associated; IN_QUEUE and ASSIGNED rows are excluded.
        Criteria statusCriteria = new Criteria(Column.getColumn("ColDBNamespaceMapping", "STATUS"), ColDBNamespaceStatus.COMPLETED.getStatusId(), QueryConstants.EQUAL);
        Criteria criteria = namespaceIdCri.and(statusCriteria);
        return this.entityManager.getAll(() -> criteria).stream().map(ColDBNamespaceMapping::getNodeId).collect(Collectors.toList());
    }

    /**
     * Get associated namespace ids with respect to a node
     *
     * @param nodeId id of the node for which the associated namespaces has to be retrieved
     * @return collection of namespace ids associated with the node
     * @throws Exception
     */
    @Override
    @Nonnull
    public Collection<Long> getAssociatedNamespaceIDsByNodeId(@Nonnull Long nodeId) throws Exception {
        // There is no status filter here, so namespaces in every status are returned.
        final Criteria criteria = criCreatorByNodeId.apply(nodeId);
        return this.entityManager.customGet(query -> {
            SelectQuery selectQuery = (SelectQuery) query;
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(columnGetter.apply("ID"));
            selectQuery.addSelectColumn(columnGetter.apply("NAMESPACE_ID"));
        }).getRowsAsStream("ColDBNamespaceMapping").map(row -> row.getLong("NAMESPACE_ID")).collect(Collectors.toList());
    }

    @Override
    @Nonnull
    public Collection<ColDBNamespaceMapping> getNamespaceMappingsByStatus(@Nonnull ColDBNamespaceStatus status, @Nonnull Long offset, @Nonnull Long limit) throws Exception {
        final Criteria criteria = new Criteria(Column.getColumn("ColDBNamespaceMapping", "STATUS"), status.getStatusId(), QueryConstants.EQUAL);
        return this.entityManager.getAll(() -> criteria).stream().skip(offset).limit(limit).collect(Collectors.toList());
    }

    @Override
    @Nonnull
    public ROEntityManager<Long, ColDBNamespaceMapping> getNamespaceManager() {
        return this.entityManager;
    }

    /**
     * A single timestamp is taken and given to both the settings and the load balancer, so they
     * record the same modified time.
     */
    private void setModifiedTime() {
        Long currentTime = System.currentTimeMillis();
        ColDBNamespaceSettings.getInstance().setModifiedTime(currentTime);
        ColDBLoadBalancer.getInstance().setModifiedTime(currentTime);
    }

    public static ColDBNamespaceManagerImpl INSTANCE() {
        return INSTANCE;
    }
}
