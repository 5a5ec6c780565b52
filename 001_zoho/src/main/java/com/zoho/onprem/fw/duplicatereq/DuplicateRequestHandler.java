/*
 * Declares the contract for sending requests that share a key through one computed response, plus
 * a factory that builds the package-private implementation.
 */
package com.zoho.onprem.fw.duplicatereq;

import javax.annotation.Nonnull;

public interface DuplicateRequestHandler<Req, Res> {
    Res handleIfDuplicateAndGet(@Nonnull Req currentReq, @Nonnull String key) throws Exception;

    /**
     * Each handler is bound to one key and one initial request, and the implementation treats
     * waitTimeout as seconds.
     */
    static <Req, Res> DuplicateRequestHandler<Req, Res> createInstance(
            @Nonnull ResponseProvider<Req, Res> responseProvider, @Nonnull String key, Req initialReq,
            @Nonnull Integer waitTimeout, @Nonnull Boolean canPrintLog, @Nonnull Exception waitTimeoutException
    ) {
        return DuplicateRequestHandlerImpl.create(
                responseProvider, key, initialReq, waitTimeout, canPrintLog, waitTimeoutException);
    }
}
