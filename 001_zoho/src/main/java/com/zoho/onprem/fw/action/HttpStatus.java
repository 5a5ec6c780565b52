package com.zoho.onprem.fw.action;

/**
 * The HTTP status codes an action answers with.
 */
public enum HttpStatus {

    OK(200),
    BAD_REQUEST(400),
    INTERNAL_SERVER_ERROR(500);

    private final int code;

    HttpStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
