package com.zoho.onprem.fw.action;

/**
 * The content types of an action's answer.
 */
public enum HttpContentType {

    TEXT_PLAIN("text/plain"),
    APPLICATION_JSON("application/json");

    private final String type;

    HttpContentType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
