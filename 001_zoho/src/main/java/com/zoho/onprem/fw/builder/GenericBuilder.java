/*
 * Builds an object by creating it through its class's no-argument constructor, then handing that
 * same instance to each setMethod consumer in call order; build returns the held instance itself,
 * so later setMethod calls still change it.
 */
package com.zoho.onprem.fw.builder;

import java.util.function.Consumer;

public class GenericBuilder<I> {

    private I instance;
    
    private GenericBuilder(I instance) {
        this.instance = instance;
    }
    
    public static <T> GenericBuilder<T> createInstance(Class<T> clazz) {
        try {
            T instance = clazz.newInstance();
            return new GenericBuilder<>(instance);
        } catch (InstantiationException | IllegalAccessException e) {
            // Checked reflection failures are rethrown unchecked, so callers need no throws
            // clause.
            throw new RuntimeException("Error creating instance of " + clazz.getName(), e);
        }
    }
    
    public GenericBuilder<I> setMethod(Consumer<I> consumer) {
        consumer.accept(instance);
        return this;
    }
    
    public I build() {
        return instance;
    }
    
    
}
