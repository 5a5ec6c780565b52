/*
 * Holds the settings shared by entity manager configurations and builds them through a self-typed
 * builder. A subclass builder records values through the fluent setters. Its build() is expected
 * to pass itself to the protected constructor, which copies the values over and fills in the
 * exception handler supplier and persistence config when they were never set.
 */
package com.zoho.onprem.fw.entity;

import com.zoho.onprem.fw.entity.config.PersistenceConfig;
import com.zoho.onprem.fw.entity.error.ExceptionHandler;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import lombok.Getter;

@Getter
abstract class AbstractEntityManagerConfig<ID, E extends Entity<ID>> {
    private static <ID, E extends Entity<ID>> Supplier<ExceptionHandler> defaultExceptionHandlerSupplier() {
        // Returns a new supplier, and DummyExceptionHandler.INSTANCE() is called each time get()
        // runs, not when the config is built.
        return () -> DummyExceptionHandler.INSTANCE();
    }

    private static <ID, E extends Entity<ID>> PersistenceConfig defaultPersistenceConfig() {
        return PersistenceConfig.DEFAULT;
    }

    @Nonnull
    private final Class<E> entityClass;

    private final Supplier<DatabaseConfig> dbConfigSupplier;
    private final Supplier<ExceptionHandler> exceptionHandlerSupplier;

    private final PersistenceConfig persistenceConfig;

    protected AbstractEntityManagerConfig(AbstractEntityManagerConfigBuilder<ID, E, ?, ?> builder) {
        this.entityClass = builder.entityClass;
        // The check runs after assignment, so a builder that never received entityClass fails here
        // with a NullPointerException when the config is constructed.
        Objects.requireNonNull(entityClass, "entityClass is marked non-null but is null");
        // The database config supplier has no default, so it stays null when the builder never set
        // it.
        this.dbConfigSupplier = builder.dbConfigSupplier;
        // The Set flag, not a null check, picks the value: passing null explicitly to
        // exceptionHandlerSupplier marks it as set and leaves this field null instead of falling
        // back to the default.
        if(builder.exceptionHandlerSupplierSet) {
            this.exceptionHandlerSupplier = builder.exceptionHandlerSupplier$value;
        } else {
            this.exceptionHandlerSupplier = AbstractEntityManagerConfig.defaultExceptionHandlerSupplier();
        }
        if(builder.persistenceConfigSet) {
            this.persistenceConfig = builder.persistenceConfig$value;
        } else {
            this.persistenceConfig = AbstractEntityManagerConfig.defaultPersistenceConfig();
        }
    }

    /**
     * B is the concrete builder type, so each setter returns self() and calls chain without casts;
     * C is the config type that build() produces.
     */
    public static abstract class AbstractEntityManagerConfigBuilder<ID,E extends Entity<ID>,C extends AbstractEntityManagerConfig<ID,E>,B extends AbstractEntityManagerConfigBuilder<ID,E,C,B>> {
        private Class<E> entityClass;

        private Supplier<DatabaseConfig> dbConfigSupplier;
        private boolean exceptionHandlerSupplierSet;
        private Supplier<ExceptionHandler> exceptionHandlerSupplier$value;

        private boolean persistenceConfigSet;
        private PersistenceConfig persistenceConfig$value;

        protected abstract B self();

        public abstract C build();

        public B entityClass(@Nonnull Class<E> entityClass) {
            this.entityClass = entityClass;
            return self();
        }

        public B dbConfigSupplier(Supplier<DatabaseConfig> dbConfigSupplier) {
            this.dbConfigSupplier = dbConfigSupplier;
            return self();
        }

        public B exceptionHandlerSupplier(Supplier<ExceptionHandler> exceptionHandlerSupplier) {
            this.exceptionHandlerSupplier$value = exceptionHandlerSupplier;
            this.exceptionHandlerSupplierSet = true;
            return self();
        }

        public B persistenceConfig(PersistenceConfig persistenceConfig) {
            this.persistenceConfig$value = persistenceConfig;
            this.persistenceConfigSet = true;
            return self();
        }
        /**
         * The two Set flags are left out, so a value set explicitly to null prints the same as one
         * never set.
         */
        public String toString() {
            return "AbstractEntityManagerConfig.AbstractEntityManagerConfigBuilder(entityClass=" + this.entityClass  + ", dbConfigSupplier=" + this.dbConfigSupplier +  ", exceptionHandlerSupplier$value=" + this.exceptionHandlerSupplier$value + ", persistenceConfig$value=" + this.persistenceConfig$value + ")";
        }

    }
}
