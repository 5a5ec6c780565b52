/*
 * Supplies the database config for entity managers: one shared config built from configuration
 * when the class is first used, which a thread can override through the static setter until it
 * clears it. get reads the calling thread's value first and passes the shared config as the
 * fallback.
 */
package com.zoho.onprem.fw.pc.core.entity;

import com.zoho.onprem.fw.entity.DatabaseConfig;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class PCDBConfigSupplier implements Supplier<DatabaseConfig>
{
	private static final PCDBConfigSupplier INSTANCE = new PCDBConfigSupplier();
	
	/**
	 * Static, so there is one override per thread across the whole process; on pooled threads a
	 * value left set carries into later work unless it is cleared.
	 */
	private static final ThreadLocal<DatabaseConfig> THREAD_LOCAL = new ThreadLocal<>();
	private final DatabaseConfig databaseConfig;
	
	private PCDBConfigSupplier() {
		String dsName = PCUtil.getConfig().getString("database.config.ds.name", "default");
		String dbName = PCUtil.getConfig().getString("database.config.db.name", "public");
		this.databaseConfig = DatabaseConfig.create(dsName, dbName);
	}
	
	@Override
	public DatabaseConfig get() {
		return NullSafeExecutor.getOrDefault(THREAD_LOCAL.get(), databaseConfig);
	}
	
	public static void setThreadLocalDBConfig(@Nonnull DatabaseConfig dbConfig) {
		THREAD_LOCAL.set(dbConfig);
	}
	
	public static void clearThreadLocalDBConfig() {
		THREAD_LOCAL.remove();
	}
	
	public static PCDBConfigSupplier INSTANCE() {
		return INSTANCE;
	}
}
