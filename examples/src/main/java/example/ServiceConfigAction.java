package example;

import com.zoho.onprem.fw.action.RequestContext;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.action.PCSimpleConfigAction;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;
import com.zoho.onprem.fw.pc.core.service.ServiceEntity;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The host's config action over the platform's service rows (table PCService, {@link ServiceEntity}): get, create,
 * update and delete as ConfigAction answers them, "deploy" as PCSimpleConfigAction does. The entity's fields come as
 * JSON in the request parameter "data" (keys id, order, isEnabled, serviceName, className).
 */
public class ServiceConfigAction extends PCSimpleConfigAction<Long, ServiceEntity, RequestContext> {

    private final EntityManager<Long, ServiceEntity> services = PCEntityManagerFactory.createNonCacheableEntityManager(ServiceEntity.class);

    /** The whole entity as JSON, with the id of the row named by the parameter "id" (a key left out becomes null). */
    @Nonnull
    @Override
    protected JSONObject retrieveEntityDataForUpdate(HttpServletRequest request) {
        return new JSONObject(request.getParameter("data")).put("id", convert(request.getParameter("id")));
    }

    @Nonnull
    @Override
    protected JSONObject retrieveEntityDataForCreate(HttpServletRequest request) {
        return new JSONObject(request.getParameter("data"));
    }

    @Nonnull
    @Override
    protected Class<ServiceEntity> getEntityClass() {
        return ServiceEntity.class;
    }

    @Nonnull
    @Override
    protected EntityManager<Long, ServiceEntity> entityManager() {
        return services;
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
