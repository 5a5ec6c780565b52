// Stand-in for the outside toolkit's closeable iterator (com.zoho.toolkit.commons.CloseableIterator).
package com.zoho.toolkit.commons;

import java.util.Iterator;

public interface CloseableIterator<T> extends Iterator<T>, AutoCloseable {

    @Override
    void close();

    static <T> CloseableIterator<T> of(Iterator<T> iterator, Runnable onClose) {
        return new CloseableIterator<>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public T next() {
                return iterator.next();
            }

            @Override
            public void close() {
                onClose.run();
            }
        };
    }
}
