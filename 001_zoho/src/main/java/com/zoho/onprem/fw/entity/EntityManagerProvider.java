/*
 * Caches one non-cacheable entity manager per entity class, in separate read-write and read-only
 * maps, and holds each manager only through a weak reference, so it can be collected once callers
 * drop it. Cleared references arrive on a per-map queue, and drainQueues removes their stale
 * entries on each lookup and hourly from a daemon thread. getOrCreateManager returns the live
 * manager or builds one through EntityManagerFactory, settling races with an atomic replace.
 */
package com.zoho.onprem.fw.entity;

import com.zoho.onprem.fw.functions.ThrowableBlockExecutor;
import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/** Provides per-entity EntityManager instances held through weak references. */
final class EntityManagerProvider {
    private static final EntityManagerProvider INSTANCE = new EntityManagerProvider();
    private static final Logger LOGGER = Logger.getLogger(EntityManagerProvider.class.getName());

    /**
     * Each value is a WeakVal registered with the paired queue (rwManagers with rwQueue,
     * roManagers with roQueue), so drainQueues removes entries from the right map.
     */
    private final Map<Class<? extends Entity<?>>, WeakVal> rwManagers = new ConcurrentHashMap<>();
    private final Map<Class<? extends Entity<?>>, WeakVal> roManagers = new ConcurrentHashMap<>();
    private final ReferenceQueue<Object> rwQueue = new ReferenceQueue<>();
    private final ReferenceQueue<Object> roQueue = new ReferenceQueue<>();

    private EntityManagerProvider() {
        ThreadFactory tf = r -> {
            Thread t = new Thread(r, "EntityManagerCache-Cleaner");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            t.setUncaughtExceptionHandler((thread, e) -> LOGGER.log(Level.SEVERE, "Uncaught exception in EntityManagerCache cleaner thread", e));
            return t;
        };
        ScheduledExecutorService se = Executors.newSingleThreadScheduledExecutor(tf);
        // The first drain runs 60 minutes after construction, then once every 60 minutes.
        ScheduledFuture<?> scheduledFuture = se.scheduleAtFixedRate(() -> CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) this::drainQueues), 60, 60, TimeUnit.MINUTES);

        // At JVM shutdown this cancels the periodic task without interrupting a drain already
        // running, then shuts the executor down.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            CodeBlockExecutor.executeSilently((ThrowableSupplier<Boolean>) () -> scheduledFuture.cancel(false));
            CodeBlockExecutor.executeSilently((ThrowableBlockExecutor) se::shutdown);
        }, "EntityManagerCache-Cleaner-Shutdown"));
    }

    private void drainQueues() {
        WeakVal r;
        while ((r = (WeakVal) rwQueue.poll()) != null) {
            // The two-argument remove drops the entry only if it still maps to this exact WeakVal,
            // so a newer manager stored under the same class is kept.
            rwManagers.remove(r.key, r);
        }
        while ((r = (WeakVal) roQueue.poll()) != null) {
            roManagers.remove(r.key, r);
        }
    }

    public static <ID, E extends Entity<ID>> EntityManager<ID, E> getRWManager(@Nonnull Class<E> entityClass) {
        return (EntityManager<ID, E>) INSTANCE.getOrCreateManager(INSTANCE.rwQueue, INSTANCE.rwManagers, entityClass);
    }

    public static <ID, E extends Entity<ID>> ROEntityManager<ID, E> getROManager(@Nonnull Class<E> entityClass) {
        return (ROEntityManager<ID, E>) INSTANCE.getOrCreateManager(INSTANCE.roQueue, INSTANCE.roManagers, entityClass);
    }

    private <ID, E extends Entity<ID>> Object getOrCreateManager(ReferenceQueue<Object> referenceQueue, Map<Class<? extends Entity<?>>, WeakVal> entityManagers, Class<E> entityClass) {
        // Opportunistic cleanup of stale refs
        drainQueues();
        final Object[] created = new Object[1];
        // created holds a strong reference to the newest manager for the rest of this call, so
        // that manager cannot be collected before it is returned.
        final Supplier<WeakVal> createSupplier = () -> new WeakVal(entityClass, created[0] = EntityManagerFactory.INSTANCE().createNonCacheableEntityManager(entityClass), referenceQueue);
        WeakVal currentSoft = entityManagers.computeIfAbsent(entityClass, key -> createSupplier.get());
        // Handles a cleared referent. For example, if two threads both find Foo's entry cleared,
        // the first replace succeeds and that thread returns its new manager; the second replace
        // fails, so the second thread returns the winner's manager and drops its own.
        return NullSafeExecutor.orElseGet(currentSoft.get(), () -> {
            WeakVal newSoft = createSupplier.get();
            boolean updated = entityManagers.replace(entityClass, currentSoft, newSoft);
            final WeakVal other = updated ? null : entityManagers.get(entityClass);
            final Object replaced = updated ? created[0] : (other == null ? null : other.get());
            // If the competing entry is also gone or already cleared, the new entry is stored
            // unconditionally and its manager is returned.
            return NullSafeExecutor.orElseGet(replaced, () -> {
                entityManagers.put(entityClass, newSoft);
                return created[0];
            });
        });
    }

    private static final class WeakVal extends WeakReference<Object> {
        /**
         * The key is kept on the reference because the referent is already cleared when the queue
         * yields it.
         */
        final Class<? extends Entity<?>> key;
        WeakVal(Class<? extends Entity<?>> key, Object referent, ReferenceQueue<Object> q) {
            super(referent, q);
            this.key = key;
        }
    }
}
