/*
 * Reflection helpers for the entity annotations. Each lookup returns the annotation instance, or
 * null when it is absent, and each is-check returns whether it is present. Every helper names its
 * annotation type through a get...Class accessor. isIdField and isRegularColumnField combine these
 * checks to sort fields into identifier columns and plain columns. runIfAnnotationPresentElseThrow
 * runs a block only when an annotation is found in a class's hierarchy, and turns the not-found
 * error into a clearer one.
 */
package com.zoho.onprem.fw.entity.annotation;

import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.entity.errorcode.EntityException;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Field;
import java.util.Optional;

import javax.annotation.Nonnull;

public class AnnotationUtils {
    /**
     * Only static helpers live here, and the private constructor prevents instances.
     */
    private AnnotationUtils() {

    }

    public static Class<Table> getTableClass() {
        return Table.class;
    }

    public static Class<Column> getColumnClass() {
        return Column.class;
    }

    public static Class<Id> getIdClass() {
        return Id.class;
    }

    public static Class<EmbeddedId> getEmbeddedIdClass() {
        return EmbeddedId.class;
    }

    public static Class<Embeddable> getEmbeddableClass() {
        return Embeddable.class;
    }

    public static Class<Join> getJoinClass() {
        return Join.class;
    }

    public static Class<JoinTable> getJoinTableClass() {
        return JoinTable.class;
    }

    public static Class<JoinColumn> getJoinColumnClass() {
        return JoinColumn.class;
    }

    public static Class<CreatedTime> getCreatedTimeClass() {
        return CreatedTime.class;
    }

    public static Class<ModifiedTime> getModifiedTimeClass() {
        return ModifiedTime.class;
    }

    public static Class<JsonKey> getJsonKeyClass() {
        return JsonKey.class;
    }

    public static Table table(@Nonnull Class<?> clazz) {
        return clazz.getAnnotation(getTableClass());
    }

    public static Column column(@Nonnull Field columnField) {
        return columnField.getAnnotation(getColumnClass());
    }

    public static Join join(@Nonnull Field joinField) {
        return joinField.getAnnotation(getJoinClass());
    }

    /**
     * Reads from an AnnotatedType rather than a Field, and returns null when the annotation is
     * absent.
     */
    public static JoinTable joinTable(@Nonnull AnnotatedType tableType) {
        return tableType.getAnnotation(getJoinTableClass());
    }

    public static JoinColumn joinColumn(@Nonnull AnnotatedType joinColumnType) {
        return joinColumnType.getAnnotation(getJoinColumnClass());
    }

    public static Id id(@Nonnull Field idField) {
        return idField.getAnnotation(getIdClass());
    }

    public static EmbeddedId embeddedId(@Nonnull Field embeddedIdField) {
        return embeddedIdField.getAnnotation(getEmbeddedIdClass());
    }

    public static Embeddable embeddable(@Nonnull Class<?> clazz) {
        return clazz.getAnnotation(getEmbeddableClass());
    }

    public static JsonKey jsonKey(@Nonnull Field field) {
        return field.getAnnotation(getJsonKeyClass());
    }

    public static boolean isTable(@Nonnull Class<?> clazz) {
        return clazz.isAnnotationPresent(getTableClass());
    }

    public static boolean isColumn(@Nonnull Field field) {
        return field.isAnnotationPresent(getColumnClass());
    }

    public static boolean isJoin(@Nonnull Field field) {
        return field.isAnnotationPresent(getJoinClass());
    }

    public static boolean isJoinTable(@Nonnull AnnotatedType annotatedType) {
        return annotatedType.isAnnotationPresent(getJoinTableClass());
    }

    public static boolean isJoinColumn(@Nonnull AnnotatedType annotatedType) {
        return annotatedType.isAnnotationPresent(getJoinColumnClass());
    }

    public static boolean isId(@Nonnull Field field) {
        return field.isAnnotationPresent(getIdClass());
    }

    public static boolean isEmbeddedId(@Nonnull Field field) {
        return field.isAnnotationPresent(getEmbeddedIdClass());
    }

    public static boolean isCreatedTime(@Nonnull Field field) {
        return field.isAnnotationPresent(getCreatedTimeClass());
    }

    public static boolean isModifiedTime(@Nonnull Field field) {
        return field.isAnnotationPresent(getModifiedTimeClass());
    }

    public static boolean isEmbeddable(@Nonnull Class<?> clazz) {
        return clazz.isAnnotationPresent(getEmbeddableClass());
    }

    public static boolean isIdField(@Nonnull Field field) {
        return field.isAnnotationPresent(getIdClass()) || field.isAnnotationPresent(getEmbeddedIdClass()) || (field.isAnnotationPresent(getColumnClass()) && column(field).isIdentifier());
    }

    public static boolean isRegularColumnField(@Nonnull Class<?> parentClassOfTheField, @Nonnull Field field) {
        return isColumn(field) && !isIdField(field) && !isEmbeddable(parentClassOfTheField);
    }

    public static boolean isJsonKey(@Nonnull Field field) {
        return field.isAnnotationPresent(getJsonKeyClass());
    }

    /**
     * Searches the hierarchy through ConverterUtils and runs executor only if that search returns
     * normally. Any throw from the search means the block never runs.
     */
    public static void runIfAnnotationPresentElseThrow(@Nonnull Class<?> clazz, @Nonnull Class<? extends Annotation> annotationClass, @Nonnull ThrowableBlockExecutor executor) throws Exception {
        try {
            // The Boolean value is never read. A non-empty Optional only marks the current class
            // as carrying the annotation.
            ConverterUtils.findInHierarchyOrThrow(clazz, currentClass -> {
                if (currentClass.isAnnotationPresent(annotationClass)) {
                    return Optional.of(Boolean.TRUE);
                }
                return Optional.empty();
            });
        } catch (Throwable t) {
            // Only an EntityException with the value-not-found code becomes
            // ENTITY_ANNOTATION_NOT_PRESENT, with the original kept as cause. Every other
            // throwable is rethrown unchanged, including EntityExceptions with other codes.
            if (t instanceof EntityException e) {
                if (e.getErrorCode() == EntityErrorCodes.ENTITY_VALUE_NOT_FOUND.getErrorCode()) {
                    throw EntityErrorCodes.ENTITY_ANNOTATION_NOT_PRESENT.getError(t, "Field is not having a required annotation. Class: " + clazz.getName() + ", required type: " + annotationClass.getName());
                }
            }
            throw t;
        }
        executor.execute();
    }
}
