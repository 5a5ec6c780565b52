package com.zoho.onprem.fw.entity.converter;

import com.zoho.onprem.fw.entity.ConversionStrategy;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.ValueTransformer;
import com.zoho.onprem.fw.entity.converter.join.JoinParams;
import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Converts an entity into another entity by copying fields and handling joins and embedded entities.
 * <p>
 * The {@code EntityToEntityConverter} extends {@link AbstractColumnConverter} and is specifically designed
 * for converting one entity into another while preserving field values, resolving joins,
 * and handling embedded entities.
 * </p>
 */
final class EntityToEntityConverter extends AbstractColumnConverter<ConversionState, Entity<?>> {

    private static final Logger LOGGER = Logger.getLogger(EntityToEntityConverter.class.getName());

    private static final EntityToEntityConverter INSTANCE = create();


    /**
     * Returns the provided column value without any modification.
     *
     * @param columnType the type of the column
     * @param valueTransformer the transformer to apply to the value
     * @param tableName the name of the table containing the column
     * @param columnName the name of the column
     * @param columnValue the value to be transformed
     * @return the original column value
     */
    @Override
    protected Object transformValue(
        @Nonnull ColumnType columnType,
        @Nonnull ValueTransformer valueTransformer,
        @Nonnull String tableName,
        @Nonnull String columnName,
        @Nonnull Object columnValue) {
        // Values are copied as they are; valueTransformer and the column details play no part in
        // entity-to-entity copies.
        return columnValue;
    }

    /**
     * Handles a column field by copying its value from the source entity to the target entity.
     * <p>
     * If the field is an embedded ID, the corresponding target object is extracted before setting the field value.
     * </p>
     *
     * @param columnType the type of the column
     * @param parentObjectOfColumn the object that contains the column
     * @param columnField the field representing the column
     * @param columnName the name of the column
     * @param converterParams the conversion parameters
     * @param skipIfNull whether to skip the column if its value is null
     * @throws Exception if an error occurs during processing
     */
    @Override
    protected void handleColumnField(
        @Nonnull ColumnType columnType,
        @Nonnull Object parentObjectOfColumn,
        @Nonnull Field columnField,
        @Nonnull String columnName,
        @Nonnull ConverterParams<ConversionState, Entity<?>> converterParams,
        boolean skipIfNull) throws Exception {

        LOGGER.log(
            Level.FINE,
            "Handling column field: {0} in entity: {1}",
            new Object[]{
                columnName,
                converterParams.getEntity()
                    .getClass()
                    .getSimpleName()
            }
        );

        // The value is read from parentObjectOfColumn on the source side. The write side is
        // resolved separately because, for an embedded ID, it is a nested object rather than the
        // target entity.
        Object targetObject = extractTargetObject(columnType, converterParams);
        Object value = ConverterUtils.getValue(columnField, parentObjectOfColumn);

        ConverterUtils.setValue(columnField, targetObject, value);


        LOGGER.log(
            Level.FINE,
            "Column field: {0} handled successfully in entity: {1}",
            new Object[]{
                columnName,
                converterParams.getEntity()
                    .getClass()
                    .getSimpleName()
            }
        );
    }

    /**
     * Extracts the target object for setting the column field.
     * <p>
     * If the column type is {@code EMBEDDED_ID}, the target object is obtained from the embedded ID field.
     * </p>
     *
     * @param columnType the type of the column
     * @param converterParams the conversion parameters
     * @return the target object where the value should be set
     */
    private Object extractTargetObject(ColumnType columnType, ConverterParams<ConversionState, Entity<?>> converterParams) {

        Object targetObject = converterParams.getTarget();
        // For an embedded ID, the value is written into the target's embedded ID object, which
        // must already be present in the target; this method does not create it.
        if (columnType == ColumnType.EMBEDDED_ID) {
            Field embeddedIdField = converterParams.getField();
            targetObject = ConverterUtils.getValue(embeddedIdField, targetObject);
        }

        return targetObject;
    }

    /**
     * Handles a single-element join by setting the referenced entity in the target entity.
     *
     * @param converterParams the conversion parameters
     * @param joinParams the join parameters
     * @throws Exception if an error occurs during processing
     */
    @Override
    protected void handleSingleElJoin(@Nonnull ConverterParams<ConversionState, Entity<?>> converterParams, @Nonnull JoinParams joinParams) throws Exception {

        Entity<?> sourceEntity = converterParams.getEntity();
        Field refEntityField = converterParams.getField();

        LOGGER.log(Level.FINE, "Handling single-element join operation for field: {0} in entity: {1}", new Object[]{refEntityField.getName(), sourceEntity.getClass()
            .getSimpleName()});

        // The referenced entity is copied into a fresh instance of its runtime class before it is
        // set on the target.
        NullSafeExecutor
            .acceptIfPresentSafely(
                handleJoinAndGetRefEntityIfNotNull(
                    ConverterUtils.getValue(refEntityField, sourceEntity),
                    converterParams.getValueTransformer()
                ),
                refEntity -> {
                    ConverterUtils.setValue(refEntityField, converterParams.getTarget(), refEntity);
                    LOGGER.log(Level.FINE, "Single-element join operation completed successfully for field: {0} in entity: {1}", new Object[]{refEntityField.getName(), sourceEntity.getClass()
                        .getSimpleName()});
                }
            );
    }

