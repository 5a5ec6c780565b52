/*
 * Wraps a GrpcServer so the health checker can probe and revive it. ping tries to bind the
 * server's port. If the bind succeeds, nothing is listening there, so the server is closed and
 * restarted, and the result of the restart is reported. The active status starts as ACTIVE and is
 * changed only through setActiveStatus, which the checker calls.
 */
package com.zoho.onprem.fw.pc.core.components.grpc.server;

import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthCheckable;
import com.zoho.toolkit.grpc.commons.server.GrpcServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class HCGrpcServer implements HealthCheckable {

    private static final Logger LOGGER = Logger.getLogger(HCGrpcServer.class.getName());

    private final GrpcServer grpcServer;
    private ActiveStatus activeStatus = ActiveStatus.ACTIVE;

    @Override
    public boolean isEnabled() {
        return Boolean.TRUE;
    }

    @Override
    public boolean ping() {
        int port = grpcServer.server().getPort();
        if (!isPortInUse(port)) {
            grpcServer.close();
            // Returns true only if the restart actually left the server started.
            return grpcServer.startServer().isStarted();
        }
        return Boolean.TRUE;
    }

    /**
     * Binds a new socket on the port. Success means the port was free, and the socket is closed at
     * once. Any IOException, whatever its cause, is counted as "in use".
     */
    private boolean isPortInUse(int port) {
        try {
            ServerSocket ignored = new ServerSocket(port);
            ignored.close();
            return false;
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "", e);
            return true;
        }
    }

    /**
     * Always returns -1, so the wrappers cannot be told apart by id.
     */
    @Nonnull
    @Override
    public Long getId() {
        // Ids are not meant for this
        return -1L;
    }

    public GrpcServer getGrpcServer() {
        return grpcServer;
    }

    @Override
    public ActiveStatus getActiveStatus() {
        return activeStatus;
    }

    private HCGrpcServer(GrpcServer grpcServer) {
        this.grpcServer = grpcServer;
    }

    /**
     * Package-private factory, used by GrpcServerHealthChecker.addServer.
     */
    static HCGrpcServer create(GrpcServer grpcServer) {
        return new HCGrpcServer(grpcServer);
    }

    public void setActiveStatus(ActiveStatus activeStatus) {
        this.activeStatus = activeStatus;
    }
}
