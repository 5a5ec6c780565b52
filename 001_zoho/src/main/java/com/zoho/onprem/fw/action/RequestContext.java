/*
 * Per-request holder for the servlet request, filled by Action before executeAction runs.
 */
package com.zoho.onprem.fw.action;

import javax.servlet.http.HttpServletRequest;

public class RequestContext {

    private HttpServletRequest request;

    public static RequestContext getDefaultRequestContext() {
        return new RequestContext();
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * Package-private so only Action, in this package, assigns the request.
     */
    void setRequest(HttpServletRequest request) {
        this.request = request;
    }
}
