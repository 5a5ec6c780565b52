/*
 * Implements ConfigAction's conversion hooks with the converters shared through ConverterFactory,
 * mapping between entities and JSON. Subclasses only supply the JSON taken from a request for
 * create and for update, plus the entity class to instantiate.
 */
package com.zoho.onprem.fw.action.config;

import com.zoho.onprem.fw.action.RequestContext;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.converter.ConverterFactory;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public abstract class SimpleConfigAction<ID, E extends Entity<ID>, RC extends RequestContext> extends ConfigAction<ID, E, RC> {

    @Nonnull
    protected abstract JSONObject retrieveEntityDataForUpdate(HttpServletRequest request) throws Exception;

    @Nonnull
    protected abstract JSONObject retrieveEntityDataForCreate(HttpServletRequest request) throws Exception;

    @Nonnull
    protected abstract Class<E> getEntityClass();

    @Nonnull
    @Override
    protected E applyNewValuesAndGet(HttpServletRequest request, E existingEntity) throws Exception {
        JSONObject requestData = retrieveEntityDataForUpdate(request);
        ConverterFactory.INSTANCE().getJsonToEntityConverter().convert(existingEntity, requestData);
        return existingEntity;
    }

    @Nonnull
    @Override
    protected JSONObject convertAndGet(E entity) throws Exception {
        JSONObject jsonData = new JSONObject();
        ConverterFactory.INSTANCE().getEntityToJsonConverter().convert(entity, jsonData);
        return jsonData;
    }

    @Nonnull
    @Override
    protected E convertAndGet(HttpServletRequest request) throws Exception {
        JSONObject requestData = retrieveEntityDataForCreate(request);
        // Creates an instance of getEntityClass through ConverterUtils, which the JSON-to-entity
        // converter then fills from the create data; ConfigAction validates it afterwards.
        E newInstance = ConverterUtils.newInstance(getEntityClass());
        ConverterFactory.INSTANCE().getJsonToEntityConverter().convert(newInstance, requestData);
        return newInstance;
    }
}
