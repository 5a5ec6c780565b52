/*
 * Reflection helpers that map entity classes and composite-id classes to table names, column names
 * and field values, by reading the annotations that AnnotationUtils checks. Most lookups walk from
 * the runtime class up through its superclasses, through findInHierarchyOrThrow,
 * findInHierarchyFieldsOrThrow or visitFieldsInHierarchy, so a subclass field is found before an
 * inherited one. Id handling has two forms: a single id field that must be a column, or an
 * embedded id type whose own column fields, at least two, make up the key. Problems are raised as
 * EntityErrorCodes errors, and SneakyThrows lets several methods throw checked exceptions without
 * declaring them. The class keeps no state apart from its logger.
 */
package com.zoho.onprem.fw.entity.converter;

import com.adventnet.ds.query.SelectQuery;
import com.zoho.onprem.fw.entity.ConversionStrategy;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.ValueTransformContext;
import com.zoho.onprem.fw.entity.ValueTransformer;
import com.zoho.onprem.fw.entity.annotation.AnnotationUtils;
import com.zoho.onprem.fw.functions.ThrowableBiConsumer;
import com.zoho.onprem.fw.functions.ThrowableBiFunction;
import com.zoho.onprem.fw.functions.ThrowableFunction;
import com.zoho.onprem.fw.util.factory.InstanceFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

import static com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes.ENTITY_COLUMN_ANNOTATION_MISSING;
import static com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes.ENTITY_ID_FIELD_NOT_FOUND;
import static com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes.ENTITY_TABLE_NAME_NOT_FOUND;
import static com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes.ENTITY_TYPE_ERROR;
import static com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes.ENTITY_UNABLE_TO_INSTANCE;
import static com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes.ENTITY_UNKNOWN_COLUMN_ERROR;
import static com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes.ENTITY_UNSUPPORTED_CONVERSION_STRATEGY_ERROR;
import static com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes.ENTITY_VALUE_NOT_FOUND;

public class ConverterUtils {

    private static final Logger LOGGER = Logger.getLogger(ConverterUtils.class.getName());

    /**
     * Checks the class itself and then each superclass, and returns the name from the first one
     * AnnotationUtils.isTable accepts; a table annotation whose name is null maps to an empty
     * Optional, so the search goes on upward. A non-Entity class fails with ENTITY_TYPE_ERROR
     * before any lookup, and any later failure, including reaching Object without a match, becomes
     * ENTITY_TABLE_NAME_NOT_FOUND.
     */
    public static String getTableName(@Nonnull Class<?> entityClass) throws Exception {
        if (Entity.class.isAssignableFrom(entityClass)) {
            try {
                return findInHierarchyOrThrow(entityClass, entityClazz -> Optional.of(entityClazz)
                        .filter(AnnotationUtils::isTable)
                        .map(clazz -> AnnotationUtils.table(clazz).name()));
            } catch (Exception e) {
                throw ENTITY_TABLE_NAME_NOT_FOUND.getError(e, "Table annotation or table name is missing in the entity class: " + entityClass.getName());
            }
        }
        throw ENTITY_TYPE_ERROR.getError("The class is not a child of Entity. Class: " + entityClass.getName());
    }

    /**
     * Collects column names from every non-synthetic column field in the hierarchy, and also
     * accepts classes that AnnotationUtils.isEmbeddable accepts. The result is a HashSet, so field
     * order is lost and a name declared in both a subclass and a superclass appears once.
     */
    @SneakyThrows
    public static Set<String> extractColumnNames(@Nonnull Class<?> clazz) {
        if (!(Entity.class.isAssignableFrom(clazz) || AnnotationUtils.isEmbeddable(clazz))) {
            throw ENTITY_TYPE_ERROR.getError("Invalid entity class: must be a child of Entity or annotated with @Embeddable for composite ID. Class: " + clazz.getName());
        }

        Set<String> columnNames = new HashSet<>();
        visitFieldsInHierarchy(clazz, (fieldClass, field) -> {
            if (AnnotationUtils.isColumn(field)) {
                String columnName = getColumnName(field);
                columnNames.add(columnName);
            }
        });
        return columnNames;
    }

