package com.zoho.onprem.fw.pc.core.components.general.config;

/**
 * Abstract base implementation of {@link PCNodeService} as a convenience
 *
 * @param <N> the concrete node type
 * @see PCNodeService
 */
public abstract class DefaultNodeService<N extends PCDefaultNode> implements PCNodeService<N> {
}
