/*
 * Entity row linking one node id to one namespace id, stored in the ColDBNamespaceMapping table
 * with ID as its identifier. The status is kept as the integer from the STATUS column and turned
 * into a ColDBNamespaceStatus only when asked.
 */
package com.zoho.onprem.fw.controller.namespace.config;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;

import lombok.Builder;

@Table(name = "ColDBNamespaceMapping")
public class ColDBNamespaceMapping implements Entity<Long> {

    @Column(name = "ID", isIdentifier = true)
    private Long id;

    @Column(name = "NODE_ID")
    private Long nodeId;

    @Column(name = "NAMESPACE_ID")
    private Long namespaceId;

    @Column(name = "STATUS")
    private Integer statusId;

    /**
     * The Integer is unboxed for the lookup, so a null status id throws NullPointerException, and
     * an unlisted number throws the unknown-status error.
     */
    public ColDBNamespaceStatus getStatus() {
        return ColDBNamespaceStatus.getStatus(this.statusId);
    }

    /**
     * Package-private builder; new mappings leave id null.
     */
    @Builder
    ColDBNamespaceMapping(Long id, Long nodeId, Long namespaceId, Integer statusId) {
        this.id = id;
        this.nodeId = nodeId;
        this.namespaceId = namespaceId;
        this.statusId = statusId;
    }

    @Override
    public Long getId() {
        return id;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public Long getNamespaceId() {
        return namespaceId;
    }

    public Integer getStatusId() {
        return this.statusId;
    }
    
    /**
     * Package-private, so only code in this package can change a mapping's status.
     */
    void setStatusId(Integer statusId) {
        this.statusId = statusId;
    }
}
