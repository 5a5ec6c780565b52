// Stand-in for the outside framework's message listener (com.adventnet.mfw.message): called with each message
// published on the topic it subscribed to.
package com.adventnet.mfw.message;

@FunctionalInterface
public interface MessageListener {

    void onMessage(Object message) throws Exception;
}
