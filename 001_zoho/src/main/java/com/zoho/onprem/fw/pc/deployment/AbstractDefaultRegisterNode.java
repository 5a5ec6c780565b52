/*
 * Seeds a default entity, but only when the subclass's entity manager holds no entities at all.
 * The final registerNode adds the optional default entity only if getAll is empty and the entity
 * is present. Any failure, including one from those lookups, is rethrown as
 * NODE_DEFAULT_REGISTER_FAILED.
 */
package com.zoho.onprem.fw.pc.deployment;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.pc.common.errorcode.impl.PCCommonErrorCodes;

import java.util.Optional;

public abstract class AbstractDefaultRegisterNode<ID, E extends Entity<ID>> implements RegisterNode {

    @Override
    public final void registerNode() {
        try {
            // getDefaultEntity is invoked twice: once to test presence and once to obtain the
            // value that is added.
            if (!isDefaultNodeRegistered() && getDefaultEntity().isPresent()) {
                getEntityManager().add(getDefaultEntity().get(), getDefaultAdditionHandler());
            }
        } catch (Exception ex) {
            throw PCCommonErrorCodes.NODE_DEFAULT_REGISTER_FAILED.getRuntimeError(ex, "Unable to register default node");
        }
    }

    /**
     * Any stored entity, whatever it is, counts as the default already being registered.
     */
    private Boolean isDefaultNodeRegistered() throws Exception {
        return !getEntityManager().getAll().isEmpty();
    }

    protected abstract EntityManager<ID, E> getEntityManager();

    protected abstract Optional<E> getDefaultEntity() throws Exception;

    protected EntityAdditionHandler<ID, E> getDefaultAdditionHandler() {
        return EntityAdditionHandler.getDummyHandler();
    }
}
