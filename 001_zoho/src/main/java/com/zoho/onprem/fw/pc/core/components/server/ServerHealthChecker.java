/*
 * Health checker for server entities, registered by ServerInitializer. It lists every stored
 * server and writes each one's measured status back through the entity manager. When a server is
 * found INACTIVE and its host resolves to a different reachable IP, it stores that IP and calls
 * start on the entity instead of recording INACTIVE.
 */
package com.zoho.onprem.fw.pc.core.components.server;

import com.zoho.onprem.fw.functions.ThrowableSupplier;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.core.components.general.monitor.DefaultHealthChecker;
import com.zoho.onprem.fw.util.IPUtils;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import javax.annotation.Nonnull;

class ServerHealthChecker extends DefaultHealthChecker<ServerEntity> {

    private static final ServerHealthChecker INSTANCE = new ServerHealthChecker();

    private ServerHealthChecker() {
    }

    @Override
    protected Collection<ServerEntity> getAllInstances() {
        // Reads all servers through PCServerAPI. If the silent read gives null, an empty list is
        // returned, so the checker has nothing to iterate.
        Collection<ServerEntity> entities = CodeBlockExecutor.executeSilently(
                (ThrowableSupplier<Collection<ServerEntity>>) () -> PCServerAPI.getINSTANCE().getServerManager().getAll()
        );
        return NullSafeExecutor.getOrDefault(entities, Collections.emptyList());
    }

    @Override
    protected void updateStatus(@Nonnull ActiveStatus status, @Nonnull ServerEntity serverEntity) throws Exception {
        if (status == ActiveStatus.INACTIVE) {
            // Only an INACTIVE result triggers re-resolution. A server whose host now resolves to
            // another reachable address gets that address set and start called, and no status is
            // written on that path.
            Optional<String> ipOptional = findIPByHost(serverEntity.getHost());
            if (ipOptional.isPresent() && !ipOptional.get().equals(serverEntity.getIp())) {
                serverEntity.setIp(ipOptional.get());
                start(serverEntity);
                return;
            }
        }
        serverEntity.setActiveStatus(status.getStatusCode());
        // Writes through the entity manager on which PCServerAPI registered its validator and
        // update handler.
        PCServerAPI.getINSTANCE().getServerManager().update(serverEntity);
    }

    private Optional<String> findIPByHost(String host) {
        return CodeBlockExecutor.getWithUncheckedException(() -> {
            // A host shaped like a dotted address, or a name that still answers a ping, gives
            // empty. Only an unreachable hostname is looked up, and the looked-up IP is returned
            // only if it answers a ping.
            if (!host.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") && !IPUtils.pingIP(host)) {
                // It means host is hostname. use lookup to get real IP.
                IPUtils.NetworkAddress networkAddress = IPUtils.getIPAndHostName(host);
                String newIP = networkAddress.getIp();
                if (IPUtils.pingIP(newIP)) {
                    return Optional.of(newIP);
                }
            }
            return Optional.empty();
        });
    }

    public static ServerHealthChecker INSTANCE() {
        return INSTANCE;
    }
}