    /**
     * Gives one name for a single id column, and two or more for a composite id, because
     * visitEmbeddedIdFields rejects fewer.
     */
    public static Set<String> extractIdColumnNames(@Nonnull Class<?> clazz) throws Exception {
        Set<String> idColumns = new HashSet<>();
        visitIdFields(clazz, (columnName, field) -> idColumns.add(columnName));
        return idColumns;
    }


    /**
     * For an Entity, the first id field found from the subclass upward decides the path: an
     * embedded id visits the column fields of its declared type, and any other id field must
     * itself be a column. A class passed in directly as embeddable is treated as the composite id
     * type. The Field handed to the consumer belongs to whichever class declared it.
     */
    public static void visitIdFields(@Nonnull Class<?> clazz, @Nonnull ThrowableBiConsumer<String, Field> consumer) throws Exception {
        if (!(Entity.class.isAssignableFrom(clazz) || AnnotationUtils.isEmbeddable(clazz))) {
            throw ENTITY_TYPE_ERROR.getError("Invalid entity class: must be a child of Entity or annotated with @Embeddable for composite ID. Class: " + clazz.getName());
        }
        if (Entity.class.isAssignableFrom(clazz)) {
            @SuppressWarnings("unchecked")
            Class<Entity<?>> entityClass = (Class<Entity<?>>) clazz;
            Field idField = findIdFieldInHierarchy(entityClass);
            if (AnnotationUtils.isEmbeddedId(idField)) {
                visitEmbeddedIdFields(idField.getType(), consumer);
            } else {
                String columnName = checkAndGetColumnName(idField);
                consumer.accept(columnName, idField);
            }
        } else {
            visitEmbeddedIdFields(clazz, consumer);
        }
    }

    /**
     * Only fields declared directly on clazz are visited, not inherited ones. A non-column field
     * is skipped unless it carries an annotation from the framework's annotation package, which is
     * rejected. The consumer has already run for each column before the count is checked: zero
     * columns gives ENTITY_ID_FIELD_NOT_FOUND, exactly one gives
     * ENTITY_UNSUPPORTED_CONVERSION_STRATEGY_ERROR, and two or more pass.
     */
    private static void visitEmbeddedIdFields(@Nonnull Class<?> clazz, @Nonnull ThrowableBiConsumer<String, Field> consumer) throws Exception {
        // The counter is an AtomicInteger because the lambda needs a mutable holder that is
        // effectively final.
        AtomicInteger atomicInteger = new AtomicInteger(0);
        visitFields(clazz, (fieldClass, field) -> {
            if (AnnotationUtils.isColumn(field)) {
                String columnName = getColumnName(field);
                atomicInteger.incrementAndGet();
                consumer.accept(columnName, field);
            } else {
                boolean hasOtherJpaAnnotations = Arrays.stream(field.getAnnotations())
                        .anyMatch(annotation -> annotation.annotationType().getPackageName().equals("com.zoho.onprem.fw.entity.annotation"));
                if (hasOtherJpaAnnotations) {
                    throw ENTITY_UNSUPPORTED_CONVERSION_STRATEGY_ERROR.getError("Only @Column annotation from com.zoho.onprem.fw.entity.annotation is allowed in composite ID class. Found other annotation(s) in field: " + field.getName() + " of class: " + clazz.getName());
                }
            }
        });

        if (atomicInteger.get() == 0) {
            throw ENTITY_ID_FIELD_NOT_FOUND.getError("No @Column fields found in composite ID class: " + clazz.getName());
        }
        if (atomicInteger.get() < 2) {
            throw ENTITY_UNSUPPORTED_CONVERSION_STRATEGY_ERROR.getError("Composite ID requires at least two @Column fields. Unsupported conversion strategy for class: " + clazz.getName());
        }
    }

