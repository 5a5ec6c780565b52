/*
 * Checks server entities before they are written. Creates and updates require every entity to
 * answer a ping, and deletes are refused for the server named DEFAULT. A failed check throws a
 * ServerErrorCodes error instead of returning false, so validate returns true whenever it returns
 * at all.
 */
package com.zoho.onprem.fw.pc.core.components.server;

import com.zoho.onprem.fw.entity.DMLAction;
import com.zoho.onprem.fw.entity.validator.EntityValidator;
import com.zoho.onprem.fw.pc.core.components.server.errorcode.ServerErrorCodes;

import java.util.Collection;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

class ServerConfigValidator implements EntityValidator<Long, ServerEntity> {
    private static final ServerConfigValidator INSTANCE = new ServerConfigValidator();

    @Override
    public boolean validate(@Nonnull Supplier<Collection<ServerEntity>> supplier,
                            @Nonnull DMLAction action) throws Exception {
        // For UPDATE and CREATE, the first unreachable entity stops the loop and its IP goes into
        // the error message. Entities after it are not pinged.
        if (DMLAction.UPDATE.equals(action) || DMLAction.CREATE.equals(action)) {
            for (ServerEntity entity : supplier.get()) {
                if (!entity.ping()) {
                    throw ServerErrorCodes.SERVER_UNABLE_TO_REACH.getError("Unable to Reach the Server, IP : " + entity.getIp());
                }
                if (DMLAction.UPDATE.equals(action)) {
                    validateAssociatedNodes(entity);
                }
            }
        }
        if (DMLAction.DELETE.equals(action)) {
            for (ServerEntity entity : supplier.get()) {
                // Matches the exact name DEFAULT, case-sensitively, so a server named default is
                // not blocked here.
                if (entity.getServerName().equals("DEFAULT")) {
                    throw ServerErrorCodes.SERVER_CANT_DELETE_DEFAULT_SERVER.getError("Cannot delete default Server.");
                }
            }
        }
        return true;
    }
    
    private void validateAssociatedNodes(ServerEntity entity) throws Exception {
        // TODO: Have to handle this properly.
    }

    /**
     * PCServerAPI passes this as the validator supplier when it builds its entity manager config.
     */
    static ServerConfigValidator INSTANCE() {
        return INSTANCE;
    }
}
