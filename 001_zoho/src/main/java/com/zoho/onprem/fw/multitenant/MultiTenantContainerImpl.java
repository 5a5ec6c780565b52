/*
 * Keeps one lazily built instance per tenant ID in a ConcurrentHashMap. A key is turned into an ID
 * by the fetcher, and the default supplier's ID is used when the fetcher yields null. The map's
 * computeIfAbsent then runs the creator at most once per absent ID, even under concurrent calls.
 * The other methods read or remove map entries directly, so a removed ID gets a fresh instance on
 * its next lookup.
 */
package com.zoho.onprem.fw.multitenant;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
class MultiTenantContainerImpl<ID, K, R> implements MultiTenantContainer<ID, K, R> {

    @Nonnull
    @Override
    public R getOrCreateInstance(@Nonnull K key) {
        return computeIfAbsent(getId(key));
    }

    @Nonnull
    @Override
    public Collection<R> getAll() {
        // The view is backed by the map, so later additions and removals show through it, but
        // callers cannot modify it.
        return Collections.unmodifiableCollection(idVsInstance.values());
    }

    @Override
    public void forEach(@Nonnull BiConsumer<ID, R> consumer) {
        this.idVsInstance.forEach(consumer);
    }

    @Override
    public void removeAll(@Nonnull Consumer<R> consumer) {
        // Each instance is passed to the consumer and then removed; if the consumer throws, that
        // entry stays and the remaining ones are not visited.
        idVsInstance.values().removeIf(instance -> {
            consumer.accept(instance);
            return true;
        });
    }

    @Nullable
    @Override
    public R remove(@Nonnull ID id) {
        return idVsInstance.remove(id);
    }

    @Override
    public boolean contains(@Nonnull ID id) {
        return idVsInstance.containsKey(id);
    }

    private final Map<ID, R> idVsInstance = new ConcurrentHashMap<>();

    private final Function<K, ID> idFetcher;

    private final Supplier<ID> defaultIdSupplier;

    private ID getId(K key) {
        ID id = idFetcher.apply(key);
        // Example: every key whose fetcher returns null is filed under the default supplier's ID,
        // so all such keys share one instance.
        return Objects.isNull(id) ? defaultIdSupplier.get() : id;
    }

    private final Function<ID, R> instanceCreator;

    private R computeIfAbsent(ID id) {
        return idVsInstance.computeIfAbsent(id, instanceCreator);
    }

    private MultiTenantContainerImpl(Function<K, ID> idFetcher, Supplier<ID> defaultIdSupplier, Function<ID, R> instanceCreator) {
        this.idFetcher = idFetcher;
        this.defaultIdSupplier = defaultIdSupplier;
        this.instanceCreator = instanceCreator;
    }


    static <ID, K, R> MultiTenantContainerImpl<ID, K, R> create(Function<K, ID> idFetcher, Supplier<ID> defaultIdSupplier, Function<ID,R> instanceCreator) {
        return new MultiTenantContainerImpl<>(idFetcher, defaultIdSupplier, instanceCreator);
    }

}
