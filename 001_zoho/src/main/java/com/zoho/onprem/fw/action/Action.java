/*
 * Runs each servlet request through a fixed path: build a context with createRequestContext, keep
 * it for the current thread, let the subclass produce an HttpResponse with executeAction, then
 * write that response's status, content type and body as UTF-8. Any exception raised on that path,
 * including a null context, is passed to handleException, and the response it returns is written
 * instead. The stored context is removed in the finally block, so getRequestContext sees it only
 * while executeAction or handleException runs for the same request.
 */
package com.zoho.onprem.fw.action;

import java.io.Writer;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class Action<RC extends RequestContext> extends BaseAction {

    private static final Logger LOGGER = Logger.getLogger(Action.class.getName());

    /**
     * One servlet object serves concurrent requests, so the context is kept per thread rather than
     * in an instance field.
     */
    private final ThreadLocal<RC> requestContextThreadLocal = ThreadLocal.withInitial(() -> null);

    @Override
    protected final void execute(HttpServletRequest req, HttpServletResponse actualResp) throws Exception {
        try {
            RC requestContext = createRequestContext(req);
            // A null context throws NullPointerException here, which the catch below turns into
            // the handleException response.
            Objects.requireNonNull(requestContext, "Request context cannot be null");
            // setRequest is package-private, so this is where the servlet request reaches the
            // context, before executeAction can read it.
            requestContext.setRequest(req);
            requestContextThreadLocal.set(requestContext);
            HttpResponse response = executeAction(req);
            writeResponse(actualResp, response);
        }
        catch (Exception exception) {
            HttpResponse response = handleException(req, exception);
            writeResponse(actualResp, response);
        }
        finally {
            // Clears the context even on failure, so a reused thread never starts with the
            // previous request's context.
            requestContextThreadLocal.remove();
        }
    }

    private void writeResponse(HttpServletResponse actualResp, HttpResponse response) throws Exception {
        actualResp.setStatus(response.getHttpStatus().getCode());
        actualResp.setCharacterEncoding("UTF-8");
        actualResp.setContentType(response.getContentType().getType());
        Writer writer = actualResp.getWriter();
        try {
            // String.valueOf writes a null body as the text "null", and a JSONObject body as its
            // JSON text.
            writer.write(String.valueOf(response.getResp()));
        }
        finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    @Nonnull
    protected abstract HttpResponse executeAction(HttpServletRequest request) throws Exception;

    /**
     * The default sends only a generic 500 text and logs the exception, so exception details stay
     * in the log; subclasses override to map errors to other responses.
     */
    protected HttpResponse handleException(HttpServletRequest req, Exception exception) {
        LOGGER.log(Level.SEVERE, "Unhandled Exception occurred, ERR : ", exception);
        return HttpResponse.internalServerError("Unexpected error occurred!");
    }

    @Nonnull
    protected abstract RC createRequestContext(HttpServletRequest request);

    @SuppressWarnings("unchecked")
    protected final RC getRequestContext() {
        return requestContextThreadLocal.get();
    }
}
