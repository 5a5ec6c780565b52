// Stand-in for the outside toolkit's cache listener (com.zoho.toolkit.cache.listeners.OnClearEntries).
package com.zoho.toolkit.cache.listeners;

@FunctionalInterface
public interface OnClearEntries {

    void onClear();
}
