/*
 * Kinds of node, each with a numeric code; Lombok's @Getter generates getType.
 */
package com.zoho.onprem.fw.pc.deployment;

import lombok.Getter;

@Getter
public enum NodeType {
    APP_SERVER(1), CONTROLLER(2), REDIS(3), DEFAULT(0);

    private Integer type;
    NodeType(Integer type) {
        this.type = type;
    }
}
