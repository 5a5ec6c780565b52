package com.zoho.onprem.fw.pc.core.components.multiapp.leaderelection.interfaces;

import com.zoho.onprem.fw.pc.core.leaderservice.LeaderChangeEvent;
import com.zoho.onprem.fw.pc.core.leaderservice.LeaderChangeListener;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Singleton registry for managing LeaderChangeListener instances.
 * Notifies all registered listeners when a leader change occurs.
 */
public class LeaderChangeListenerRegistry {
    
    private static final Logger LOGGER = Logger.getLogger(LeaderChangeListenerRegistry.class.getName());
    private static final LeaderChangeListenerRegistry INSTANCE = new LeaderChangeListenerRegistry();
    
    /**
     * Copy-on-write lets listeners register or unregister while a notification loop runs; each
     * loop works on a snapshot. Duplicates are kept, so a listener added twice is notified twice.
     */
    private final CopyOnWriteArrayList<LeaderChangeListener> listeners = new CopyOnWriteArrayList<>();
    
    private LeaderChangeListenerRegistry() {
    }
    
    public static LeaderChangeListenerRegistry getInstance() {
        return INSTANCE;
    }
    
    /**
     * Registers a listener to be notified of leader changes.
     *
     * @param listener The listener to register.
     */
    public void register(LeaderChangeListener listener) {
        // A null listener is ignored without logging.
        if (listener != null) {
            listeners.add(listener);
            LOGGER.log(Level.INFO, "[PC][LEADERELECTION] Registered LeaderChangeListener: {0} with order {1}",
                    new Object[]{listener.getClass().getName(), listener.order()});
        }
    }
    
    /**
     * Unregisters a listener.
     *
     * @param listener The listener to unregister.
     */
    public void unregister(LeaderChangeListener listener) {
        // Removes only the first matching entry; an unknown listener is a no-op.
        listeners.remove(listener);
    }
    
    /**
     * Notifies all listeners of an impending leader change.
     * Listeners are notified in order of their {@link LeaderChangeListener#order()} value.
     *
     * @param event The leader change event.
     * @return true if all listeners allow the change, false if any listener rejects.
     */
    public boolean notifyBeforeChange(LeaderChangeEvent event) {
        // The first rejection or exception stops the loop. Later listeners are not asked, and
        // earlier approvers are not told. With no listeners the change is allowed.
        for (LeaderChangeListener listener : getSortedListeners()) {
            try {
                boolean allowed = listener.onBeforeLeaderChange(event);
                if (!allowed) {
                    LOGGER.log(Level.WARNING, "[PC][LEADERELECTION] Listener {0} rejected hot switch for event: {1}",
                            new Object[]{listener.getClass().getName(), event});
                    return false;
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "[PC][LEADERELECTION] Error in onBeforeLeaderChange for listener "
                        + listener.getClass().getName(), ex);
                // A thrown exception counts as a rejection.
                return false;
            }
        }
        return true;
    }
    
    /**
     * Notifies all listeners that a leader change has completed.
     * Listeners are notified in order of their {@link LeaderChangeListener#order()} value.
     * This is a void notification; exceptions are logged but do not propagate.
     *
     * @param event The leader change event.
     */
    public void notifyAfterChange(LeaderChangeEvent event) {
        // Exceptions are caught per listener so every listener is still called.
        for (LeaderChangeListener listener : getSortedListeners()) {
            try {
                listener.onAfterLeaderChange(event);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "[PC][LEADERELECTION] Error in onAfterLeaderChange for listener "
                        + listener.getClass().getName(), ex);
            }
        }
    }
    
    /**
     * Returns true if any listeners are registered.
     */
    public boolean hasListeners() {
        return !listeners.isEmpty();
    }
    
    /**
     * Returns listeners sorted by their {@link LeaderChangeListener#order()} value (ascending).
     */
    private List<LeaderChangeListener> getSortedListeners() {
        // The sort is stable, so listeners with equal order values keep their registration order.
        // The list is re-sorted on every call.
        return listeners.stream()
                .sorted(Comparator.comparingInt(LeaderChangeListener::order))
                .collect(Collectors.toList());
    }
}
