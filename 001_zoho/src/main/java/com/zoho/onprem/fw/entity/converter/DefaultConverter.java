package com.zoho.onprem.fw.entity.converter;

import com.zoho.onprem.fw.entity.annotation.AnnotationUtils;
import com.zoho.onprem.fw.entity.annotation.Join;
import com.zoho.onprem.fw.entity.annotation.JoinColumn;
import com.zoho.onprem.fw.entity.annotation.JoinType;
import com.zoho.onprem.fw.entity.converter.join.JoinColumnPair;
import com.zoho.onprem.fw.entity.converter.join.JoinParams;
import com.zoho.onprem.fw.entity.converter.join.JoinTable;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

/**
 * The {@code DefaultConverter} manages the process of handling different field types,
 * including ID columns, embedded ID columns, regular columns, and join relationships.
 * It delegates specific handling operations to abstract methods implemented by subclasses.
 *
 * @param <S> the type of conversion state
 * @param <T> the type of the target entity
 */
public abstract class DefaultConverter<S extends ConversionState, T> extends AbstractConverter<S, T> {

    private static final Logger LOGGER = Logger.getLogger(DefaultConverter.class.getName());

    /**
     * Processes a join relationship as defined in the {@code Join} annotation.
     * This method constructs join parameters and delegates the handling of single or multi-element joins
     * to appropriate methods based on the join type.
     *
     * @param converterParams the parameters for conversion
     * @throws Exception if an error occurs during join processing
     */
    @Override
    protected final void processJoin(@Nonnull ConverterParams<S, T> converterParams) throws Exception {
        Join join = AnnotationUtils.join(converterParams.getField());
        JoinType joinType = join.joinType();

        // A join whose tables match one already recorded for its type is skipped, leaving the
        // target field untouched. The set holds only joins still being handled, because each one
        // is removed after its handler returns.
        if (isAlreadyProcessed(converterParams, join)) {
            return;
        }

        // Join tables keep the order in which they are declared on the annotation.
        List<JoinTable> joinTables = parseAndGetJoinTables(converterParams.getField());

        // The local table comes from the class of the entity being converted, not from the field's
        // type.
        String tableName = ConverterUtils.getTableName(converterParams.getEntity().getClass());
        JoinParams joinParams =
            JoinParams.builder()
                .nullable(join.nullable())
                .joinType(joinType)
                .cascades(join.cascades())
                .joinTables(joinTables)
                .localTable(tableName)
                .build();

        LOGGER.log(Level.FINE, "Handling join field. FieldType: {0}, JoinType: {1}.", new Object[]{converterParams.getField().getType().getName(), joinType});
        // ONE_TO_ONE and MANY_TO_ONE refer to a single entity. Every other join type is handled as
        // a collection.
        if (joinType == JoinType.ONE_TO_ONE || joinType == JoinType.MANY_TO_ONE) {
            handleSingleElJoin(converterParams, joinParams);

        } else {
            handleMultiElJoin(converterParams, joinParams);
        }

        // Removal runs only after the handler returns normally. If the handler throws, the join
        // stays in the set and later equivalent joins in the same conversion state are skipped.
        // The set is never null here because isAlreadyProcessed created it. Removal relies on
        // annotation equality, which compares member values.
        getProcessedJoinsMap(converterParams)
            .get(joinType)
                .remove(join);
        LOGGER.log(Level.FINE, "Successfully handled join field. FieldType: {0}, JoinType: {1}.", new Object[]{converterParams.getField().getType().getName(), joinType});
    }

    /**
     * Parses and retrieves a list of {@code JoinTable} objects from a field annotated with {@code Join}.
     *
     * @param field the field to process
     * @return a list of {@code JoinTable} objects
     */
    private List<JoinTable> parseAndGetJoinTables(Field field) {
        Join join = AnnotationUtils.join(field);
        return Arrays.stream(join.joinTables())
            .map(joinTableAnnot ->
                JoinTable.create(
                    joinTableAnnot.entityClass(),
                    getRefTableName(joinTableAnnot),
                    getJoinColumnPairs(joinTableAnnot),
                    joinTableAnnot.deleteRecursively()
                )
            )
            .collect(Collectors.toList());
    }

    /**
     * Extracts a list of {@code JoinColumnPair} objects from a {@code JoinTable} annotation.
     *
     * @param joinTableAnnot the {@code JoinTable annotation}
     * @return a list of {@code JoinColumnPair objects}
     */
    private List<JoinColumnPair> getJoinColumnPairs(com.zoho.onprem.fw.entity.annotation.JoinTable joinTableAnnot) {
        // Each pair keeps localColumn and refColumn as written, and pairs stay in declaration
        // order.
        return Arrays.stream(joinTableAnnot.joinColumns())
            .map(joinColumnAnnot ->
                JoinColumnPair.create(
                    joinColumnAnnot.localColumn(),
                    joinColumnAnnot.refColumn()
                )
            ).collect(Collectors.toList());
    }

