/*
 * Task outcome with a numeric code: 0 for success, 1 for failure.
 */
package com.zoho.onprem.agent.tasks;

public enum TaskStatus {

    SUCCESS(0), FAILURE(1);

    private Integer code;

    TaskStatus(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

}
