/*
 * Keeps one message listener per service name in a concurrent map and implements registration,
 * removal and lookup over that map, leaving sending and closing to subclasses. Registering a name
 * that is already taken throws, and looking up a name that has no listener throws.
 */
package com.zoho.onprem.fw.pc.common.communication;

import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public abstract class AbstractMCCommunicator<M, Req, Resp> implements MCCommunicator<M, Req, Resp> {

    private final Map<String, MessageListener<M>> msListeners = new ConcurrentHashMap<>();

    @Override
    public final void registerListener(String serviceName, MessageListener<M> listener) throws Exception {
        // putIfAbsent is atomic, so when two callers register the same name at once only the first
        // succeeds and its listener is kept. ConcurrentHashMap rejects null names and null
        // listeners.
        if (msListeners.putIfAbsent(serviceName, listener) != null) {
            throw PCCommonErrorCodes.MESSAGING_LISTENER_IS_ALREADY_CONFIGURED
                    .getError("Listener is already configured for the service. ServiceName :: " + serviceName);
        }
    }

    @Override
    public final void deregisterListener(String serviceName) {
        // Removing a name that was never registered does nothing and raises no error.
        msListeners.remove(serviceName);
    }

    @Override
    public final MessageListener<M> getMSListener(final String serviceName) throws Exception {
        final MessageListener<M> msListener = msListeners.get(serviceName);
        // An unregistered name gives null from get, and the orElseThrow supplier then builds the
        // not-configured error, which names the service.
        return NullSafeExecutor.tryGet(msListener, Function.identity())
                .orElseThrow(() -> PCCommonErrorCodes.MESSAGING_LISTENER_IS_NOT_CONFIGURED
                        .getError("Listener is not configured for the service. ServiceName :: " + serviceName));
    }

}
