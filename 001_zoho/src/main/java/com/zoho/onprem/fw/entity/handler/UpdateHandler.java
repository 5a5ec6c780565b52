/*
 * Defines update lifecycle callbacks that receive the id lazily through a supplier, and lets them
 * be joined into pipelines. compose and andThen wrap two handlers in one: their preUpdate and
 * postUpdate go through TaskErrorProcessor, while onSuccess and onFail call both sides directly in
 * a fixed order. The shared DefaultHandler ignores every hook and turns failures into entity
 * update errors.
 */
package com.zoho.onprem.fw.entity.handler;

import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.entity.errorcode.EntityException;
import com.zoho.onprem.fw.functions.ThrowableSupplier;

import javax.annotation.Nonnull;

public interface UpdateHandler<ID> extends BaseHandler {
	
	UpdateHandler<?> DUMMY_HANDLER = new DefaultHandler<>();
	
	void preUpdate(@Nonnull ThrowableSupplier<ID> idSupplier) throws Exception;
	void postUpdate() throws Exception;
	
	default UpdateHandler<ID> compose(@Nonnull UpdateHandler<ID> before) {
		UpdateHandler<ID> current = this;
		return new UpdateHandler<>() {
			@Override
			public void preUpdate(
					@Nonnull ThrowableSupplier<ID> idSupplier)
					throws Exception {
				
				// When current.preUpdate throws X, current.onFail(X) runs; if that throws Y,
				// before.onFail(Y) runs, so the outer handler sees the inner handler's translated
				// error.
				TaskErrorProcessor.processTasksWithHandlers(
						() -> before.preUpdate(idSupplier),
						() -> current.preUpdate(idSupplier),
						before,
						current
				);
			}

			@Override
			public void postUpdate() throws Exception {
				TaskErrorProcessor.processTasksWithHandlers(
						before::postUpdate,
						current::postUpdate,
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
			public void onFail(@Nonnull Exception e) throws Exception {
				// The finally makes current.onFail run even when before.onFail throws; if both
				// throw, current's exception replaces before's.
				try {
					before.onFail(e);
				} finally {
					current.onFail(e);
				}
			}
		};
	}
	
	default UpdateHandler<ID> andThen(UpdateHandler<ID> after) {
		UpdateHandler<ID> current = this;
		return new UpdateHandler<>() {
			@Override
			public void preUpdate(
					@Nonnull ThrowableSupplier<ID> idSupplier)
					throws Exception {
				
				TaskErrorProcessor.processTasksWithHandlers(
						() -> current.preUpdate(idSupplier),
						() -> after.preUpdate(idSupplier),
						current,
						after
				);
			}

			@Override
			public void postUpdate() throws Exception {
				TaskErrorProcessor.processTasksWithHandlers(
						current::postUpdate,
						after::postUpdate,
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
			public void onFail(@Nonnull Exception e) throws Exception {
				try {
					current.onFail(e);
				} finally {
					after.onFail(e);
				}
			}
		};
	}
	
	class DefaultHandler<ID> implements UpdateHandler<ID> {

		@Override
		public void preUpdate(
				@Nonnull ThrowableSupplier<ID> idSupplier)
				throws Exception {
			
		}

		@Override
		public void postUpdate() throws Exception {
			
		}

		@Override
		public void onSuccess() {

		}

		@Override
		public void onFail(@Nonnull Exception e) throws Exception {
			// An error that already carries the update-failed code is rethrown unchanged, so
			// chained defaults do not wrap it twice.
			if (e instanceof EntityException
					&& ((EntityException)e).getErrorCode() == EntityErrorCodes.ENTITY_UPDATE_FAILED.getErrorCode()) {
				
				throw e;
			}

			throw EntityErrorCodes.ENTITY_UPDATE_FAILED.getError(e, "Unable to update entity");
		}
	}

	/**
	 * One shared instance serves all type arguments; the cast holds because DefaultHandler has no
	 * fields and never uses ID.
	 */
	@SuppressWarnings("unchecked")
	static <ID> UpdateHandler<ID> getDummyHandler() {
		return (UpdateHandler<ID>) DUMMY_HANDLER;
	}
}
