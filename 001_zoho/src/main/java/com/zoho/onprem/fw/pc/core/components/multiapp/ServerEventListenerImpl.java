/*
 * Keeps the IP grants made through IPUtils in step with server records: an added server's IP is
 * granted, a deleted server's IP is revoked, and an updated server whose IP changed has its old IP
 * revoked before the new one is granted. Every action is skipped unless PCUtil.isBundledDB() is
 * true, and one shared instance is handed out through INSTANCE().
 */
package com.zoho.onprem.fw.pc.core.components.multiapp;

import com.zoho.onprem.fw.functions.ThrowableConsumer;
import com.zoho.onprem.fw.pc.core.components.server.ServerEntity;
import com.zoho.onprem.fw.pc.core.components.server.event.ServerEventListener;
import com.zoho.onprem.fw.pc.core.components.server.event.ServerEventMessage;
import com.zoho.onprem.fw.pc.util.PCUtil;
import com.zoho.onprem.fw.util.IPUtils;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

class ServerEventListenerImpl implements ServerEventListener {
    private static final ServerEventListenerImpl INSTANCE = new ServerEventListenerImpl();

    @Override
    public void onServerAdded(ServerEntity serverEntity) throws Exception {
        runIfBundled(serverEntity, IPUtils::grantPgAccessForIP);
    }

    @Override
    public void onServerUpdated(ServerEventMessage eventMessage) throws Exception {
        ServerEntity server = eventMessage.getServerEntity();
        // Only an IP change leads to any work here; if the message carries no old entity, the
        // revoke is skipped and only the new IP is granted.
        runIfBundled(server, ipAddress -> {
            if(eventMessage.isIPUpdated()) {
                NullSafeExecutor.acceptIfPresentSafely(eventMessage.getOldServerEntity(),oldServerEntity -> IPUtils.revokePgAccessForIP(oldServerEntity.getIp()));
                IPUtils.grantPgAccessForIP(ipAddress);
            }
        });
    }

    @Override
    public void onServerDeleted(ServerEntity serverEntity) throws Exception {
        runIfBundled(serverEntity, IPUtils::revokePgAccessForIP);
    }

    /**
     * Passes the entity's current IP to the consumer, so for updates the lambda receives the new
     * IP, not the old one.
     */
    private void runIfBundled(ServerEntity entity, ThrowableConsumer<String> consumer) throws Exception {
        if(PCUtil.isBundledDB()) {
            consumer.accept(entity.getIp());
        }
    }

    public static ServerEventListenerImpl INSTANCE() {
        return INSTANCE;
    }
}
