/*
 * Base class for health checkers that keeps a registry of reachability notifiers for subclasses to
 * use. Adds and removes go through a synchronized set, so concurrent calls each take the set's
 * lock. Adding a notifier that is already present (by equals) changes nothing, and so does
 * removing one that is absent. All three methods are final, so subclasses supply only the health
 * checking and read the notifiers through getAllNotifiers.
 */
package com.zoho.onprem.fw.pc.core.components.general.monitor;

import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthCheckable;
import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthChecker;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ReachabilityNotifier;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

public abstract class DefaultHealthChecker<H extends HealthCheckable> extends HealthChecker<H> implements ReachabilityNotifierManager<H> {
    private final Set<ReachabilityNotifier<H>> reachabilityNotifiers = Collections.synchronizedSet(new HashSet<>());

    @Override
    public final void addNotifier(@Nonnull ReachabilityNotifier<H> notifier) {
        this.reachabilityNotifiers.add(notifier);
    }

    @Override
    public final void removeNotifier(@Nonnull ReachabilityNotifier<H> notifier) {
        this.reachabilityNotifiers.remove(notifier);
    }

    @Nonnull
    @Override
    public final Set<ReachabilityNotifier<H>> getAllNotifiers() {
        // A read-only copy taken under the set's lock: later changes do not show through it, and
        // iterating it needs no lock.
        synchronized (this.reachabilityNotifiers) {
            return Collections.unmodifiableSet(new HashSet<>(this.reachabilityNotifiers));
        }
    }
}
