/*
 * Maps a context's column value to a non-null replacement object.
 */
package com.zoho.onprem.fw.entity;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface ValueTransformer {

    @Nonnull
    Object transform(@Nonnull final ValueTransformContext context) throws Exception;

}
