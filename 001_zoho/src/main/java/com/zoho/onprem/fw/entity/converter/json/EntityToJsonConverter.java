/*
 * Serialises an entity into a JSONObject that the caller supplies as the conversion target. Column
 * fields are read reflectively, passed through the value transformer and stored under their JSON
 * key. A single reference becomes a nested JSONObject and a reference collection becomes a
 * JSONArray. Each referenced entity is written by calling the inherited convert again with a fresh
 * JSONObject and the same value transformer, so nesting depth follows the entity graph. One shared
 * instance is used, reached through INSTANCE().
 */
package com.zoho.onprem.fw.entity.converter.json;

import com.zoho.onprem.fw.entity.ConversionStrategy;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.ValueTransformer;
import com.zoho.onprem.fw.entity.converter.AbstractColumnConverter;
import com.zoho.onprem.fw.entity.converter.ConversionState;
import com.zoho.onprem.fw.entity.converter.ConverterParams;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.entity.converter.join.JoinParams;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONObject;

class EntityToJsonConverter extends AbstractJsonConverter{

    /**
     * Built during class initialisation before LOGGER is assigned, so the constructor and create()
     * must not log.
     */
    private static final EntityToJsonConverter INSTANCE = create();
    private static final Logger LOGGER = Logger.getLogger(EntityToJsonConverter.class.getName());

    @Override
    protected void handleColumnField(@Nonnull AbstractColumnConverter.ColumnType columnType, @Nonnull Object sourceObject, @Nonnull Field columnField, @Nonnull String columnName, @Nonnull ConverterParams<ConversionState, JSONObject> converterParams, boolean skipIfNull) throws Exception {
        String key = getKey(columnField);
        JSONObject entityJson = converterParams.getTarget();
        ValueTransformer valueTransformer = converterParams.getValueTransformer();
        Object value = ConverterUtils.getValue(columnField, sourceObject);
        // skipIfNull is not consulted: a null transformed value still reaches put, and org.json
        // drops the key on a null value rather than storing JSONObject.NULL.
        Object transformedValue = transformValue(columnType, valueTransformer, key, columnName, value);
        entityJson.put(key, transformedValue);
        LOGGER.log(Level.FINE, "Converted column field: {0} with value: {1}", new Object[]{key, transformedValue});
    }

    @Override
    protected final void handleSingleElJoin(@Nonnull ConverterParams<ConversionState, JSONObject> converterParams, @Nonnull JoinParams joinParams) throws Exception {
        Field refField = converterParams.getField();
        Entity<?> entity = converterParams.getEntity();
        String key = getKey(refField);
        Object refEntityObject = ConverterUtils.getValue(refField,entity);
        if(Objects.isNull(refEntityObject)){
            // The (Object) cast selects the put(String, Object) overload; with a null value
            // org.json removes the key, so an absent reference leaves the key out of the output.
            converterParams.getTarget().put(key, (Object) null);
            LOGGER.log(Level.FINE, "No reference entity found for field: {0}, setting value to null", key);
        }
        else{
            JSONObject refEntityJson = handleJoinAndGet(refEntityObject, converterParams);
            converterParams.getTarget().put(key, refEntityJson);
            LOGGER.log(Level.FINE, "Converted single reference entity field: {0} with value: {1}", new Object[]{key, refEntityJson});
        }
    }

    @Override
    protected final void handleMultiElJoin(@Nonnull ConverterParams<ConversionState, JSONObject> converterParams, @Nonnull JoinParams joinParams) throws Exception {
        Field collectionField = converterParams.getField();
        Entity<?> entity = converterParams.getEntity();
        String key = getKey(collectionField);
        Collection<?> refEntityCollection = (Collection<?>) ConverterUtils.getValue(collectionField, entity);
        // A null collection and an empty one are treated alike, so an empty list never appears as
        // [] in the JSON.
        if(Objects.isNull(refEntityCollection)|| refEntityCollection.isEmpty()){
            converterParams.getTarget().put(key, (Object) null);
            LOGGER.log(Level.FINE, "No reference entities found for field: {0}, setting value to null", key);
        }
        else {
            JSONArray refEntities = new JSONArray();
            // Elements are converted one by one in the collection's iteration order, so the array
            // keeps that order.
            for(Object refEntityObj: refEntityCollection){
                JSONObject refEntityJson = handleJoinAndGet(refEntityObj, converterParams);
                refEntities.put(refEntityJson);
            }
            converterParams.getTarget().put(key, refEntities);
            LOGGER.log(Level.FINE, "Converted collection of reference entities field: {0} with value: {1}", new Object[]{key, refEntities});
        }
    }

    /**
     * Casts the referenced object to Entity through ConverterUtils.typecastAndGet and writes it
     * into a new JSONObject by recursive convert; the caller then attaches the result to the
     * parent's target under the field key.
     */
    private JSONObject handleJoinAndGet(Object refEntityObject ,ConverterParams<ConversionState, JSONObject> converterParams) throws Exception {
        Entity<?> refEntity = ConverterUtils.typecastAndGet(Entity.class,refEntityObject);
        JSONObject refEntityJson = new JSONObject();
        convert(refEntity, refEntityJson, converterParams.getValueTransformer());
        LOGGER.log(Level.FINE, "Converted reference entity: {0} to JSON: {1}", new Object[]{refEntity.getClass().getName(), refEntityJson});
        return refEntityJson;
    }


    @Override
    @Nonnull
    protected ConversionStrategy getConversionStrategy() {
        return ConversionStrategy.ENTITY_TO_JSON;
    }

    private EntityToJsonConverter(){}

    private static EntityToJsonConverter create(){
        return new EntityToJsonConverter();
    }

    static EntityToJsonConverter INSTANCE(){
        return INSTANCE;
    }
}
