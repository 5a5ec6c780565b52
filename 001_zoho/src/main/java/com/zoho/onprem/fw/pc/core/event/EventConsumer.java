/*
 * Callback that an event manager runs for each delivered message and listener.
 */
package com.zoho.onprem.fw.pc.core.event;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface EventConsumer<ID, M, L extends PCEventListener> {
    void processAndNotify(@Nonnull ID sentBy, @Nonnull M message, @Nonnull L listener);
}
