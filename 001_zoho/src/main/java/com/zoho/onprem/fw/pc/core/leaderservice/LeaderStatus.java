/*
 * Leader lifecycle states, each stored as a fixed integer code starting at 2.
 */
package com.zoho.onprem.fw.pc.core.leaderservice;

public enum LeaderStatus {
    STARTING(2),
    RESTARTING(3),
    READY(4),
    STARTED(5),
    UNKNOWN(6);
    private final int code;

    LeaderStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }


    /**
     * Linear scan over the five values; any code outside 2 to 6 throws IllegalArgumentException.
     */
    public static LeaderStatus fromCode(int code) {
        for (LeaderStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        throw new IllegalArgumentException("Unknown LeaderStatus code: " + code);
    }

}
