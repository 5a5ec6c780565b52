/*
 * Optional username and password for a node, stored in PCNodeCredential with NODE_ID as the
 * primary key, so each node has at most one credential row. It is reached through the one-to-one
 * join in NodeConnectionDetails, and either field may be null.
 */
package com.zoho.onprem.fw.pc.common.component.config.entity;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Id;
import com.zoho.onprem.fw.entity.annotation.JsonKey;
import com.zoho.onprem.fw.entity.annotation.Table;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
@Table(name = "PCNodeCredential")
public class NodeCredential implements Entity<Long> {

    /**
     * The id column is NODE_ID, but JSON exposes it under credentialId rather than nodeId.
     */
    @JsonKey(key = NodeJsonKeys.CREDENTIAL_ID)
    @Id
    @Column(name = "NODE_ID")
    private Long id;

    @Nullable
    @JsonKey(key = NodeJsonKeys.USERNAME)
    @Column(name = "USERNAME")
    private String username;

    @Nullable
    @JsonKey(key = NodeJsonKeys.PASSWORD)
    @Column(name = "PASSWORD")
    private String password;
}
