/*
 * Connection settings for one node, stored in PCNodeConnectionDetails and keyed by the same node
 * id as its PCNode row. Annotations map each field to a column and a JSON key. The credential row
 * is joined one-to-one on NODE_ID with all cascades and may be absent. Lombok generates the
 * builder, the getters and the setters.
 */
package com.zoho.onprem.fw.pc.common.component.config.entity;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Cascade;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Id;
import com.zoho.onprem.fw.entity.annotation.Join;
import com.zoho.onprem.fw.entity.annotation.JoinColumn;
import com.zoho.onprem.fw.entity.annotation.JoinTable;
import com.zoho.onprem.fw.entity.annotation.JoinType;
import com.zoho.onprem.fw.entity.annotation.JsonKey;
import com.zoho.onprem.fw.entity.annotation.Table;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
@Table(name = "PCNodeConnectionDetails")
public class NodeConnectionDetails implements Entity<Long> {


    /**
     * This holds the owning PCNode's ID, because PCNode joins its ID column to this NODE_ID.
     */
    @JsonKey(key = NodeJsonKeys.NODE_ID)
    @Id
    @Column(name = "NODE_ID")
    private Long id;

    @JsonKey(key = NodeJsonKeys.SSL_ID)
    @Column(name = "SSL_ID")
    private Long sslId;

    @JsonKey(key = "serverId")
    @Column(name = "SERVER_ID")
    private Long serverId;

    @JsonKey(key = NodeJsonKeys.PORT)
    @Column(name = "PORT")
    private Integer port;

    /**
     * The generated getter is suppressed so that the null-tolerant isSecureConnection below is the
     * only reader.
     */
    @Getter(AccessLevel.NONE)
    @JsonKey(key = NodeJsonKeys.IS_SECURE_CONNECTION)
    @Column(name = "SECURE_CONNECTION")
    private Boolean secureConnection;

    @JsonKey(key = NodeJsonKeys.CREDENTIAL)
    @Join(joinType = JoinType.ONE_TO_ONE, cascades = Cascade.ALL, nullable = true,
            joinTables = @JoinTable(joinColumns = @JoinColumn(localColumn = "NODE_ID", refColumn = "NODE_ID"), entityClass = NodeCredential.class))
    private NodeCredential nodeCredential;

    /**
     * Boolean.TRUE.equals treats an unset (null) column as false and avoids an unboxing exception.
     */
    public final boolean isSecureConnection () {
        return Boolean.TRUE.equals(secureConnection);
    }

}
