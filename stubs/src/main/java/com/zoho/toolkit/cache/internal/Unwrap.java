// Stand-in for the outside toolkit's wrapper helper (com.zoho.toolkit.cache.internal.Unwrap).
package com.zoho.toolkit.cache.internal;

import com.zoho.toolkit.cache.ROCache;

public final class Unwrap {

    private Unwrap() {
    }

    public static boolean isWrapperFor(Class<?> type, Object wrapper, Object delegate) {
        if (type.isInstance(wrapper) || type.isInstance(delegate)) {
            return true;
        }
        return delegate instanceof ROCache && ((ROCache<?, ?>) delegate).isWrapperFor(type);
    }

    public static <T> T unwrap(Class<T> type, Object wrapper, Object delegate) {
        if (type.isInstance(wrapper)) {
            return type.cast(wrapper);
        }
        if (type.isInstance(delegate)) {
            return type.cast(delegate);
        }
        if (delegate instanceof ROCache) {
            return ((ROCache<?, ?>) delegate).unwrap(type);
        }
        throw new IllegalArgumentException("Not a wrapper for " + type.getName());
    }
}