    /**
     * Returns the first field that AnnotationUtils.isIdField accepts, searching the class's
     * declared fields and then each superclass's. This search goes through
     * findInHierarchyFieldsOrThrow, which does not skip synthetic fields. A miss, or any error
     * inside the search, is wrapped as ENTITY_ID_FIELD_NOT_FOUND with the cause kept.
     */
    @SneakyThrows
    public static Field findIdFieldInHierarchy(@Nonnull Class<?> clazz) {
        if (!Entity.class.isAssignableFrom(clazz)) {
            throw ENTITY_TYPE_ERROR.getError("The class is not a child of Entity. Class: " + clazz.getName());
        }

        try {
            return findInHierarchyFieldsOrThrow(clazz, (currentClass, field) -> {
                if (AnnotationUtils.isIdField(field)) {
                    return Optional.of(field);
                }
                return Optional.empty();
            });
        } catch (Exception e) {
            throw ENTITY_ID_FIELD_NOT_FOUND.getError(e, "Id field not found in the entity class: " + clazz.getName());
        }
    }

    /**
     * Applies the function to clazz, then to each superclass up to and including Object, and
     * returns the first present value, so a subclass wins over its parents. Interfaces are never
     * visited. Exceptions from the function pass through unchanged, and exhausting the chain
     * throws ENTITY_VALUE_NOT_FOUND.
     */
    public static <T> T findInHierarchyOrThrow(@Nonnull Class<?> clazz, @Nonnull ThrowableFunction<Class<?>, Optional<T>> function) throws Exception {
        Class<?> currentClass = clazz;
        while (Objects.nonNull(currentClass)) {
            Optional<T> optional = function.apply(currentClass);
            if (optional.isPresent()) {
                return optional.get();
            }
            currentClass = currentClass.getSuperclass();
        }
        throw ENTITY_VALUE_NOT_FOUND.getError("Value not found for the given class. Class: " + clazz.getName());
    }

    /**
     * Within one class, fields are tried in getDeclaredFields order, which the JDK leaves
     * unspecified, so two matching fields in the same class give no guaranteed winner. The raw
     * Optional is passed out through the outer search and cast to T unchecked.
     */
    public static <T> T findInHierarchyFieldsOrThrow(@Nonnull Class<?> clazz, @Nonnull ThrowableBiFunction<Class<?>, Field, Optional<T>> function) throws Exception {
        return (T) ConverterUtils.findInHierarchyOrThrow(clazz, currentClass -> {
            for (Field field : currentClass.getDeclaredFields()) {
                Optional optional = function.apply(currentClass, field);
                if (optional.isPresent()) {
                    return optional;
                }
            }
            return Optional.empty();
        });
    }

    /**
     * Only clazz's own declared fields are searched, never superclasses; synthetic fields are not
     * filtered out.
     */
    public static <T> T findOrThrow(@Nonnull Class<?> clazz, @Nonnull ThrowableFunction<Field, Optional<T>> function) throws Exception {
        for (Field field : clazz.getDeclaredFields()) {
            Optional<T> optional = function.apply(field);
            if (optional.isPresent()) {
                return optional.get();
            }
        }
        throw ENTITY_VALUE_NOT_FOUND.getError("Value not found for the given class. Class: " + clazz.getName());
    }

    /**
     * Keeps every declared field, including static and synthetic ones. Field equality takes in the
     * declaring class, so same-named fields in a subclass and a superclass are both kept.
     */
    public static Set<Field> getFieldsFromClassHierarchy(@Nonnull Class<?> clazz) {
        Set<Field> fields = new HashSet<>();
        Class<?> currentClass = clazz;
        while (Objects.nonNull(currentClass)) {
            fields.addAll(Arrays.asList(currentClass.getDeclaredFields()));
            currentClass = currentClass.getSuperclass();
        }
        return fields;
    }

    /**
     * Visits from the subclass upward, skipping synthetic fields through visitFields. An exception
     * from the consumer ends the walk at once, which visitSpecifiedColumnValues relies on to stop
     * early.
     */
    public static void visitFieldsInHierarchy(@Nonnull Class<?> clazz, @Nonnull ThrowableBiConsumer<Class<?>, Field> consumer) throws Exception {
        Class<?> currentClass = clazz;
        while (Objects.nonNull(currentClass)) {
            ConverterUtils.visitFields(currentClass, consumer);
            currentClass = currentClass.getSuperclass();
        }
    }

