/*
 * Runs two handler steps one after the other and sends each step's exception to the matching
 * handler's onFail, so either side of a composed handler can translate or absorb a failure. The
 * three overloads repeat the same body for different handler parameter types. An exception reaches
 * the caller only when an onFail call itself throws.
 */
package com.zoho.onprem.fw.entity.handler;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;

import javax.annotation.Nonnull;

interface TaskErrorProcessor {

	// Runs both tasks in order; a failure of the second task is passed to its handler
	// and, if that handler throws, on to the handler of the first task.
	static void processTasksWithHandlers(
			@Nonnull ThrowableBlockExecutor primaryExecutor,
			@Nonnull ThrowableBlockExecutor secondaryExecutor,
			@Nonnull BaseHandler preFailureHandler,
			@Nonnull BaseHandler failureHandler) throws Exception {
		
		// If the first handler's onFail throws, that exception leaves here and the second task
		// never runs; if onFail returns normally, the second task still runs.
		try {
			primaryExecutor.execute();
		} catch (Exception e) {
			preFailureHandler.onFail(e);
		}
		
		try {
			secondaryExecutor.execute();
		} catch (Exception e) {
			try {
				failureHandler.onFail(e);
			} catch (Exception he) {
				preFailureHandler.onFail(he);
			}
		}
	}

	/**
	 * Same control flow as the BaseHandler overload, kept for GeneralHandler arguments.
	 */
	@Deprecated
	static void processTasksWithHandlers(
			@Nonnull ThrowableBlockExecutor primaryExecutor,
			@Nonnull ThrowableBlockExecutor secondaryExecutor,
			@Nonnull GeneralHandler<?> preFailureHandler,
			@Nonnull GeneralHandler<?> failureHandler) throws Exception {

		try {
			primaryExecutor.execute();
		} catch (Exception e) {
			preFailureHandler.onFail(e);
		}

		try {
			secondaryExecutor.execute();
		} catch (Exception e) {
			try {
				failureHandler.onFail(e);
			} catch (Exception he) {
				preFailureHandler.onFail(he);
			}
		}
	}

	@Deprecated
	static void processTasksWithHandlers(
			@Nonnull ThrowableBlockExecutor primaryExecutor,
			@Nonnull ThrowableBlockExecutor secondaryExecutor,
			@Nonnull EntityAdditionHandler<?, ?> preFailureHandler,
			@Nonnull EntityAdditionHandler<?, ?> failureHandler) throws Exception {

		try {
			primaryExecutor.execute();
		} catch (Exception e) {
			preFailureHandler.onFail(e);
		}

		try {
			secondaryExecutor.execute();
		} catch (Exception e) {
			try {
				failureHandler.onFail(e);
			} catch (Exception he) {
				preFailureHandler.onFail(he);
			}
		}
	}
}
