package example;

import com.zoho.onprem.fw.action.RequestContext;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.pc.action.PCSimpleConfigAction;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The product's part common to its config actions over the platform's nodes: the node's fields as JSON in the
 * parameter "data", the node named by the parameter "id" on update. Subclasses give the entity, its manager and the
 * deploy strategy.
 */
abstract class NodeConfigAction<E extends Entity<Long>> extends PCSimpleConfigAction<Long, E, RequestContext> {

    @Nonnull
    @Override
    protected JSONObject retrieveEntityDataForUpdate(HttpServletRequest request) {
        return new JSONObject(request.getParameter("data")).put("nodeId", convert(request.getParameter("id")));
    }

    @Nonnull
    @Override
    protected JSONObject retrieveEntityDataForCreate(HttpServletRequest request) {
        return new JSONObject(request.getParameter("data"));
    }

    @Nonnull
    @Override
    protected Long convert(String value) {
        return Long.valueOf(value);
    }

    @Nonnull
    @Override
    protected RequestContext createRequestContext(HttpServletRequest request) {
        return RequestContext.getDefaultRequestContext();
    }
}