    /**
     * Retrieves the reference table name from a JoinTable annotation.
     * If the alias name is not provided, the table name is derived from the entity class.
     *
     * @param joinTableAnnot the JoinTable annotation
     * @return the reference table name
     */
    @SneakyThrows
    private String getRefTableName(com.zoho.onprem.fw.entity.annotation.JoinTable joinTableAnnot) {
        // A non-empty alias overrides the table name derived from the entity class. @SneakyThrows
        // lets a checked exception from getTableName leave the stream lambda in
        // parseAndGetJoinTables without being wrapped.
        String tableName = joinTableAnnot.aliasName();
        return tableName.isEmpty()
            ? ConverterUtils.getTableName(joinTableAnnot.entityClass())
            : tableName;
    }

    /**
     * Checks if the join operation has already been processed for the given context.
     *
     * @param converterParams the parameters for conversion
     * @param newJoin the join configuration to check
     * @return {@code true} if the join has already been processed, {@code false} otherwise
     */
    private boolean isAlreadyProcessed(ConverterParams<S, T> converterParams, Join newJoin) {
        JoinType joinType = newJoin.joinType();

        Set<Join> joinSet = getProcessedJoinsMap(converterParams)
            .get(joinType);
        // This is the first join of this type in the conversion state, so its set is created with
        // the new join already recorded.
        if (Objects.isNull(joinSet)) {
            joinSet = new HashSet<>();
            joinSet.add(newJoin);
            getProcessedJoinsMap(converterParams)
                .put(joinType, joinSet);
            return false;
        }

        // When the join is not a duplicate it is added to the set, so every false result must be
        // followed by the removal in processJoin.
        boolean isDuplicateJoin =
            joinSet.stream()
                .anyMatch(join -> hasSameJoinTables(join, newJoin));

        if (!isDuplicateJoin) {
            joinSet.add(newJoin);
            return false;
        }

        return true;
    }

    /**
     * Retrieves the map of already processed joins from the converter parameters.
     *
     * @param converterParams the parameters for conversion
     * @return the map of processed joins
     */
    private Map<JoinType, Set<Join>> getProcessedJoinsMap(ConverterParams<S, T> converterParams) {
        return converterParams.getConversionState().getProcessedJoins();
    }

    /**
     * A bi-function to compare two JoinColumn annotations for equality.
     *
     * @return true if the two JoinColumn annotations are equal
     */
    private final BiFunction<JoinColumn, JoinColumn, Boolean> joinColumnEquals =
        (joinColumn1, joinColumn2) ->
            Objects.equals(
                joinColumn1.localColumn(),
                joinColumn2.localColumn()
            ) &&
            Objects.equals(
                joinColumn1.refColumn(),
                joinColumn2.refColumn()
            );

    /**
     * Checks if two Join annotations have the same join tables configuration.
     *
     * @param join1 the first Join annotation
     * @param join2 the second Join annotation
     * @return true if the join tables configurations are the same
     */
    private boolean hasSameJoinTables(Join join1, Join join2) {
        // The match is one-way: every join table of join1 (the recorded join) must find a partner
        // in join2, but join2 may have extra tables. A recorded join with no join tables therefore
        // matches any new join of the same type. Only join columns are compared; entity class,
        // alias and deleteRecursively are not.
        return Stream.of(join1.joinTables())
            .allMatch(joinTable1 ->
                Stream.of(join2.joinTables())
                    .anyMatch(joinTable2 -> hasSameJoinCols(joinTable1, joinTable2))
            );
    }

    /**
     * Checks if two JoinTable annotations have the same join columns configuration.
     *
     * @param joinTable1 the first JoinTable annotation
     * @param joinTable2 the second JoinTable annotation
     * @return true if the join columns configurations are the same
     */
    private boolean hasSameJoinCols(com.zoho.onprem.fw.entity.annotation.JoinTable joinTable1, com.zoho.onprem.fw.entity.annotation.JoinTable joinTable2) {
        JoinColumn[] joinColumns1 = joinTable1.joinColumns();
        JoinColumn[] joinColumns2 = joinTable2.joinColumns();
        if (joinColumns1.length == joinColumns2.length) {
            // Order is ignored and repeats are not counted. With equal lengths, each column of the
            // first table only needs some equal column in the second. For example, [(a,x),(b,y)]
            // matches [(b,y),(a,x)], and [(a,x),(a,x)] also matches [(a,x),(b,y)].
            return Stream.of(joinColumns1)
                .allMatch(joinColumn1 ->
                    Stream.of(joinColumns2)
                        .anyMatch(joinColumn2 -> joinColumnEquals.apply(joinColumn1, joinColumn2))
                );
        }

        return false;
    }

