/*
 * Replication states, each carrying an integer code returned by getStatus: UNKNOWN 0, SUCCESS 1,
 * FAILURE 3, INPROGRESS 4.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp;

public enum ReplStatus {
    SUCCESS(1),
    FAILURE(3),
    INPROGRESS(4),
    UNKNOWN(0);

    private final Integer status;

    ReplStatus(Integer status){
        this.status = status;
    }

    public int getStatus(){
        return status;
    }

}
