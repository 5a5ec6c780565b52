/*
 * Pairs one node id with the namespace ids to be queued for assignment to it or removal from it.
 */
package com.zoho.onprem.fw.controller.namespace.config;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import lombok.Builder;
import lombok.Singular;

public class NodeNamespaceAssociation {

    @Nonnull
    private final Long nodeId;
    private final List<Long> namespaceIds;

    @Builder
    NodeNamespaceAssociation(@Nonnull Long nodeId, @Singular("addNamespaceId") List<Long> namespaceIds) {
        Objects.requireNonNull(nodeId, "nodeId is marked non-null but is null");
        this.nodeId = nodeId;
        this.namespaceIds = namespaceIds;
    }

    @Nonnull
    public Long getNodeId() {
        return this.nodeId;
    }

    public List<Long> getNamespaceIds() {
        return namespaceIds;
    }
}
