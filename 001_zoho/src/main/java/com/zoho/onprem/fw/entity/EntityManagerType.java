package com.zoho.onprem.fw.entity;

/**
 * Entity Manager Type
 */
public enum EntityManagerType {
    /**
     * Names the two manager kinds matching the cacheable and non-cacheable factory methods.
     */
    CACHEABLE_ENTITY_MANAGER,
    NON_CACHEABLE_ENTITY_MANAGER;
}
