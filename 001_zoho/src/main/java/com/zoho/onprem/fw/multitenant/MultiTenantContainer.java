package com.zoho.onprem.fw.multitenant;

import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Maps each key to an ID and keeps one instance per ID, built lazily by the creator function. Keys
 * that resolve to the same ID share that instance.
 */
public interface MultiTenantContainer<ID extends Object, K extends Object, R extends Object> {

    /**
     * Will return the instance for the ID of the given key, creating it if absent.
     *
     * @param key must not be null
     * @return Instance
     */
    @Nonnull
    R getOrCreateInstance(@Nonnull K key);

    /**
     * Will find all the instance or return empty as instance.
     *
     * @return {@code Instances}
     */
    @Nonnull
    Collection<R> getAll();

    /**
     * It will perform the BiConsumer operation for each key-value pair in a Map until all pairs have been processed or the action throws an exception.
     *
     * @param consumer must not be null
     */
    void forEach(@Nonnull BiConsumer<ID, R> consumer);

    /**
     * Will be Remove all the instance.
     *
     * @param consumer must not be null
     */
    void removeAll(@Nonnull Consumer<R> consumer);

    /**
     * Will be Remove the instance based on ID.
     *
     * @param id must not be null
     * @return the removed instance, or {@code null} if there was none
     */
    @Nullable
    R remove(@Nonnull ID id);

    /**
     * Will find the instance based on ID.
     *
     * @param id must not be null
     * @return {@code true} instance found, otherwise {@code false}
     */
    boolean contains(@Nonnull ID id);

    /**
     * Will create the multi instance container based on ID and instance factory function
     *
     * @param idFetcher Function that will fetch ID from key
     * @param defaultIdSupplier Supplier of the ID used when the fetched ID is null
     * @param instanceCreator Function that will create instance when given ID
     * @return Instance container
     */
    static <ID, K, R> MultiTenantContainer<ID, K, R> createInstance(Function<K, ID> idFetcher,
                                                                           Supplier<ID> defaultIdSupplier,
                                                                           Function<ID, R> instanceCreator) {
        // The default ID supplier is asked only when the fetcher returns null for a key, so every
        // key without an ID shares the default ID's instance.
        return MultiTenantContainerImpl.create(idFetcher, defaultIdSupplier, instanceCreator);
    }

}