    public static void visitFields(@Nonnull Class<?> clazz, @Nonnull ThrowableBiConsumer<Class<?>, Field> consumer) throws Exception {
        for (Field field : clazz.getDeclaredFields()) {
            if (!field.isSynthetic()) {
                consumer.accept(clazz, field);
            }
        }
    }

    /**
     * Reads every column field in the hierarchy, subclass values first. A column name declared at
     * two levels reaches the consumer twice, once for each field.
     */
    public static void visitColumnValues(@Nonnull Object sourceObject, @Nonnull ThrowableBiConsumer<String, Object> consumer) throws Exception {
        Class<?> clazz = sourceObject.getClass();
        if (!(Entity.class.isAssignableFrom(clazz) || AnnotationUtils.isEmbeddable(clazz))) {
            throw ENTITY_TYPE_ERROR.getError("The class is not a child of Entity or does not have regular columns. Class: " + clazz.getName());
        }
        ConverterUtils.visitFieldsInHierarchy(sourceObject.getClass(), (fieldClass, field) -> {
            if (AnnotationUtils.isColumn(field)) {
                acceptColumnValue(field, sourceObject, consumer);
            }
        });
    }

    /**
     * The type check is left to visitIdFields; each id column value is read from sourceObject
     * itself.
     */
    public static void visitIdColumnValues(@Nonnull Object sourceObject, @Nonnull ThrowableBiConsumer<String, Object> consumer) throws Exception {
        visitIdFields(sourceObject.getClass(), (columnName, field) -> consumer.accept(columnName, getValue(field, sourceObject)));
    }

    /**
     * Reads the id field as a whole, so with an embedded id the result is the embedded key object
     * rather than its separate column values.
     */
    @SneakyThrows
    public static <ID> ID getIdValue(@Nonnull Entity<ID> entity) {
        Field field = findIdFieldInHierarchy(entity.getClass());
        return getValue(field, entity);
    }


    /**
     * Only Entity subclasses are accepted here, not embeddable classes.
     * AnnotationUtils.isRegularColumnField receives the declaring class together with the field,
     * so the filter can depend on where the field sits in the hierarchy.
     */
    public static void visitRegularColumnValues(@Nonnull Object sourceObject, @Nonnull ThrowableBiConsumer<String, Object> consumer) throws Exception {
        Class<?> clazz = sourceObject.getClass();
        if (Entity.class.isAssignableFrom(clazz)) {
            ConverterUtils.visitFieldsInHierarchy(sourceObject.getClass(), (fieldClass, field) -> {
                if (AnnotationUtils.isRegularColumnField(fieldClass, field)) {
                    acceptColumnValue(field, sourceObject, consumer);
                }
            });
        } else {
            throw ENTITY_TYPE_ERROR.getError("The class is not a child of Entity. Entity Class: " + clazz.getName());
        }
    }

    private static void acceptColumnValue(Field columnField, Object sourceObject, ThrowableBiConsumer<String, Object> consumer) throws Exception {
        String columnName = getColumnName(columnField);
        consumer.accept(columnName, getValue(columnField, sourceObject));
    }

    /**
     * Access checks are turned off just for the read and turned back on afterwards. T is inferred
     * at the call site, so a wrong type shows up as a ClassCastException in the caller, not here.
     */
    @SneakyThrows
    public static <T> T getValue(@Nonnull Field field, @Nonnull Object sourceObject) {
        field.setAccessible(Boolean.TRUE);
        T value = (T) field.get(sourceObject);
        field.setAccessible(Boolean.FALSE);
        return value;
    }

    /**
     * Reflection rejects null for a primitive field with IllegalArgumentException, so clearing a
     * column this way only works for reference-typed fields.
     */
    public static void setValue(@Nonnull Field field, @Nonnull Object targetObject, Object value) throws Exception {
        field.setAccessible(Boolean.TRUE);
        field.set(targetObject, value);
        field.setAccessible(Boolean.FALSE);
    }

    /**
     * Uses getRuntimeError, so a missing column annotation surfaces as an unchecked error.
     */
    public static String checkAndGetColumnName(@Nonnull Field field) {
        if (AnnotationUtils.isColumn(field)) {
            return getColumnName(field);
        }
        throw ENTITY_COLUMN_ANNOTATION_MISSING.getRuntimeError("The field is not annotated with @Column. Field: " + field.getName() + " in class: " + field.getDeclaringClass().getName());
    }

