/*
 * Routes each server event message to the ServerEventListener callback that matches its event
 * type. It is used as one shared instance, reached through INSTANCE().
 */
package com.zoho.onprem.fw.pc.core.components.server.event;

import com.zoho.onprem.fw.pc.core.event.EventConsumer;
import com.zoho.onprem.fw.util.executor.CodeBlockExecutor;

import javax.annotation.Nonnull;

class ServerEventConsumer implements EventConsumer<Long, ServerEventMessage, ServerEventListener> {

    private static final ServerEventConsumer INSTANCE = new ServerEventConsumer();
    
    @Override
    public void processAndNotify(@Nonnull Long sentBy, @Nonnull ServerEventMessage message, @Nonnull ServerEventListener listener) {            
        
        // The listener methods declare throws Exception, and runAsUnchecked lets them run here
        // without this method declaring checked exceptions.
        CodeBlockExecutor.runAsUnchecked(() -> {
            switch(message.getEventType()) {
                case ADD : listener.onServerAdded(message.getServerEntity()); break;
                case DELETE : listener.onServerDeleted(message.getServerEntity()); break;
                // UPDATE passes the whole message, not just the entity, so a listener can read the
                // old entity and the change flags.
                case UPDATE : listener.onServerUpdated(message); 
            }
        });     
    }    
    
    public static ServerEventConsumer INSTANCE() {
        return INSTANCE;
    }
}
