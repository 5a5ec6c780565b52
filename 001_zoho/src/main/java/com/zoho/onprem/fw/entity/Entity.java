package com.zoho.onprem.fw.entity;

import java.io.Serializable;

public interface Entity<ID> extends Serializable {

    /**
     * @deprecated an entity needs not to have a field called ID. any Ids, Compound keys and whatsoever is allowed.
     * Entities themselves are not supposed to have any behaviour. so the method getId is also not needed.
     */
    @Deprecated
    default ID getId() {
        // Throws unless an implementation overrides it, so callers must not rely on getId.
        throw new UnsupportedOperationException("getId() is deprecated.");
    }
}
