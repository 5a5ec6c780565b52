/*
 * Row of the ColDBNamespaceDeletionQueue table recording that a namespace on a node awaits cleanup
 * and when it was queued. Lombok generates a builder and getters, and the ID column is the
 * identifier.
 */
package com.zoho.onprem.fw.controller.namespace.config.queue;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
@Table(name = "ColDBNamespaceDeletionQueue")
public class NamespaceDeletionQueueEntry implements Entity<Long> {

    @Column(name = "ID", isIdentifier = true)
    private Long id;

    @Column(name = "NAMESPACE_ID")
    private Long namespaceId;

    @Column(name = "NODE_ID")
    private Long nodeId;

    @Column(name = "DELETED_AT")
    private Long deletedAt;

}
