/*
 * Represents a controller server node and drives its lifecycle and health checks. start and stop
 * get a Controller from one process-wide ControllerFactory and hand it this node; the factory is
 * loaded by class name from configuration. ping checks reachability in one of two ways: a raw
 * socket to the gRPC port, or a CONTROLLER_SERVICE request. fetchMetrics defers to
 * ControllerMetricsService. The node's role and database details come from the one-to-one
 * ControllerNodeDetails join.
 */
package com.zoho.onprem.fw.controller.node.config;

import com.zoho.onprem.fw.controller.AbstractControllerService;
import com.zoho.onprem.fw.controller.ControllerNodeService;
import com.zoho.onprem.fw.controller.metrics.ControllerMetricsService;
import com.zoho.onprem.fw.controller.node.ControllerFactory;
import com.zoho.onprem.fw.entity.annotation.Cascade;
import com.zoho.onprem.fw.entity.annotation.Join;
import com.zoho.onprem.fw.entity.annotation.JoinColumn;
import com.zoho.onprem.fw.entity.annotation.JoinTable;
import com.zoho.onprem.fw.entity.annotation.JoinType;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.common.component.task.monitor.Controllable;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCRequest;
import com.zoho.onprem.fw.pc.core.communication.clientserver.grpc.io.PCResponse;
import com.zoho.onprem.fw.pc.core.components.general.config.LicensedAppNode;
import com.zoho.onprem.fw.pc.core.components.grpc.util.GrpcUtil;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.IPUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;
import com.zoho.onprem.fw.util.factory.InstanceFactory;

import java.net.Socket;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

import org.json.JSONObject;

@SuperBuilder
@Getter
public class ControllerNode extends LicensedAppNode implements Controllable {

    private static final Logger LOGGER = Logger.getLogger(ControllerNode.class.getName());

    /**
     * Shared by every ControllerNode, so the factory is built once and then reused; getFactory
     * fills it lazily.
     */
    private static final AtomicReference<ControllerFactory> factoryReference = new AtomicReference<>();

    /**
     * Loaded and saved with this node: rows match where this node's ID equals the details'
     * NODE_ID, and all operations cascade.
     */
    @Join(joinType = JoinType.ONE_TO_ONE,
            cascades = Cascade.ALL,
            joinTables = { @JoinTable(joinColumns = @JoinColumn(localColumn = "ID", refColumn = "NODE_ID") , entityClass = ControllerNodeDetails.class)})
    private ControllerNodeDetails controllerNodeDetails;

    @Override
    public void start() throws Exception {
        // A fresh Controller is created on each call, so no state it holds carries over from start
        // to stop.
        getFactory().createController(this).start(this);
    }

    @Override
    public boolean ping() {
        // An id of -1 takes the direct path. It first checks the host with IPUtils.pingIP, then
        // opens a TCP connection to the gRPC port and closes it at once.
        if (this.getId() == -1) {
            final String host = this.getHost();
            final int port = this.getGrpcEntity().getGrpcPort();
            if (IPUtils.pingIP(host)) {
                try {
                    final Socket ss = new Socket(host, port);
                    ss.close();
                    return  true;
                } catch (Exception e) {
                    // Connection failures are logged only at FINE and fall through to false.
                    LOGGER.log(Level.FINE, "Exception occurred while connecting the server", e);
                }
            }
            return false;
        }
        // Otherwise the node is asked over gRPC; Boolean.TRUE.equals turns a null result from
        // executeSilently into false.
        return Boolean.TRUE.equals(CodeBlockExecutor.executeSilently(() -> {
            final PCRequest request = PCRequest.newBuilder()
                    .setServiceName("CONTROLLER_SERVICE")
                    .putReqBody("action", GrpcUtil.packAsAny("ping"))
                    .build();
            // The reply must carry a controllerStatus entry, which is unpacked as a Boolean.
            final PCResponse response = (PCResponse) ControllerNodeService.INSTANCE().getRequestDispatcher().sendReq(this, request);
            return GrpcUtil.unpackAny(response.getRespBodyOrThrow("controllerStatus"), Boolean.class);
        }));
    }

    @Override
    public @Nonnull Optional<JSONObject> fetchMetrics() {
        return ControllerMetricsService.INSTANCE().fetchMetrics(this);
    }

    @Override
    public void stop() {
        getFactory().createController(this).stop(this);
    }

    /**
     * True only when the stored type is 1; see ControllerType.getControllerType.
     */
    public boolean isPrimaryNode () {
        return this.getControllerNodeDetails().getControllerType() == ControllerType.PRIMARY_NODE;
    }

    @Override
    public @Nonnull ActiveStatus getActiveStatus() {
        return this.getReachabilityStatus();
    }

    /**
     * Double-checked lazy initialisation. The unlocked read serves the common case, and the second
     * read inside the lock stops two threads from each building a factory.
     */
    private ControllerFactory getFactory() {
        return NullSafeExecutor.orElseGet(factoryReference.get(), () -> {
            synchronized (factoryReference) {
                return NullSafeExecutor.orElseGet(factoryReference.get(), () -> {
                    // The class named by controller.factory.class.name needs a no-argument
                    // constructor and must implement ControllerFactory.
                    final String factoryClassName = PCUtil.getConfig().getString("controller.factory.class.name");
                    final ControllerFactory factory = CodeBlockExecutor.getWithUncheckedException(() -> (ControllerFactory) InstanceFactory.createWithDefaultConstructor(factoryClassName));
                    factoryReference.set(factory);
                    return factory;
                });
            }
        });
    }

    @Override
    protected @Nonnull ServerType getType() {
        return AbstractControllerService.SERVER_TYPE;
    }
}
