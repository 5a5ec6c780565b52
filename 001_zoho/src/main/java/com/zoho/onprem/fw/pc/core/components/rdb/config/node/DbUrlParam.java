package com.zoho.onprem.fw.pc.core.components.rdb.config.node;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Id;
import com.zoho.onprem.fw.entity.annotation.JsonKey;
import com.zoho.onprem.fw.entity.annotation.Table;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * One parameter of a database node's JDBC url, a row per name under the node's id (NODE_ID).
 */
@Builder
@Getter
@Table(name = "PCDBUrlParam")
public class DbUrlParam implements Entity<Long>, Serializable {

    private static final long serialVersionUID = 1L;

    @JsonKey(key = "id")
    @Id
    @Column(name = "ID")
    private Long id;

    @JsonKey(key = "nodeId")
    @Column(name = "NODE_ID")
    private Long nodeId;

    @JsonKey(key = "paramName")
    @Column(name = "PARAM_NAME")
    private String paramName;

    @JsonKey(key = "paramValue")
    @Setter
    @Column(name = "PARAM_VALUE")
    private String paramValue;
}
