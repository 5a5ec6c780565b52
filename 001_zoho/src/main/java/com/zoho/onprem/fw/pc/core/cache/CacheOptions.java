/*
 * Holds cache tuning settings built through a Lombok builder and read through generated getters;
 * every flag defaults to false and every size or expiry value to 0 when left unset.
 */
package com.zoho.onprem.fw.pc.core.cache;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class CacheOptions {

    @Builder.Default
    private boolean enableSoftValues = false;

    @Builder.Default
    private boolean enableWeakValues = false;

    @Builder.Default
    private boolean enableWeakKeys = false;

    @Builder.Default
    private boolean enableStats = false;

    @Builder.Default
    private int expireAfter = 0;

    @Builder.Default
    private int initialCapacity = 0;

    @Builder.Default
    private int maxSize = 0;
}
