/*
 * Contract for registering and removing listeners of type L and delivering messages of type M to
 * them.
 */
package com.zoho.onprem.fw.pc.core.event;

import javax.annotation.Nonnull;

public interface PCEventManager<M, L extends PCEventListener> {
    void addListener(@Nonnull L listener);

    void removeListener(@Nonnull L listener);

    void notifyListeners(@Nonnull M message);
}
