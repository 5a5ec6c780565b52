// Stand-in for the outside toolkit's cache listener mode (com.zoho.toolkit.cache.listeners.ListenMode): a listener
// runs in the caller's thread, or on a thread of the cache's.
package com.zoho.toolkit.cache.listeners;

public enum ListenMode {
    SYNCHRONOUS,
    ASYNCHRONOUS
}
