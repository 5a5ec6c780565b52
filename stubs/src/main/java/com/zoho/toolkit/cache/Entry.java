// Stand-in for the outside toolkit's cache entry (com.zoho.toolkit.cache.Entry).
package com.zoho.toolkit.cache;

public interface Entry<K, V> {

    K key();

    V value();

    static <K, V> Entry<K, V> of(K key, V value) {
        return new Entry<>() {
            @Override
            public K key() {
                return key;
            }

            @Override
            public V value() {
                return value;
            }
        };
    }
}
