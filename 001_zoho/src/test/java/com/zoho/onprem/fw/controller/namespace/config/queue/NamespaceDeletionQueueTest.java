package com.zoho.onprem.fw.controller.namespace.config.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.onprem.fw.controller.namespace.config.ColDBNamespaceMapping;
import com.zoho.onprem.fw.controller.namespace.config.ColDBNamespaceStatus;
import com.zoho.onprem.fw.entity.EntityTestSupport;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

/**
 * The namespace deletion queue on the local PostgreSQL (table ColDBNamespaceDeletionQueue): mappings queued for
 * deletion as the namespace manager moves them, read back by node and namespace, queued again without a second
 * entry, and taken off the queue. Node and namespace ids are drawn for the run, as the table is shared.
 */
class NamespaceDeletionQueueTest {

  @Test
  void mappingsGoThroughTheDeletionQueue() throws Exception {
    EntityTestSupport.start();
    NamespaceDeletionQueueManager queue = NamespaceDeletionQueueManager.getInstance();
    long nodeId = ThreadLocalRandom.current().nextLong(1_000_000_000L, Long.MAX_VALUE / 2);
    long first = nodeId + 1;
    long second = nodeId + 2;
    ColDBNamespaceMapping mapping = mapping(nodeId, first);

    long before = System.currentTimeMillis();
    queue.enqueueNamespaceDeletions(List.of(mapping, mapping(nodeId, second)));
    NamespaceDeletionQueueEntry entry = queue.retrieveNamespaceDeletionEntry(nodeId, first).orElseThrow();
    assertEquals(first, entry.getNamespaceId());
    assertTrue(entry.getDeletedAt() >= before);
    assertTrue(queue.retrieveNamespaceDeletionEntry(nodeId, second).isPresent());
    assertTrue(queue.retrieveNamespaceDeletionEntry(first, nodeId).isEmpty(), "node and namespace are not interchangeable");

    // Queued again, the pair keeps a single entry.
    queue.enqueueNamespaceDeletion(mapping);
    assertEquals(1, queue.retrieveQueuedDeletions(0, queue.count()).stream()
        .filter(queued -> queued.getNodeId() == nodeId && queued.getNamespaceId() == first).count());

    queue.dequeueNamespaceDeletion(nodeId, first);
    assertTrue(queue.retrieveNamespaceDeletionEntry(nodeId, first).isEmpty());
    assertTrue(queue.retrieveNamespaceDeletionEntry(nodeId, second).isPresent(), "only the dequeued pair leaves");
    queue.dequeueNamespaceDeletion(nodeId, second);
    assertTrue(queue.retrieveNamespaceDeletionEntry(nodeId, second).isEmpty());

    // Queuing (node, second) and (node + 3, first) leaves the queued (node, first) in place.
    queue.enqueueNamespaceDeletion(mapping);
    queue.enqueueNamespaceDeletions(List.of(mapping(nodeId, second), mapping(nodeId + 3, first)));
    assertTrue(queue.retrieveNamespaceDeletionEntry(nodeId, first).isPresent(), "a pair only crossing the batch's pairs stays");
    queue.dequeueNamespaceDeletion(nodeId, first);
    queue.dequeueNamespaceDeletion(nodeId, second);
    queue.dequeueNamespaceDeletion(nodeId + 3, first);
  }

  private static ColDBNamespaceMapping mapping(long nodeId, long namespaceId) {
    return ColDBNamespaceMapping.builder().nodeId(nodeId).namespaceId(namespaceId)
        .statusId(ColDBNamespaceStatus.COMPLETED.getStatusId()).build();
  }
}
