/*
 * Authenticates each incoming gRPC call from its "token" and "clientName" headers and the caller's
 * remote address. Three checks run in a fixed order: host, then required headers, then the token
 * itself. Each check signals rejection by throwing, and the call is then closed with its own
 * status: PERMISSION_DENIED, INVALID_ARGUMENT or UNAUTHENTICATED. Later checks are skipped once an
 * earlier one fails. Subclasses supply the host and token rules.
 */
package com.zoho.onprem.fw.pc.core.components.grpc.interceptor;

import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;
import com.zoho.toolkit.grpc.commons.server.interceptor.SimpleServerInterceptor;

import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.Status;

import java.net.SocketAddress;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Abstract class that validates the token present in the request to authenticate request
 *
 */
public abstract class AbstractServerTokenInterceptor extends SimpleServerInterceptor<Object, Object> {

    private static final Logger LOGGER = Logger.getLogger(AbstractServerTokenInterceptor.class.getName());

    private final Metadata.Key<String> clientNameMeta = Metadata.Key.of("clientName", Metadata.ASCII_STRING_MARSHALLER);
    private final Metadata.Key<String> keyToken = Metadata.Key.of("token", Metadata.ASCII_STRING_MARSHALLER);

    protected void invokeOnRequest(Metadata headers, ServerCall<Object, Object> call) {

        String clientToken = headers.get(keyToken);
        String clientName = headers.get(clientNameMeta);
        // A missing remote-address attribute throws NullPointerException here. It leaves this
        // method as an exception and is not turned into a call status.
        String clientIP = Objects.requireNonNull((SocketAddress) call.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR)).toString();

        //Verify clientIp is validate Host
        if (!passes(call, () -> validateHost(clientName, clientIP), Status.PERMISSION_DENIED.withDescription("Remote host access restricted"))) {
            // Returning stops the later checks, so a call already closed is not closed a second
            // time.
            return;
        }
        //Verify required headers are present
        if (!passes(call, () -> validateParams(clientName, clientToken), Status.INVALID_ARGUMENT.withDescription("Bad request, Required parameters are empty or invalid"))) {
            return;
        }
        //Verify token validity
        closeCallIfFails(call, () -> validateToken(clientName,clientToken), Status.UNAUTHENTICATED.withDescription("Authentication token invalid"));

    }

    /**
     * Catches any Throwable, including Errors, and closes the call with the given status, the
     * thrown value as its cause, and empty trailers.
     */
    private void closeCallIfFails(ServerCall<Object, Object> call, Runnable runnable, Status status) {
        try {
            runnable.run();
        } catch (Throwable e) {
            call.close(status.withCause(e), new Metadata());
        }
    }

    /**
     * Runs the check through closeCallIfFails and reports whether it passed.
     */
    private boolean passes(ServerCall<Object, Object> call, Runnable runnable, Status status) {
        // A one-element array lets the lambda record success. If the check throws, the assignment
        // is skipped and false is returned.
        boolean[] passed = {false};
        closeCallIfFails(call, () -> {
            runnable.run();
            passed[0] = true;
        }, status);
        return passed[0];
    }

    /**
     * Only the token is checked here. A null or empty token throws, while a null clientName
     * passes.
     */
    private void validateParams(String clientName, String clientToken) {
        if (clientToken == null || clientToken.isEmpty()) {

            LOGGER.log(Level.INFO, "[PC] [Interceptor] Token value is null. Authorization failed. Client -> {0}", clientName);
            throw PCCommonErrorCodes.GRPC_AUTHENTICATION_TOKEN_NOT_FOUND.getRuntimeError("[PC] Authentication Token Not Found");
        }
    }

    /**
     * Implementations reject a call by throwing and accept it by returning normally.
     */
    abstract protected void validateToken(String clientName, String clientToken);

    /**
     * Runs before the header check, so clientName may still be null here.
     */
    abstract protected void validateHost(String clientName, String clientIP);


}
