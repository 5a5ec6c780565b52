package com.zoho.onprem.fw.pc.core.leaderservice;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@Builder
@Getter
public final class LeaderConfig {
    /**
     * Lombok makes build() throw NullPointerException when this or the event listener is left
     * unset.
     */
    @NonNull
    public NodeIdentityProvider nodeIdentityProvider;

    @NonNull
    public LeaderEventListener leaderEventListener;

    /**
     * Nodes stay out of elections unless the builder sets this.
     */
    @Builder.Default
    public boolean canParticipateInElection = false;

    /**
     * Indicates whether this product's license is currently active.
     * Default is {@code true}.
     */
    @Builder.Default
    public boolean isLicenseActive = true;
}
