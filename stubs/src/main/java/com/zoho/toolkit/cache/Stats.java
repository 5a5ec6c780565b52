// Stand-in for the outside toolkit's cache statistics (com.zoho.toolkit.cache.Stats): hits and misses of get.
package com.zoho.toolkit.cache;

public final class Stats {

    private final long hits;
    private final long misses;

    public Stats(long hits, long misses) {
        this.hits = hits;
        this.misses = misses;
    }
}
