/*
 * Keeps the namespace deletion queue in the ColDBNamespaceDeletionQueue table through one entity
 * manager held by a private singleton. Enqueueing builds one row per mapping, stamped with the
 * current time, and inserts the batch. Before inserting, it deletes stored rows for the same node
 * and namespace pairs, so a pair already queued is replaced rather than duplicated. Lookup and
 * dequeue filter on both NODE_ID and NAMESPACE_ID, while paging and count go straight through the
 * manager.
 */
package com.zoho.onprem.fw.controller.namespace.config.queue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.fw.controller.namespace.config.ColDBNamespaceMapping;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerFactory;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

class NamespaceDeletionQueueManagerImpl implements NamespaceDeletionQueueManager {

    private final static NamespaceDeletionQueueManagerImpl INSTANCE = new NamespaceDeletionQueueManagerImpl();

    /**
     * Every read, insert and delete in this class runs through this manager against the table
     * mapped by NamespaceDeletionQueueEntry.
     */
    private final EntityManager<Long, NamespaceDeletionQueueEntry> queueManager = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(NamespaceDeletionQueueEntry.class);

    private NamespaceDeletionQueueManagerImpl() {
    }

    @Override
    public void enqueueNamespaceDeletions(@Nonnull Collection<ColDBNamespaceMapping> namespaceMappings) throws Exception {

        List<NamespaceDeletionQueueEntry> listToBeAdded = new ArrayList<>();
        // namespaceIds and nodeIds are appended in step, so index i in both lists names the i-th
        // mapping's pair. The OR-chain in beforeAdd depends on that alignment.
        List<Long> namespaceIds = new ArrayList<>();
        List<Long> nodeIds = new ArrayList<>();
        for (ColDBNamespaceMapping namespaceMapping : namespaceMappings) {
            long nodeId = namespaceMapping.getNodeId();
            long namespaceId = namespaceMapping.getNamespaceId();
            NamespaceDeletionQueueEntry entry = NamespaceDeletionQueueEntry.builder()
                    .namespaceId(namespaceId)
                    .nodeId(nodeId)
                    .deletedAt(System.currentTimeMillis())
                    .build();
            namespaceIds.add(namespaceId);
            nodeIds.add(nodeId);
            listToBeAdded.add(entry);
        }

        // The delete in beforeAdd is driven by the captured id lists, not by its entities
        // argument. Two identical mappings in one batch still insert two rows, since the delete
        // only sees stored rows.
        queueManager.addAll(listToBeAdded, new EntityAdditionHandler.DefaultHandler<Long, NamespaceDeletionQueueEntry>() {
            @Override
            public void beforeAdd(Collection<NamespaceDeletionQueueEntry> entities) throws Exception {
                // Removes queued rows before inserting, so re-enqueuing a pair replaces its row
                // instead of duplicating it. Only stored rows matching an exact node and namespace
                // pair of the batch are matched. For example, enqueuing (1,10) and (2,20)
                // leaves a queued (1,20) in place.
                if (nodeIds.isEmpty()) {
                    // With no mappings the criteria would stay null, so returning early keeps
                    // setCriteria from receiving null.
                    return;
                }
                queueManager.customDelete(query -> {
                    DeleteQuery delQuery = (DeleteQuery) query;
                    Criteria criteria = null;
                    for (int i = 0; i < nodeIds.size(); i++) {
                        Criteria pair = new Criteria(Column.getColumn("ColDBNamespaceDeletionQueue", "NODE_ID"), nodeIds.get(i), QueryConstants.EQUAL)
                                .and(new Criteria(Column.getColumn("ColDBNamespaceDeletionQueue", "NAMESPACE_ID"), namespaceIds.get(i), QueryConstants.EQUAL));
                        // Builds (NODE_ID=n0 AND NAMESPACE_ID=s0) OR (NODE_ID=n1 AND
                        // NAMESPACE_ID=s1) and so on. The first pair seeds the chain because there
                        // is no empty criteria to start from.
                        criteria = criteria == null ? pair : criteria.or(pair);
                    }
                    delQuery.setCriteria(criteria);
                });
            }
        });
    }

    @Nonnull
    @Override
    public Collection<NamespaceDeletionQueueEntry> retrieveQueuedDeletions(@Nonnull Integer offset, @Nonnull Integer limit) throws Exception {
        // No sort is set here, so row order is whatever getAll returns.
        return queueManager.getAll(offset, limit);
    }

    @Nonnull
    @Override
    public Optional<NamespaceDeletionQueueEntry> retrieveNamespaceDeletionEntry(@Nonnull Long nodeId, @Nonnull Long namespaceId) throws Exception {
        // Matching both columns means an entry for the same namespace on another node is not
        // returned.
        return queueManager.get(() -> new Criteria(Column.getColumn("ColDBNamespaceDeletionQueue", "NAMESPACE_ID"), namespaceId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ColDBNamespaceDeletionQueue", "NODE_ID"), nodeId, QueryConstants.EQUAL)));
    }

    @Override
    public void dequeueNamespaceDeletion(@Nonnull Long nodeId, @Nonnull Long namespaceId) throws Exception {
        // Removes every row for the pair, including duplicates inserted by one batch.
        queueManager.customDelete(query -> {
            DeleteQuery delQuery = (DeleteQuery) query;
            Criteria criteria = new Criteria(Column.getColumn("ColDBNamespaceDeletionQueue", "NODE_ID"), nodeId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ColDBNamespaceDeletionQueue", "NAMESPACE_ID"), namespaceId, QueryConstants.EQUAL));
            delQuery.setCriteria(criteria);
        });
    }

    @Override
    public int count() throws Exception {
        return queueManager.getCount();
    }

    public static NamespaceDeletionQueueManagerImpl INSTANCE() {
        return INSTANCE;
    }

}
