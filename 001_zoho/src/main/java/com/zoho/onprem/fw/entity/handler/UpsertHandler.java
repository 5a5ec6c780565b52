/*
 * Defines upsert lifecycle callbacks: preUpsert sees the entity before the write, and postUpsert
 * receives the result lazily as an UpsertEntry holding the id and a created flag. compose and
 * andThen merge two handlers. They route the pre and post steps through TaskErrorProcessor, so
 * each side's failure goes to that side's onFail, and they call both onSuccess and onFail
 * callbacks in order. A shared no-op DefaultHandler supplies failure translation.
 */
package com.zoho.onprem.fw.entity.handler;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.entity.errorcode.EntityException;
import com.zoho.onprem.fw.functions.ThrowableSupplier;

import javax.annotation.Nonnull;

/**
 * Handler for managing lifecycle events during an upsert operation.
 * 
 * <p>This interface allows customization of actions before and after the upsert operation,
 * as well as handling success and failure scenarios. It supports composing and chaining of handlers.
 *
 * @param <ID> The type of the entity's identifier.
 * @param <E> The type of the entity being managed.
 */
public interface UpsertHandler<ID, E extends Entity<ID>> extends BaseHandler {
	
	UpsertHandler<?, ?> DUMMY_HANDLER = new DefaultHandler<>();
	
	void preUpsert(@Nonnull E entity) throws Exception;
	void postUpsert(@Nonnull ThrowableSupplier<UpsertEntry<ID>> entrySupplier) throws Exception;
	
	default UpsertHandler<ID, E> compose(@Nonnull UpsertHandler<ID, E> before) {
		UpsertHandler<ID, E> current = this;
		return new UpsertHandler<>() {
			@Override
			public void preUpsert(@Nonnull E entity) throws Exception {
				// before runs first here; if before.onFail returns normally after its own step
				// failed, current.preUpsert still runs.
				TaskErrorProcessor.processTasksWithHandlers(
						() -> before.preUpsert(entity),
						() -> current.preUpsert(entity),
						before,
						current
				);
			}

			@Override
			public void postUpsert(
					@Nonnull ThrowableSupplier<UpsertEntry<ID>> entrySupplier)
					throws Exception {
				
				TaskErrorProcessor.processTasksWithHandlers(
						() -> before.postUpsert(entrySupplier),
						() -> current.postUpsert(entrySupplier),
						before,
						current
				);
			}

			@Override
			public void onSuccess() {
				before.onSuccess();
				current.onSuccess();
			}

			@Override
			public void onFail(@Nonnull Exception exception) throws Exception {
				// current.onFail always runs through the finally; an exception it throws replaces
				// any exception thrown by before.onFail.
				try {
					before.onFail(exception);
				} finally {
					current.onFail(exception);
				}
			}
		};
	}

	default UpsertHandler<ID, E> andThen(@Nonnull UpsertHandler<ID, E> after) {
		UpsertHandler<ID, E> current = this;
		return new UpsertHandler<>() {
			@Override
			public void preUpsert(@Nonnull E entity) throws Exception {
				// Mirror of compose with the roles swapped: current runs first and acts as the
				// outer handler for after's failures.
				TaskErrorProcessor.processTasksWithHandlers(
						() -> current.preUpsert(entity),
						() -> after.preUpsert(entity),
						current,
						after
				);
			}

			@Override
			public void postUpsert(
					@Nonnull ThrowableSupplier<UpsertEntry<ID>> entrySupplier)
					throws Exception {
				
				TaskErrorProcessor.processTasksWithHandlers(
						() -> current.postUpsert(entrySupplier),
						() -> after.postUpsert(entrySupplier),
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
				// after.onFail runs even if current.onFail throws. With two DefaultHandlers, both
				// throw, and the exception from after replaces the one from current.
				try {
					current.onFail(exception);
				} finally {
					after.onFail(exception);
				}
			}
		};
	}

	class DefaultHandler<ID, E extends Entity<ID>> implements UpsertHandler<ID, E> {
		@Override
		public void preUpsert(@Nonnull E entity) throws Exception {

		}

		@Override
		public void postUpsert(
				@Nonnull ThrowableSupplier<UpsertEntry<ID>> entrySupplier)
				throws Exception {
			
		}

		@Override
		public void onSuccess() {

		}

		@Override
		public void onFail(@Nonnull Exception exception) throws Exception {
			// Both the addition-failed and update-failed codes pass through unchanged, since an
			// upsert can fail on either path; any other exception is wrapped with the
			// update-failed code.
			if (exception instanceof EntityException entityException
					&& (entityException.getErrorCode() == EntityErrorCodes.ENTITY_ADDITION_FAILED.getErrorCode()
					|| entityException.getErrorCode() == EntityErrorCodes.ENTITY_UPDATE_FAILED.getErrorCode())) {

				throw exception;
			}

			throw EntityErrorCodes.ENTITY_UPDATE_FAILED.getError(exception, "Unable to upsert entity");
		}
	}
	
	/**
	 * Returns the single shared instance for any type arguments; the unchecked cast holds because
	 * DefaultHandler has no fields and never uses its type arguments.
	 */
	@SuppressWarnings("unchecked")
	static <ID, E extends Entity<ID>> UpsertHandler<ID, E> getDummyHandler() {
		return (UpsertHandler<ID, E>) DUMMY_HANDLER;
	}
}
