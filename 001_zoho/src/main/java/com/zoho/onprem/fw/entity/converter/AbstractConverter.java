/*
 * Converts an annotated entity into a target by walking its fields in a fixed order and
 * dispatching each to an abstract handler for embedded ids, ids, regular columns or joins.
 * Conversion state is kept per thread, so nested convert calls on one thread share a single state.
 * A cursor in that state counts the nesting depth, and the state is dropped when the outermost
 * call finishes or any call fails. Subclasses can hook in before and after conversion and on
 * failure, and can use the cascade helpers to gate work on child entities.
 */
package com.zoho.onprem.fw.entity.converter;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.ValueTransformer;
import com.zoho.onprem.fw.entity.annotation.AnnotationUtils;
import com.zoho.onprem.fw.entity.annotation.Cascade;
import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public abstract class AbstractConverter<S extends ConversionState, T> implements Converter<T> {

	private static final Logger LOGGER = Logger.getLogger(AbstractConverter.class.getName());

	/**
	 * Holds the state of the conversion running on this thread; it is created by the first convert
	 * call and shared by any nested ones.
	 */
	private final ThreadLocal<S> threadLocal = new ThreadLocal<>();

	@Override
	public final void convert(@Nonnull Entity<?> entity, @Nonnull T target, @Nonnull ValueTransformer valueTransformer) throws Exception {
		final S conversionState = getOrCreateConversionState();
		try {
			// this only should be it's place in entire class
			conversionState.getCursorPos().incrementAndGet();
			
			final Class<?> entityClass = entity.getClass();
			// Throws unless the entity class carries the table annotation; only then do the hooks
			// and the field loop run.
			AnnotationUtils.runIfAnnotationPresentElseThrow(entityClass, AnnotationUtils.getTableClass(), () -> {
				LOGGER.log(Level.FINE, "Initiating the conversion process for the entity. EntityClass: {0}.", entityClass.getName());
				this.preConversion(conversionState, entity, target);
				
				final Collection<Field> fields = this.getFields(entityClass);
				LOGGER.log(Level.FINE, "Fetched {0} fields from the Entity class.", fields.size());
				final long startTime = System.currentTimeMillis();
				LOGGER.log(Level.FINE, "Process started at {0}.", System.currentTimeMillis());
				// actual process goes here
				for (Field field : fields) {
					processField(conversionState, field, entity, target, valueTransformer);
				}
				
				LOGGER.log(Level.FINE, "Elapsed time: {0} milliseconds.", (System.currentTimeMillis() - startTime));
				this.postConversion(conversionState, entity, target);
			});
			// The cursor is decremented only on success; on failure the catch removes the whole
			// state instead. Example: an outer call raises the cursor to 1, a nested call raises
			// it to 2 and lowers it back to 1, and the outer call returns it to 0.
			conversionState.getCursorPos().decrementAndGet();
		} catch (Exception e) {
			try {
				// The failure hook runs before the exception is rethrown, and the state is removed
				// even if the hook itself throws, so the next convert on this thread starts fresh.
				onFail(conversionState, entity, target);
				throw e;
			} finally {
				threadLocal.remove();
			}
		} finally {
			// Clears the state only after the outermost call has brought the cursor back to zero;
			// the null check covers the case where the catch has already removed it.
			if (threadLocal.get() != null && getCurrentPos() == 0) {
				threadLocal.remove();
			}
		}
	}
	
	private S getOrCreateConversionState() throws Exception {
		// Reuses the thread's state if one is set; otherwise creates an instance of the subclass's
		// state class and binds it to the thread.
		return NullSafeExecutor.orElseGetSafely(threadLocal.get(), () -> {
			try {
				final Class<S> clazz = conversionStateClass();
				final S context = ConverterUtils.newInstance(clazz);
				threadLocal.set(context);
				return context;
			} catch (Throwable throwable) {
				throw sneakyThrow(throwable);
			}
		});
	}
	
	private void processField(S conversionState,
							  Field field,
							  Entity<?> entity,
							  T target,
							  ValueTransformer valueTransformer) throws Exception {
		try {
			field.setAccessible(Boolean.TRUE);
			final ConverterParams<S, T> converterParams = ConverterParams.<S, T>builder()
					.conversionState(conversionState)
					.entity(entity)
					.field(field)
					.target(target)
					.valueTransformer(valueTransformer)
					.actualTableName(ConverterUtils.getTableName(entity.getClass()))
					.build();
			// Embedded ids are tested before plain ids, and a column marked as identifier is
			// treated as an id. Fields that match none of the checks are skipped.
			if (AnnotationUtils.isEmbeddedId(field)) {
				processEmbeddedIdColumn(converterParams);
			} else if (AnnotationUtils.isIdField(field)) {
				processIdColumn(converterParams);
			} else if (AnnotationUtils.isColumn(field)) {
				if (AnnotationUtils.column(field).isIdentifier()) {
					processIdColumn(converterParams);
				} else {
					processRegularColumn(converterParams);
				}
			} else if (AnnotationUtils.isJoin(field)) {
				processJoin(converterParams);
			}
		} finally {
			// Accessibility is reset in finally, so it returns to false even when a handler
			// throws.
			field.setAccessible(Boolean.FALSE);
		}
	}

	private AtomicInteger getCursorPosAtomic() {
		return threadLocal.get().getCursorPos();
	}

	protected int getCurrentPos() {
		return getCursorPosAtomic().get();
	}

	protected void preConversion(@Nonnull S conversionState, @Nonnull Entity<?> entity, @Nonnull T target) throws Exception {}

	protected void postConversion(@Nonnull S conversionState, @Nonnull Entity<?> entity, @Nonnull T target) throws Exception {}

	protected void onFail(@Nonnull S conversionState, @Nonnull Entity<?> entity, @Nonnull T target) {}

	@Nonnull
	protected Collection<Field> getFields(@Nonnull Class<?> clazz) {
		// Sorts by field kind, then by name. Two fields with the same kind and name compare equal,
		// so the set keeps only one of them.
		final Set<Field> fields = new TreeSet<>((field1, field2) -> {
			final int o1 = getOrder(field1);
			final int o2 = getOrder(field2);
			if (o1 != o2) {
				return Integer.compare(o1, o2);
			}
			return field1.getName().compareTo(field2.getName());
		});
		fields.addAll(ConverterUtils.getFieldsFromClassHierarchy(clazz));
		return fields;
	}

	/**
	 * Ranks id fields 0, columns 1, joins 2 and everything else 3. Example: fields name (column),
	 * id (id) and orders (join) are processed in the order id, name, orders.
	 */
	private int getOrder(Field field) {
		if (AnnotationUtils.isIdField(field)) {
			return 0;
		} else if (AnnotationUtils.isColumn(field)) {
			return 1;
		} else if (AnnotationUtils.isJoin(field)) {
			return 2;
		}
		return 3;
	}

	protected final void executeIfPersistAllowed(@Nonnull Cascade[] cascades,
												 @Nonnull ThrowableBlockExecutor executor) throws Exception {
		// An empty cascade array matches nothing, so the executor is skipped; ALL permits every
		// operation in all three helpers.
		final boolean hasPermission = Arrays.stream(cascades)
				.anyMatch(cascade -> cascade == Cascade.ALL || cascade == Cascade.PERSIST);
		if (hasPermission) {
			executor.execute();
		} else {
			LOGGER.log(Level.FINE, "Skipping child entity as it's not enabled for cascade insert or update.");
		}
	}

	protected final void executeIfSelectAllowed(@Nonnull Cascade[] cascades,
												@Nonnull ThrowableBlockExecutor executor) throws Exception {
		final boolean hasPermission = Arrays.stream(cascades)
				.anyMatch(cascade -> cascade == Cascade.ALL || cascade == Cascade.SELECT);
		if (hasPermission) {
			executor.execute();
		} else {
			LOGGER.log(Level.FINE, "Skipping child entity as it's not enabled for cascade select.");
		}
	}

	protected final void executeIfDeleteAllowed(@Nonnull Cascade[] cascades,
												@Nonnull ThrowableBlockExecutor executor) throws Exception {
		final boolean hasPermission = Arrays.stream(cascades)
				.anyMatch(cascade -> cascade == Cascade.ALL || cascade == Cascade.DELETE);
		if (hasPermission) {
			executor.execute();
		} else {
			LOGGER.log(Level.FINE, "Skipping child entity as it's not enabled for cascade delete.");
		}
	}

	protected abstract void processIdColumn(@Nonnull ConverterParams<S, T> converterParams) throws Exception;
	
	protected abstract void processEmbeddedIdColumn(@Nonnull ConverterParams<S, T> converterParams) throws Exception;

	protected abstract void processRegularColumn(@Nonnull ConverterParams<S, T> converterParams) throws Exception;

	protected abstract void processJoin(@Nonnull ConverterParams<S, T> converterParams) throws Exception;
	
	@Nonnull
	protected abstract Class<S> conversionStateClass();

	// rethrows a checked exception from inside a non-throwing supplier without wrapping it
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