    private static String getColumnName(Field columnField) {
        return AnnotationUtils.column(columnField).name();
    }

    public static <T> T newInstance(@Nonnull Class<T> clazz) throws Exception {
        try {
            // Tries a public static builder() and then build() on the returned builder first; only
            // NoSuchMethodException falls through to constructors, and errors raised inside
            // builder or build propagate. setAccessible lets build run even when the builder's
            // class is not public.
            Object builderInstance = clazz.getMethod("builder").invoke(null);
            Class<?> builderClass = builderInstance.getClass();
            Method buildMethod = builderClass.getMethod("build");
            buildMethod.setAccessible(Boolean.TRUE);
            LOGGER.log(Level.FINE, "Creating new Instance for a Class, Class -> {0}", clazz);

            return (T) buildMethod.invoke(builderInstance);
        } catch (NoSuchMethodException ignored) {
            // Ignore and try to create instance through constructor
        }

        Constructor<?>[] constructors = clazz.getDeclaredConstructors();
        // A no-argument constructor is preferred. Otherwise only the first declared constructor is
        // tried, with every argument null.
        for (Constructor<?> constructor : constructors) {
            if (constructor.getParameterCount() == 0) {
                constructor.setAccessible(Boolean.TRUE);
                return (T) constructor.newInstance();
            }
        }
        for (Constructor<?> constructor : constructors) {
            constructor.setAccessible(Boolean.TRUE);

            // An array of nulls fits reference parameters only; a primitive parameter makes
            // newInstance throw IllegalArgumentException. ENTITY_UNABLE_TO_INSTANCE is reached
            // only when the class declares no constructors at all.
            Object[] args = new Object[constructor.getParameterCount()];
            return (T) constructor.newInstance(args);
        }

        throw ENTITY_UNABLE_TO_INSTANCE.getError("Unable to create instance. Class: " + clazz.getName());
    }

    public static <T> T typecastAndGet(@Nonnull Class<T> clazz, @Nonnull Object obj) {
        return (T) InstanceFactory.typecastAndGet(clazz, obj);
    }

    /**
     * Builds a fresh instance through newInstance, so its fields hold whatever the builder or
     * constructor sets, and hands it with the query to the select-query converter from
     * ConverterFactory.
     */
    public static <E extends Entity<Long>> void setEntityDefaultColumnsAndJoins(@Nonnull Class<E> entityClazz, @Nonnull SelectQuery query) throws Exception {
        Entity<?> entity = newInstance(entityClazz);
        ConverterFactory.INSTANCE().getSelectQueryConverter().convert(entity, query);
    }

    /**
     * Returns the first column field whose annotated name equals columnName, so a subclass column
     * hides a superclass column of the same name. Every failure in the search is reported as
     * ENTITY_UNKNOWN_COLUMN_ERROR, with the cause kept.
     */
    public static Field findColumnFieldByName(@Nonnull Class<?> clazz, @Nonnull String columnName) throws Exception {
        try {
            return findInHierarchyFieldsOrThrow(clazz, (fieldClass, field) -> {
                if (AnnotationUtils.isColumn(field) && getColumnName(field).equals(columnName)) {
                    return Optional.of(field);
                }
                return Optional.empty();
            });
        } catch (Exception e) {
            throw ENTITY_UNKNOWN_COLUMN_ERROR.getError(e, "Unknown column specified: " + columnName + " for class: " + clazz.getName());
        }
    }

    @SneakyThrows
    public static Object getColumnValueByName(@Nonnull Object sourceObject, @Nonnull String columnName) {
        Class<?> clazz = sourceObject.getClass();
        Field columnField = findColumnFieldByName(clazz, columnName);
        return getValue(columnField, sourceObject);
    }

