/*
 * Serves create, read, update and delete requests for one entity type, selected by the "action"
 * request parameter. "get" returns entities as a JSON array, "update" loads an entity, applies
 * request values, validates and saves it, "create" builds an entity from the request and returns
 * its new ID, and "delete" validates each loaded entity before deleting. Subclasses supply the
 * entity manager, ID parsing and the JSON and request conversions, while validate and the three
 * handler getters are optional hooks. Any other action value goes to handleAction, whose default
 * throws, which Action turns into a 500 response.
 */
package com.zoho.onprem.fw.action.config;

import com.zoho.onprem.fw.action.Action;
import com.zoho.onprem.fw.action.HttpContentType;
import com.zoho.onprem.fw.action.HttpResponse;
import com.zoho.onprem.fw.action.HttpStatus;
import com.zoho.onprem.fw.action.RequestContext;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerType;
import com.zoho.onprem.fw.entity.converter.ConverterFactory;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.entity.handler.EntityDeletionHandler;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ConfigAction<ID, E extends Entity<ID>, RC extends RequestContext> extends Action<RC> {

    private static final Logger LOGGER = Logger.getLogger(ConfigAction.class.getName());

    @Nonnull
    @Override
    protected HttpResponse executeAction(HttpServletRequest request) throws Exception {
        // A missing parameter gives a 400 response; an unknown value falls through to
        // handleAction.
        String action = request.getParameter("action");
        if (Objects.isNull(action)) {
            return HttpResponse.badRequest("action parameter is missing.");
        }
        switch (action) {
            case "get":
                String idList = request.getParameter("idList");
                Collection<E> entities;
                if (Objects.nonNull(idList)) {
                    // For idList "3,7,3" the split gives "3", "7", "3", and the Set keeps two IDs;
                    // pieces are not trimmed, so " 7" reaches convert as is.
                    Set<ID> ids = Arrays.stream(idList.split(",")).map(this::convert).collect(Collectors.toSet());
                    entities = entityManager().getAll(ids);
                } else {
                    // Without idList every entity the manager holds is returned.
                    entities = entityManager().getAll();
                }
                // The Collection argument selects the JSONArray overload of convertAndGet, which
                // calls the per-entity overload for each element.
                return HttpResponse.create(convertAndGet(entities), HttpContentType.APPLICATION_JSON, HttpStatus.OK);
            case "update":
                String id = request.getParameter("id");
                // The id parameter is not checked here, unlike idList for delete; any exception
                // from convert or getOrThrow ends in Action.handleException.
                E entity = getEntity(convert(id));
                return updateAndGetResp(entity, request);
            case "create":
                entity = convertAndGet(request);
                return createAndGetResp(entity);
            case "delete":
                // Unlike "get", delete requires idList, so a missing list cannot reach deleteAll.
                idList = request.getParameter("idList");
                if (Objects.isNull(idList)) {
                    return HttpResponse.badRequest("idList parameter is missing.");
                }
                Set<ID> ids = Stream.of(idList.split(",")).map(this::convert).collect(Collectors.toSet());
                return deleteAndGetResp(ids);
            default:
                return handleAction(request, action);
        }
    }

    @Nonnull
    private E getEntity(ID id) throws Exception {
        return entityManager().getOrThrow(id);
    }

    private Collection<E> getEntities(@Nonnull Set<ID> ids) throws Exception {
        return entityManager().getAll(ids);
    }

    /**
     * Override to serve extra action names; the default throws UnsupportedOperationException,
     * which Action.execute catches and answers with a 500.
     */
    protected HttpResponse handleAction(HttpServletRequest request, String action) throws Exception {
        LOGGER.log(Level.WARNING, "Unsupported config action type on config action request received, action Type -> {0} ", action);
        throw new UnsupportedOperationException();
    }

    @Nonnull
    protected abstract E applyNewValuesAndGet(HttpServletRequest request, @Nonnull E existingEntity) throws Exception;

    @Nonnull
    protected abstract JSONObject convertAndGet(E entity) throws Exception;

    @Nonnull
    protected abstract E convertAndGet(HttpServletRequest request) throws Exception;

    /**
     * Default accepts everything; returning false makes create, update or delete throw "Invalid
     * data." before the manager is changed.
     */
    protected boolean validate(@Nonnull E entity, @Nonnull ActionType actionType) {
        return true;
    }

    /**
     * Elements are added in the collection's iteration order.
     */
    protected JSONArray convertAndGet(@Nonnull Collection<E> entities) throws Exception {
        JSONArray jsonArray = new JSONArray();
        for (E entity : entities) {
            jsonArray.put(convertAndGet(entity));
        }
        return jsonArray;
    }

    protected HttpResponse createAndGetResp(@Nonnull E entity) throws Exception {
        if (!validate(entity, ActionType.CREATE)) {
            throw new RuntimeException("Invalid data.");
        }
        ID id = entityManager().add(entity, getEntityAdditionHandler());
        // Produces a body such as {"ID":5} for a new entity whose ID is 5.
        JSONObject respJson = new JSONObject().put("ID", id);
        return HttpResponse.create(respJson, HttpContentType.APPLICATION_JSON, HttpStatus.OK);
    }

    protected HttpResponse updateAndGetResp(@Nonnull E existingEntity, HttpServletRequest request) throws Exception {
        // With a cacheable manager the new values are applied to a copy, not to the instance the
        // manager returned; with other manager types that instance itself is edited.
        E cloned = entityManager().getType() == EntityManagerType.CACHEABLE_ENTITY_MANAGER ? ConverterFactory.INSTANCE().getEntityCopier().copyAndGet(existingEntity) : existingEntity;
        E updatedEntity = applyNewValuesAndGet(request, cloned);
        if (!validate(updatedEntity, ActionType.UPDATE)) {
            throw new RuntimeException("Invalid data.");
        }
        entityManager().update(updatedEntity, getEntityUpdateHandler());
        return HttpResponse.ok();
    }

    protected HttpResponse deleteAndGetResp(@Nonnull Set<ID> ids) throws Exception {
        // Every loaded entity is validated before deleteAll runs, so one rejected entity stops the
        // whole batch and nothing is deleted.
        Collection<E> entities = getEntities(ids);
        for (E entity : entities) {
            if (!validate(entity, ActionType.DELETE)) {
                throw new RuntimeException("Invalid data.");
            }
        }
        entityManager().deleteAll(ids, getEntityDeletionHandler());
        return HttpResponse.ok();
    }

    @Nonnull
    protected abstract EntityManager<ID, E> entityManager();

    @Nonnull
    protected abstract ID convert(String value);

    @Nonnull
    protected EntityAdditionHandler<ID, E> getEntityAdditionHandler() {
        return EntityAdditionHandler.getDummyHandler();
    }

    @Nonnull
    protected EntityUpdateHandler<ID, E> getEntityUpdateHandler() {
        return EntityUpdateHandler.getDummyHandler();
    }

    @Nonnull
    protected EntityDeletionHandler<ID, E> getEntityDeletionHandler() {
        return EntityDeletionHandler.getDummyHandler();
    }

    protected enum ActionType {CREATE, UPDATE, DELETE}
}