    @Override
    protected final void processIdColumn(@Nonnull ConverterParams<S, T> converterParams) throws Exception {
        LOGGER.log(Level.FINE, "Handling ID field. FieldType: {0},", converterParams.getField().getType().getName());
        String idColumnName = ConverterUtils.checkAndGetColumnName(converterParams.getField());

        handleIdColumn(idColumnName, converterParams);
        LOGGER.log(Level.FINE, "Successfully handled ID field. FieldType: {0},", converterParams.getField().getType().getName());
    }

    @Override
    protected final void processEmbeddedIdColumn(@Nonnull ConverterParams<S, T> converterParams) throws Exception {
        LOGGER.log(Level.FINE, "Handling embedded ID field. FieldType: {0},", converterParams.getField().getType().getName());
        Class<?> embeddedIdClass = converterParams.getField().getType();

        // The embedded ID's declared type must carry the embeddable annotation, and
        // handleEmbeddedIdColumn runs only when it does.
        AnnotationUtils
            .runIfAnnotationPresentElseThrow(
                embeddedIdClass,
                AnnotationUtils.getEmbeddableClass(),
                () -> {
                    handleEmbeddedIdColumn(converterParams);
                }
            );
        LOGGER.log(Level.FINE, "Successfully handled embedded ID field. FieldType: {0},", converterParams.getField().getType().getName());
    }

    @Override
    protected final void processRegularColumn(@Nonnull ConverterParams<S, T> converterParams) throws Exception {
        LOGGER.log(Level.FINE, "Handling column field. FieldType: {0},", converterParams.getField().getType().getName());
        String columnName = ConverterUtils.checkAndGetColumnName(converterParams.getField());
        // skipIfNull comes from the field's column annotation and is passed unchanged to the
        // subclass, which decides how to apply it.
        boolean skipIfNull = AnnotationUtils.column(converterParams.getField()).skipIfNull();

        handleRegularColumn(columnName, converterParams, skipIfNull);
        LOGGER.log(Level.FINE, "Successfully handled column field. FieldType: {0},", converterParams.getField().getType().getName());
    }

    /**
     * Handles the ID column during the conversion process.
     * This method is to be implemented by subclasses to define specific behavior for ID column handling.
     *
     * @param columnName the name of the ID column
     * @param converterParams the parameters for conversion
     * @throws Exception if an error occurs during ID column handling
     */
    protected abstract void handleIdColumn(@Nonnull String columnName, @Nonnull ConverterParams<S, T> converterParams) throws Exception;

    /**
     * Handles the embedded ID column during the conversion process.
     * This method is to be implemented by subclasses to define specific behavior for embedded ID column handling.
     *
     * @param converterParams the parameters for conversion
     * @throws Exception if an error occurs during embedded ID column handling
     */
    protected abstract void handleEmbeddedIdColumn(@Nonnull ConverterParams<S, T> converterParams) throws Exception;

    /**
     * Handles a regular column during the conversion process.
     * This method is to be implemented by subclasses to define specific behavior for regular column handling.
     *
     * @param columnName the name of the column
     * @param converterParams the parameters for conversion
     * @param skipIfNull whether to skip the column if it is null
     * @throws Exception if an error occurs during regular column handling
     */
    protected abstract void handleRegularColumn(@Nonnull String columnName, @Nonnull ConverterParams<S, T> converterParams, boolean skipIfNull) throws Exception;

    /**
     * Handles a single-element join operation during the conversion process.
     * This method is to be implemented by subclasses to define specific behavior for single-element joins.
     *
     * @param converterParams the parameters for conversion
     * @param joinParams the join parameters
     * @throws Exception if an error occurs during single-element join handling
     */
    protected abstract void handleSingleElJoin(@Nonnull ConverterParams<S, T> converterParams, @Nonnull JoinParams joinParams) throws Exception;

    /**
     * Handles a multi-element join operation during the conversion process.
     * This method is to be implemented by subclasses to define specific behavior for multi-element joins.
     *
     * @param converterParams the parameters for conversion
     * @param joinParams the join parameters
     * @throws Exception if an error occurs during multi-element join handling
     */
    protected abstract void handleMultiElJoin(@Nonnull ConverterParams<S, T> converterParams, @Nonnull JoinParams joinParams) throws Exception;
}
