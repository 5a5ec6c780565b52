/*
 * Base for PC actions: the final executeAction hands each request straight to performAction, so
 * subclasses supply only that method and cannot change the dispatch.
 */
package com.zoho.onprem.fw.pc.action;

import com.zoho.onprem.fw.action.Action;
import com.zoho.onprem.fw.action.HttpResponse;
import com.zoho.onprem.fw.action.RequestContext;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

public abstract class PCAction<RC extends RequestContext> extends Action<RC> {

    protected final @Nonnull
    HttpResponse executeAction(HttpServletRequest request) throws Exception {
        return performAction(request);
    }

    protected abstract HttpResponse performAction(HttpServletRequest request) throws Exception;
}
