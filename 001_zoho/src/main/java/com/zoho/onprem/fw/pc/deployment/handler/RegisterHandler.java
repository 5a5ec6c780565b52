/*
 * Callbacks around registering an entity: one receives the entity before registration, the other
 * receives the server id afterwards. dummyHandler returns a raw-typed instance whose callbacks do
 * nothing.
 */
package com.zoho.onprem.fw.pc.deployment.handler;

import com.zoho.onprem.fw.entity.Entity;

public interface RegisterHandler<ID, E extends Entity<ID>> {

    void beforeRegister(E e);


    void afterRegister(Long serverId);

    public static RegisterHandler dummyHandler() {

        return new RegisterHandler() {
            @Override
            public void beforeRegister(Entity entity) {}

            @Override
            public void afterRegister(Long serverId) {}
        };

    }


}
