/*
 * Fills an entity from a JSONObject held as the conversion target. Each column value is looked up
 * by its JSON key, coerced to the field's boxed type through its string form, run through the
 * value transformer and set reflectively. For a join field, findPresentJoin picks a join table
 * when the field's key is present. The nested object, or each element of the array, becomes a new
 * instance of that table's entity class, filled by recursive convert. A missing key, JSON null or
 * empty array sets the field to null.
 */
package com.zoho.onprem.fw.entity.converter.json;

import com.zoho.onprem.fw.entity.ConversionStrategy;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.converter.AbstractColumnConverter;
import com.zoho.onprem.fw.entity.converter.ConversionState;
import com.zoho.onprem.fw.entity.converter.ConverterParams;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.entity.converter.join.JoinParams;
import com.zoho.onprem.fw.entity.converter.join.JoinTable;
import com.zoho.onprem.fw.errorcode.impl.CommonErrorCodes;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONObject;

class JsonToEntityConverter extends AbstractJsonConverter{

    /**
     * Created during class initialisation before LOGGER is set, so create() and the constructor
     * must not log.
     */
    private static final JsonToEntityConverter INSTANCE = create();
    private static final Logger LOGGER = Logger.getLogger(JsonToEntityConverter.class.getName());

    @Override
    protected void handleColumnField(@Nonnull AbstractColumnConverter.ColumnType columnType,
                                     @Nonnull Object parentObjectOfColumn,
                                     @Nonnull Field columnField,
                                     @Nonnull String columnName,
                                     @Nonnull ConverterParams<ConversionState, JSONObject> converterParams,
                                     boolean skipIfNull) throws Exception {
        JSONObject entityJson = converterParams.getTarget();
        String key = getKey(columnField);
        // opt returns null for a missing key; convertAndGet maps both that and JSONObject.NULL to
        // null.
        Object value = entityJson.opt(key);
        // Only the boxed types Integer, Long, Boolean, String and Double are handled; a primitive
        // field such as int reports int.class, matches none and throws.
        Object fieldData = convertAndGet(value,columnField.getType());
        Object transformedValue = transformValue(columnType, converterParams.getValueTransformer(), key, columnName, fieldData);
        ConverterUtils.setValue(columnField,parentObjectOfColumn,transformedValue);
        LOGGER.log(Level.FINE, "Converted column field: {0} with value: {1}", new Object[]{key, transformedValue});
    }

    /**
     * Coerces by printing the value with String.valueOf and parsing it into the requested type.
     * For example a JSON number 42 for a Long field gives "42" and then 42L, while 3.5 for an
     * Integer field makes Integer.valueOf throw NumberFormatException. Boolean.valueOf yields true
     * only for the text true in any case, so "yes" or 1 become false. A nested object or array
     * sent to a String field is stored as its JSON text.
     */
    private static <T> T convertAndGet(Object value,Class<T> clazz){
        if(value == null || JSONObject.NULL.equals(value)){
            return null;
        }
        var data = String.valueOf(value);
        if(clazz.equals(Integer.class)){
            return clazz.cast(Integer.valueOf(data));
        }
        if(clazz.equals(Long.class)){
            return clazz.cast(Long.valueOf(data));
        }
        if(clazz.equals(Boolean.class)){
            return clazz.cast(Boolean.valueOf(data));
        }
        if(clazz.equals(String.class)){
            return clazz.cast(data);
        }
        if(clazz.equals(Double.class)){
            return clazz.cast(Double.valueOf(data));
        }
        // Any other target type ends here with a runtime error from UNKNOWN_TYPE_ERROR naming the
        // type.
        throw CommonErrorCodes.UNKNOWN_TYPE_ERROR.getRuntimeError("Unsupported class type, Type :: "+clazz.getTypeName());
    }

    @Override
    protected final void handleSingleElJoin(@Nonnull ConverterParams<ConversionState, JSONObject> converterParams, @Nonnull JoinParams joinParams) throws Exception {
        Field refField = converterParams.getField();
        Entity<?> entity = converterParams.getEntity();
        // A null holder means the field's JSON key is absent from the target or there are no join
        // tables.
        TableHolder tableHolder = findPresentJoin(joinParams.getJoinTables(), converterParams);
        if(Objects.isNull(tableHolder)) {
            ConverterUtils.setValue(refField,entity,null);
            LOGGER.log(Level.FINE, "No join table found for field: {0}, setting value to null", refField.getName());
        }
        else {
            // optJSONObject also yields null when the key holds JSONObject.NULL or a non-object
            // such as an array, so those cases clear the field too.
            JSONObject refEntityJson = converterParams.getTarget().optJSONObject(tableHolder.tableKeyName);
            if(Objects.isNull(refEntityJson)){
                ConverterUtils.setValue(refField,entity,null);
                LOGGER.log(Level.FINE, "Join table found for field: {0}, but JSON object is null, setting value to null", refField.getName());
            }
            else{
                // A fresh entity of the join table's class is filled by recursive convert with the
                // nested object as its target, then assigned to the reference field.
                Entity<?> refEntity = ConverterUtils.newInstance(tableHolder.joinTable.getEntityClass());
                convert(refEntity, refEntityJson, converterParams.getValueTransformer());
                ConverterUtils.setValue(refField,entity,refEntity);
                LOGGER.log(Level.FINE, "Converted single join field: {0} with value: {1}", new Object[]{refField.getName(), refEntity});
            }
        }
    }

