// Stand-in for the outside framework's message filter (com.adventnet.mfw.message): a message reaches a listener only
// if its filter accepts it.
package com.adventnet.mfw.message;

@FunctionalInterface
public interface MessageFilter {

    boolean matches(Object message);
}
