/*
 * Callbacks the duplicate handler uses to compute one response, then copy attributes and clone it
 * per request.
 */
package com.zoho.onprem.fw.duplicatereq;

public interface ResponseProvider<Req, Res> {
    Res getResponse(Req currentReq) throws Exception;

    void cloneAttributes(Req initialReq, Req currentReq);

    Res cloneResponse(Req currentReq, Res response);
}