    @Override
    protected final void handleMultiElJoin(@Nonnull ConverterParams<ConversionState, JSONObject> converterParams, @Nonnull JoinParams joinParams) throws Exception {
        Field refCollectionField = converterParams.getField();
        Entity<?> entity = converterParams.getEntity();
        TableHolder tableHolder = findPresentJoin(joinParams.getJoinTables(), converterParams);
        if(Objects.isNull(tableHolder)){
            ConverterUtils.setValue(refCollectionField,entity,null);
            LOGGER.log(Level.FINE, "No join table found for collection field: {0}, setting value to null", refCollectionField.getName());
        }
        else {
            JSONArray refEntities =  converterParams.getTarget().optJSONArray(tableHolder.getTableKeyName());
            // A missing, null or empty array all clear the field instead of setting an empty list.
            if(!(Objects.isNull(refEntities) || refEntities.isEmpty())){
                List<Entity<?>> refEntitiesList = new ArrayList<>();
                for(int i = 0 ; i < refEntities.length(); i++){
                    // getJSONObject throws a JSONException when an element is not an object, which
                    // aborts the whole conversion rather than skipping that element.
                    JSONObject refEntityJson = refEntities.getJSONObject(i);
                    Entity<?> refEntity = ConverterUtils.newInstance(tableHolder.joinTable.getEntityClass());
                    convert(refEntity, refEntityJson, converterParams.getValueTransformer());
                    refEntitiesList.add(refEntity);
                }
                ConverterUtils.setValue(refCollectionField,entity,refEntitiesList.isEmpty() ? null : refEntitiesList);
                LOGGER.log(Level.FINE, "Converted multi-join collection field: {0} with value: {1}", new Object[]{refCollectionField.getName(), refEntitiesList});
            }
            else{
                ConverterUtils.setValue(refCollectionField,entity,null);
                LOGGER.log(Level.FINE, "Join table found for collection field: {0}, but JSON array is null or empty, setting value to null", refCollectionField.getName());
            }

        }
    }
    /**
     * The key comes from converterParams.getField() and not from the join table, so every holder
     * carries the same key; the result is the first join table in iteration order when the target
     * has that key, otherwise null.
     */
    private TableHolder findPresentJoin(Collection<JoinTable> joinTables,ConverterParams<ConversionState,JSONObject> converterParams){
        var tableHolder = joinTables.stream().map(joinTable -> {
                    var key = getKey(converterParams.getField());
                    return TableHolder.create(joinTable,key);
                })
                .filter(tabHolder -> converterParams.getTarget().has(tabHolder.getTableKeyName())).findFirst().orElse(null);
        LOGGER.log(Level.FINE, "Found join table: {0} for field: {1}", new Object[]{tableHolder, converterParams.getField().getName()});
        return tableHolder;
    }

    @Override
    @Nonnull
    protected ConversionStrategy getConversionStrategy() {
        return ConversionStrategy.JSON_TO_ENTITY;
    }

    private JsonToEntityConverter(){}

    private static JsonToEntityConverter create(){
        return new JsonToEntityConverter();
    }

    static JsonToEntityConverter INSTANCE(){
        return INSTANCE;
    }

    /**
     * Pairs the chosen join table with the JSON key it was found under, so the join handlers can
     * read both the nested value and the entity class.
     */
    private static class TableHolder{
        private final JoinTable joinTable;
        private final String tableKeyName;

        public JoinTable getJoinTable() {
            return joinTable;
        }

        public String getTableKeyName() {
            return tableKeyName;
        }

        private TableHolder(JoinTable joinTable, String tableKeyName) {
            this.joinTable = joinTable;
            this.tableKeyName = tableKeyName;
        }

        private static TableHolder create(JoinTable joinTable,String tableKeyName){
            return new TableHolder(joinTable,tableKeyName);
        }

    }
}
