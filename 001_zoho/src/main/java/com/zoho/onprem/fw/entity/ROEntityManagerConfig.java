/*
 * Read-only entity manager configuration that adds nothing beyond the inherited settings and can
 * only be created through its builder. The builder uses the self-typed pattern: the abstract
 * builder lets inherited chained setters return the concrete builder type through self(), and the
 * private implementation fixes both type parameters so build() yields a plain
 * ROEntityManagerConfig.
 */
package com.zoho.onprem.fw.entity;

public final class ROEntityManagerConfig<ID, E extends Entity<ID>> extends AbstractEntityManagerConfig<ID, E> {

    protected ROEntityManagerConfig(final ROEntityManagerConfigBuilder<ID, E, ?, ?> builder) {
        super(builder);
    }

    public static <ID, E extends Entity<ID>> ROEntityManagerConfigBuilder<ID, E, ?, ?> builder() {
        return new ROEntityManagerConfigBuilderImpl<>();
    }

    public static abstract class ROEntityManagerConfigBuilder<ID, E extends Entity<ID>, C extends ROEntityManagerConfig<ID, E>, B extends ROEntityManagerConfigBuilder<ID, E, C, B>>
            extends AbstractEntityManagerConfigBuilder<ID, E, C, B> {

        @Override
        protected abstract B self();

        @Override
        public abstract C build();

        @Override
        public String toString() {
            return "ROEntityManagerConfig.ROEntityManagerConfigBuilder(super=" + super.toString() + ")";
        }
    }

    /**
     * Concrete builder handed out by builder(); self() returns this so inherited setters keep
     * returning this exact type while chaining.
     */
    private static final class ROEntityManagerConfigBuilderImpl<ID, E extends Entity<ID>>
            extends ROEntityManagerConfigBuilder<ID, E, ROEntityManagerConfig<ID, E>, ROEntityManagerConfigBuilderImpl<ID, E>> {

        @Override
        protected ROEntityManagerConfigBuilderImpl<ID, E> self() {
            return this;
        }

        @Override
        public ROEntityManagerConfig<ID, E> build() {
            return new ROEntityManagerConfig<>(this);
        }
    }
}
