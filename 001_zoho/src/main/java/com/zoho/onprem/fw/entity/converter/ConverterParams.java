/*
 * Immutable bundle of everything a field handler needs for one conversion step: the shared
 * conversion state, the field being processed, the entity, the target, the value transformer and
 * the entity's table name. Instances are made through the package-private builder, which collects
 * the values one by one and passes them to the constructor on build. Any value that is not set
 * stays null, because the builder checks nothing.
 */
package com.zoho.onprem.fw.entity.converter;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.ValueTransformer;

import java.lang.reflect.Field;

/*
 * value object
 * */
public class ConverterParams<S extends ConversionState, T> {
	private final S conversionState;
	private final Field field;
	private final Entity<?> entity;
	private final T target;
	private final ValueTransformer valueTransformer;
	/**
	 * Table name of the entity's own class. For an embedded-id field it still names the entity's
	 * table, not the embedded class.
	 */
	private final String actualTableName;

	ConverterParams(S conversionState, Field field, Entity<?> entity, T target, ValueTransformer valueTransformer, String actualTableName) {
		this.conversionState = conversionState;
		this.field = field;
		this.entity = entity;
		this.target = target;
		this.valueTransformer = valueTransformer;
		this.actualTableName = actualTableName;
	}

	static <S extends ConversionState, T> ConverterParamsBuilder<S, T> builder() {
		return new ConverterParamsBuilder<>();
	}

	public S getConversionState() {
		return this.conversionState;
	}

	public Field getField() {
		return this.field;
	}

	public Entity<?> getEntity() {
		return this.entity;
	}

	public T getTarget() {
		return this.target;
	}

	public ValueTransformer getValueTransformer() {
		return this.valueTransformer;
	}

	public String getActualTableName() {
		return this.actualTableName;
	}

	/**
	 * Mutable builder; each setter returns the builder itself so calls can be chained. Build may
	 * be called more than once, and each call produces a new params object from the current
	 * values.
	 */
	static class ConverterParamsBuilder<S extends ConversionState, T> {
		private S conversionState;
		private Field field;
		private Entity<?> entity;
		private T target;
		private ValueTransformer valueTransformer;
		private String actualTableName;

		ConverterParamsBuilder() {
		}

		ConverterParamsBuilder<S, T> conversionState(S conversionState) {
			this.conversionState = conversionState;
			return this;
		}

		ConverterParamsBuilder<S, T> field(Field field) {
			this.field = field;
			return this;
		}

		ConverterParamsBuilder<S, T> entity(Entity<?> entity) {
			this.entity = entity;
			return this;
		}

		ConverterParamsBuilder<S, T> target(T target) {
			this.target = target;
			return this;
		}

		ConverterParamsBuilder<S, T> valueTransformer(ValueTransformer valueTransformer) {
			this.valueTransformer = valueTransformer;
			return this;
		}

		ConverterParamsBuilder<S, T> actualTableName(String actualTableName) {
			this.actualTableName = actualTableName;
			return this;
		}

		ConverterParams<S, T> build() {
			return new ConverterParams<>(conversionState, field, entity, target, valueTransformer, actualTableName);
		}

		public String toString() {
			return "ConverterParams.ConverterParamsBuilder(conversionState=" + this.conversionState + ", field=" + this.field + ", entity=" + this.entity + ", target=" + this.target + ", valueTransformer=" + this.valueTransformer + ", actualTableName=" + this.actualTableName + ")";
		}
	}
}