    /**
     * Stops the walk by throwing a marker exception. For example, with requested {a, b} and entity
     * columns a, b, c, the count reaches 2 at b, the marker is thrown and swallowed, and c is
     * never read. With {a, x} the walk finishes at 1 of 2 and ENTITY_UNKNOWN_COLUMN_ERROR lists
     * every requested name, not just the missing one. With an empty set, the first visited column
     * triggers the marker, so the consumer is never called.
     */
    @SneakyThrows
    public static void visitSpecifiedColumnValues(@Nonnull Set<String> columnNames, @Nonnull Entity<?> entity, @Nonnull ThrowableBiConsumer<String, Object> consumer) {
        try {
            AtomicInteger visitedCount = new AtomicInteger(0);
            ConverterUtils.visitColumnValues(entity, (columnName, value) -> {
                if (columnNames.contains(columnName)) {
                    consumer.accept(columnName, value);
                    visitedCount.incrementAndGet();
                }
                // Stops the traversal early once every requested column has been visited
                if (visitedCount.get() == columnNames.size()) {
                    throw new RuntimeException("All specified columns have been visited.");
                }
            });
            if (visitedCount.get() < columnNames.size()) {
                throw ENTITY_UNKNOWN_COLUMN_ERROR.getError("Unknown columns specified: " + columnNames + " for class: " + entity.getClass().getName());
            }
        } catch (Exception e) {
            // The marker is recognized only by its message, so this text must match the one thrown
            // above; every other exception, including the unknown-column error, is rethrown.
            if (!"All specified columns have been visited.".equals(e.getMessage())) {
                throw e;
            }
        }
    }

    /**
     * Keys are limited to the requested names, and a HashMap keeps null column values; unknown
     * names raise the same error as visitSpecifiedColumnValues.
     */
    public static Map<String, Object> extractColumnValueMap(@Nonnull Set<String> columnNames, @Nonnull Entity<?> entity) {
        Map<String, Object> columnValueMap = new HashMap<>();
        visitSpecifiedColumnValues(columnNames, entity, columnValueMap::put);
        return columnValueMap;
    }

    public static void setNewValue(@Nonnull Object targetObject, @Nonnull String columnName, Object value) throws Exception {
        // A singleton map accepts a null value, so a column can be cleared this way.
        setNewValues(targetObject, Collections.singletonMap(columnName, value));
    }

    /**
     * Entries are applied one by one in the map's iteration order, each found through a hierarchy
     * search by column name. A failing entry throws after earlier entries are already written, and
     * nothing is rolled back. Because the catch wraps everything, a type mismatch inside setValue
     * is also reported as ENTITY_UNKNOWN_COLUMN_ERROR.
     */
    public static void setNewValues(@Nonnull Object targetObject, @Nonnull Map<String, Object> columnValuePair) throws Exception {
        Class<?> clazz = targetObject.getClass();
        for (Map.Entry<String, Object> entry : columnValuePair.entrySet()) {
            String columnName = entry.getKey();
            Object value = entry.getValue();
            try {
                // The runtime class and then its superclasses are searched, so inherited columns
                // can be set too.
                Field columnField = findInHierarchyFieldsOrThrow(clazz, (fieldClass, field) -> {
                    if (AnnotationUtils.isColumn(field)) {
                        String name = getColumnName(field);
                        if (name.equals(columnName)) {
                            return Optional.of(field);
                        }
                    }
                    return Optional.empty();
                });
                setValue(columnField, targetObject, value);
                LOGGER.log(Level.FINE, "Set new value for column: {0} with value: {1}", new Object[]{columnName, value});
            } catch (Exception e) {
                throw ENTITY_UNKNOWN_COLUMN_ERROR.getError(e, "Unknown column specified: " + columnName + " for class: " + clazz.getName());
            }
        }
    }

    /**
     * Packs the strategy, table, column and raw value into a new ValueTransformContext and returns
     * whatever the transformer produces for it.
     */
    public static Object transformValue(@Nonnull ValueTransformer valueTransformer, @Nonnull ConversionStrategy conversionStrategy, @Nonnull String tableName, @Nonnull String columnName, Object columnValue) throws Exception {
        ValueTransformContext valueTransformContext = ValueTransformContext.create(
                conversionStrategy,
                tableName,
                columnName,
                columnValue
        );
        return valueTransformer.transform(valueTransformContext);
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private ConverterUtils() {
    }

}
