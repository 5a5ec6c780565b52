package com.zoho.onprem.fw.pc.core.components.dbfailover.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * One node of the fail-over cluster as the fail-over service reports it.
 */
@Getter
@Setter
public class FailOverEntity {

    private long nodeId;

    private String nodeName;

    private NodeType nodeType;

    private boolean active;

    public enum NodeType {
        PRIMARY, STANDBY
    }
}
