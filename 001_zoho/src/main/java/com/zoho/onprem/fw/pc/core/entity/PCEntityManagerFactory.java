/*
 * Builds entity managers through the shared EntityManagerFactory and makes sure each config
 * carries PCDBConfigSupplier. Overloads that take a class build a fresh config with that supplier.
 * Overloads that take a config keep the caller's supplier and inject PCDBConfigSupplier only when
 * none is set. The read-only variant takes only a class.
 */
package com.zoho.onprem.fw.pc.core.entity;

import com.zoho.onprem.fw.entity.DatabaseConfig;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.EntityManagerConfig;
import com.zoho.onprem.fw.entity.EntityManagerFactory;
import com.zoho.onprem.fw.entity.ROEntityManager;
import com.zoho.onprem.fw.entity.ROEntityManagerConfig;
import com.zoho.onprem.fw.entity.cache.CacheAdapter;
import com.zoho.onprem.fw.entity.converter.ConverterUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import java.lang.reflect.Field;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class PCEntityManagerFactory
{
	/**
	 * Wraps the given cache adapter around a manager whose config is built from the entity class
	 * alone.
	 */
	public static <ID, E extends Entity<ID>> EntityManager<ID, E> createCacheableEntityManager(@Nonnull CacheAdapter<ID, E> cacheAdapter, @Nonnull Class<E> eClass) {
		EntityManagerConfig<ID, E> config = createEntityManagerConfig(eClass);
		return EntityManagerFactory.INSTANCE().createCacheableEntityManager(cacheAdapter, config);
	}
	
	/**
	 * The caller's config is changed in place when it lacks a supplier, so the same object passed
	 * again later already has one.
	 */
	public static <ID, E extends Entity<ID>> EntityManager<ID, E> createCacheableEntityManager(@Nonnull CacheAdapter<ID, E> cacheAdapter, @Nonnull EntityManagerConfig<ID, E> config) {
		setDbConfigSupplierIfNull(config);
		return EntityManagerFactory.INSTANCE().createCacheableEntityManager(cacheAdapter, config);
	}
	
	public static <ID, E extends Entity<ID>> EntityManager<ID, E> createNonCacheableEntityManager(@Nonnull Class<E> eClass) {
		EntityManagerConfig<ID, E> config = createEntityManagerConfig(eClass);
		return EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(config);
	}
	
	public static <ID, E extends Entity<ID>> EntityManager<ID, E> createNonCacheableEntityManager(@Nonnull EntityManagerConfig<ID, E> config) {
		setDbConfigSupplierIfNull(config);
		return EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(config);
	}
	
	public static <ID, E extends Entity<ID>> ROEntityManager<ID, E> createNonCacheableROEntityManager(@Nonnull Class<E> eClass) {
		ROEntityManagerConfig<ID, E> config = createROEntityManagerConfig(eClass);
		return EntityManagerFactory.INSTANCE().createNonCacheableROEntityManager(config);
	}
	
	private static <ID, E extends Entity<ID>> EntityManagerConfig<ID, E> createEntityManagerConfig(Class<E> eClass) {
		return EntityManagerConfig.<ID, E> builder()
				.entityClass(eClass)
				.dbConfigSupplier(PCDBConfigSupplier.INSTANCE())
				.build();
	}
	
	private static <ID, E extends Entity<ID>> ROEntityManagerConfig<ID, E> createROEntityManagerConfig(Class<E> eClass) {
		return ROEntityManagerConfig.<ID, E> builder()
				.entityClass(eClass)
				.dbConfigSupplier(PCDBConfigSupplier.INSTANCE())
				.build();
	}
	
	/**
	 * Writes the dbConfigSupplier field by reflection. The field is looked up on the direct
	 * superclass of the config's runtime class, so this depends on that class hierarchy. Checked
	 * reflective exceptions are handled by runAsUnchecked.
	 */
	private static void setDbConfigSupplierIfNull(EntityManagerConfig<?, ?> config) {
		if (config.getDbConfigSupplier() == null) {
			CodeBlockExecutor.runAsUnchecked(() -> {
				Supplier<DatabaseConfig> dbConfigSupplier = PCDBConfigSupplier.INSTANCE();
				Field dbConfigSupplierField = config.getClass().getSuperclass().getDeclaredField("dbConfigSupplier");
				ConverterUtils.setValue(dbConfigSupplierField, config, dbConfigSupplier);
			});
		}
	}
}
