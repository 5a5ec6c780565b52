/*
 * Holds a response body, content type and status that Action.writeResponse copies onto the servlet
 * response. The static factories fix the type to plain text for common statuses, and create lets
 * any combination be built.
 */
package com.zoho.onprem.fw.action;

public class HttpResponse {

    /**
     * Any object is accepted; it is written with String.valueOf, so a JSONObject is sent as its
     * JSON text.
     */
    private final Object resp;
    private final HttpContentType contentType;
    private final HttpStatus httpStatus;

    /**
     * The empty-string body produces a 200 response with zero-length plain text.
     */
    public static HttpResponse ok() {
        return create("", HttpContentType.TEXT_PLAIN, HttpStatus.OK);
    }

    public static HttpResponse ok(String message) {
        return create(message, HttpContentType.TEXT_PLAIN, HttpStatus.OK);
    }

    public static HttpResponse internalServerError(String errorMessage) {
        return create(errorMessage, HttpContentType.TEXT_PLAIN, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    public static HttpResponse badRequest(String errorMessage) {
        return create(errorMessage, HttpContentType.TEXT_PLAIN, HttpStatus.BAD_REQUEST);
    }

    public Object getResp() {
        return resp;
    }

    public HttpContentType getContentType() {
        return contentType;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    private HttpResponse(Object resp, HttpContentType contentType, HttpStatus httpStatus) {
        this.resp = resp;
        this.contentType = contentType;
        this.httpStatus = httpStatus;
    }

    /**
     * The only factory that sets a content type other than plain text, for example JSON for
     * ConfigAction's results.
     */
    public static HttpResponse create(Object resp, HttpContentType contentType, HttpStatus httpStatus) {
        return new HttpResponse(resp, contentType, httpStatus);
    }
}