    /**
     * Handles a multi-element join by setting the referenced entities in the target entity.
     *
     * @param converterParams the conversion parameters
     * @param joinParams the join parameters
     * @throws Exception if an error occurs during processing
     */
    @Override
    protected void handleMultiElJoin(@Nonnull ConverterParams<ConversionState, Entity<?>> converterParams, @Nonnull JoinParams joinParams) throws Exception {
        Field refEntityCollField = converterParams.getField();
        Entity<?> sourceEntity = converterParams.getEntity();

        LOGGER.log(Level.FINE, "Handling multi-element join operation for field: {0} in entity: {1}", new Object[]{refEntityCollField.getName(), sourceEntity.getClass()
            .getSimpleName()});

        NullSafeExecutor.acceptIfPresentSafely(
            ConverterUtils.getValue(refEntityCollField, sourceEntity), value -> {

                Collection<?> refEntityList = (Collection<?>) value;
                Collection<Entity<?>> target = new ArrayList<>();

                for (Object refEntityObj : refEntityList) {
                    // Each element is converted into a new instance, so the target collection
                    // holds copies rather than the source's entities.
                    Entity<?> refEntity = handleJoinAndGetRefEntityIfNotNull(refEntityObj, converterParams.getValueTransformer());
                    // A null element in the source collection fails with a NullPointerException
                    // instead of being skipped. Elements keep the source's iteration order.
                    target.add(Objects.requireNonNull(refEntity, "Entity should not be null"));
                }
                // An empty source collection leaves the target field null, not an empty list. The
                // field's type must accept an ArrayList, whatever collection type the source held.
                ConverterUtils.setValue(refEntityCollField, converterParams.getTarget(), target.isEmpty()
                    ? null
                    : target);
                LOGGER.log(Level.FINE, "Multi-element join operation completed successfully for field: {0} in entity: {1}", new Object[]{refEntityCollField.getName(), sourceEntity.getClass()
                    .getSimpleName()});
            }
        );
    }

    /**
     * Handles the join operation and retrieves the referenced entity if it is not null.
     *
     * @param refEntityObj the referenced entity object
     * @param valueTransformer the transformer to apply to the referenced entity
     * @return the transformed referenced entity
     * @throws Exception if an error occurs during processing
     */
    private Entity<?> handleJoinAndGetRefEntityIfNotNull(Object refEntityObj, ValueTransformer valueTransformer) throws Exception {
        // Logged at INFO once per referenced entity, including each element of a collection.
        LOGGER.info("Handling join operation and obtaining reference entity");
        return NullSafeExecutor.tryGetSafely(refEntityObj, nonNullRefEntityObj -> handleJoinAndGetRefEntity(valueTransformer, nonNullRefEntityObj)).orElse(null);
    }

    /**
     * Handles the join operation and retrieves the referenced entity.
     *
     * @param valueTransformer the transformer to apply to the referenced entity
     * @param nonNullRefEntityObj the non-null referenced entity object
     * @return the transformed referenced entity
     * @throws Exception if an error occurs during processing
     */
    private Entity<?> handleJoinAndGetRefEntity(ValueTransformer valueTransformer, Object nonNullRefEntityObj) throws Exception {
        // Anything that is not an Entity fails with ENTITY_TYPE_ERROR, whether it came from a
        // single-element field or a collection element.
        if (nonNullRefEntityObj instanceof Entity<?> refEntity) {
            LOGGER.log(Level.FINE, "Creating a new instance of the referenced entity class: {0}", refEntity.getClass()
                .getSimpleName());

            var dest = ConverterUtils.newInstance(refEntity.getClass());
            // The referenced entity is copied with this same converter, so its own columns and
            // joins are copied recursively into dest.
            convert(refEntity, dest, valueTransformer);
            LOGGER.log(Level.FINE, "Reference entity conversion completed successfully. Reference entity: {0}", dest.getClass()
                .getSimpleName());

            return dest;
        }

        throw EntityErrorCodes.ENTITY_TYPE_ERROR.getError("Unexpected type for referenced entity");
    }


    /**
     * Returns the conversion strategy for this converter.
     *
     * @return the conversion strategy
     */
    @Nonnull
    @Override
    protected ConversionStrategy getConversionStrategy() {
        return ConversionStrategy.getConversionStrategy(Long.MAX_VALUE);
    }

    /**
     * Returns the class type of the conversion state.
     *
     * @return the conversion state class type
     */
    @Nonnull
    @Override
    protected Class<ConversionState> conversionStateClass() {
        return ConversionState.class;
    }


    /**
     * INSTANCE is the only instance and is shared by every caller, including EntityCopier.
     */
    private EntityToEntityConverter() {
    }

    private static EntityToEntityConverter create() {
        return new EntityToEntityConverter();
    }

    /**
     * Returns the singleton instance of the {@link EntityToEntityConverter}.
     *
     * @return the singleton instance
     */
    public static EntityToEntityConverter INSTANCE() {
        return INSTANCE;
    }

}
