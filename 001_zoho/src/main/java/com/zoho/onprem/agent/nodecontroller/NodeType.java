/*
 * Kinds of node, each carrying an Integer code; APP_SERVER uses 1.
 */
package com.zoho.onprem.agent.nodecontroller;

public enum NodeType {

     APP_SERVER(1);

     private Integer type;

     private NodeType(Integer type) {
         this.type = type;
     }

    public Integer getType() {
        return type;
    }

    
}
