package com.zoho.onprem.fw.entity.handler;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.entity.errorcode.EntityException;
import com.zoho.onprem.fw.functions.ThrowableSupplier;

import javax.annotation.Nonnull;

/**
 * The {@code SaveHandler} interface defines operations that are executed before and
 * after a save operation. It provides lifecycle callbacks to handle custom logic, 
 * success notifications, and error handling during entity save operations.
 *
 * <p>This interface supports composition and chaining of handlers, allowing flexible 
 * behavior customization.</p>
 *
 * @param <ID> The type of the entity's identifier.
 * @param <E> The type of the entity that extends {@link Entity}.
 */
public interface SaveHandler<ID, E extends Entity<ID>> extends BaseHandler {
	
	/**
	 * A default dummy implementation of {@code SaveHandler} that does nothing before or after
	 * the save and reports failures as entity addition errors.
	 */
	SaveHandler<?, ?> DUMMY_HANDLER = new DefaultHandler<>();
	
	/**
	 * Executes before the save operation is performed.
	 * 
	 * @param entity The entity to be saved.
	 * @throws Exception If an error occurs during pre-save execution.
	 */
	void preSave(@Nonnull E entity) throws Exception;
	
	/**
	 * Executes after the save operation is performed.
	 * 
	 * @param entitySupplier A supplier providing the saved entity.
	 * @throws Exception If an error occurs during post-save execution.
	 */
	void postSave(@Nonnull ThrowableSupplier<E> entitySupplier) throws Exception;

	/**
	 * Composes this {@code SaveHandler} with another {@code SaveHandler} that executes before it.
	 * 
	 * @param before The {@code SaveHandler} to execute before this handler.
	 * @return A composed {@code SaveHandler}.
	 */
	default SaveHandler<ID, E> compose(@Nonnull SaveHandler<ID, E> before) {
		// Captured because `this` inside the anonymous class would mean the composite itself, not
		// this handler.
		SaveHandler<ID, E> current = this;
		return new SaveHandler<>() {
			@Override
			public void preSave(@Nonnull E entity) throws Exception {
				// If before.preSave fails and before.onFail throws, current.preSave is skipped. A
				// failure of current.preSave goes to current.onFail, and anything that throws goes
				// on to before.onFail.
				TaskErrorProcessor.processTasksWithHandlers(() -> before.preSave(entity), () -> current.preSave(entity), before, current);
			}

			@Override
			public void postSave(
					@Nonnull ThrowableSupplier<E> entitySupplier)
					throws Exception {
				
				TaskErrorProcessor.processTasksWithHandlers(
						() -> before.postSave(entitySupplier),
						() -> current.postSave(entitySupplier),
						before,
						current
				);
			}

			@Override
			public void onSuccess() {
				// An unchecked exception from before.onSuccess means current.onSuccess is never
				// called.
				before.onSuccess();
				current.onSuccess();
			}

			@Override
			public void onFail(@Nonnull Exception exception) throws Exception {
				// The finally makes current.onFail run even when before.onFail throws. If both
				// throw, the exception from current.onFail replaces the earlier one.
				try {
					before.onFail(exception);
				} finally {
					current.onFail(exception);
				}
			}
		};
	}

	/**
	 * Chains this {@code SaveHandler} with another {@code SaveHandler} that executes after it.
	 * 
	 * @param after The {@code SaveHandler} to execute after this handler.
	 * @return A composed {@code SaveHandler}.
	 */
	default SaveHandler<ID, E> andThen(@Nonnull SaveHandler<ID, E> after) {
		// Mirror of compose: this handler runs first and after runs second in every phase.
		SaveHandler<ID, E> current = this;
		return new SaveHandler<>() {
			@Override
			public void preSave(@Nonnull E entity) throws Exception {
				TaskErrorProcessor.processTasksWithHandlers(() -> current.preSave(entity), () -> after.preSave(entity), current, after);
			}

			@Override
			public void postSave(
					@Nonnull ThrowableSupplier<E> entitySupplier)
					throws Exception {
				
				TaskErrorProcessor.processTasksWithHandlers(
						() -> current.postSave(entitySupplier),
						() -> after.postSave(entitySupplier),
						current,
						after
				);
			}

			@Override
			public void onSuccess() {
				current.onSuccess();
				after.onSuccess();
			}

			@Override
			public void onFail(@Nonnull Exception exception) throws Exception {
				try {
					current.onFail(exception);
				} finally {
					after.onFail(exception);
				}
			}
		};
	}

	/**
	 * Default implementation of {@link SaveHandler}, used for the {@link #DUMMY_HANDLER}.
	 * 
	 * <p>Its pre- and post-save hooks do nothing; failures are rethrown as
	 * entity addition errors.</p>
	 *
	 * @param <ID> Entity ID
	 * @param <E> Entity type extending {@link Entity}
	 */
	class DefaultHandler<ID, E extends Entity<ID>> implements SaveHandler<ID, E> {

		@Override
		public void preSave(@Nonnull E entity) throws Exception {

		}

		@Override
		public void postSave(
				@Nonnull ThrowableSupplier<E> entitySupplier)
				throws Exception {
			
		}

		@Override
		public void onSuccess() {

		}

		@Override
		public void onFail(@Nonnull Exception exception) throws Exception {
			// An exception that already carries the addition-failed code is rethrown unchanged, so
			// it is not wrapped twice as it passes through composed handlers. Any other exception
			// is wrapped. This method never returns normally.
			if (exception instanceof EntityException
					&& ((EntityException)exception).getErrorCode() == EntityErrorCodes.ENTITY_ADDITION_FAILED.getErrorCode()) {
				
				throw exception;
			}

			throw EntityErrorCodes.ENTITY_ADDITION_FAILED.getError(exception, "Unable to save entity");
		}
	}
	
	@SuppressWarnings("unchecked")
	static <ID, E extends Entity<ID>> SaveHandler<ID, E> getDummyHandler() {
		// One shared instance serves every type pair. The cast holds because DefaultHandler never
		// stores or returns an ID or E.
		return (SaveHandler<ID, E>) DUMMY_HANDLER;
	}
}
