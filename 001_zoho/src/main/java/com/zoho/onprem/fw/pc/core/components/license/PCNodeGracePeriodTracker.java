/*
 * Maps one PCNodeGracePeriodTracker row per node, keyed by node id, holding the grace-period start
 * and expiry as epoch milliseconds. Lombok generates a builder, fluent public getters and
 * package-private fluent setters. Only code in this package, such as AbstractLicenseManager's
 * status updates, can change the dates.
 */
package com.zoho.onprem.fw.pc.core.components.license;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.JsonKey;
import com.zoho.onprem.fw.entity.annotation.Table;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Table(name = "PCNodeGracePeriodTracker")
@Builder
@Getter
@Setter(AccessLevel.PACKAGE)
@Accessors(fluent = true, chain = true)
public class PCNodeGracePeriodTracker implements Entity<Long> {

    @Column(name = "NODE_ID", isIdentifier = true)
    @JsonKey(key = LicenseGracePeriodJsonKeys.NODE_ID)
    private Long    nodeId;

    @Column(name = "GRACE_PERIOD_START_DATE")
    @JsonKey(key = LicenseGracePeriodJsonKeys.GRACE_PERIOD_START_DATE)
    private Long    gracePeriodStartDate;

    /**
     * Zero is written when a node is upgraded back to ACTIVE, and daysUntilDeletion reports it as
     * -1.
     */
    @Column(name = "GRACE_PERIOD_EXPIRY_DATE")
    @JsonKey(key = LicenseGracePeriodJsonKeys.GRACE_PERIOD_EXPIRY_DATE)
    private Long    gracePeriodExpiryDate;

    @Override
    public Long getId() {
        return nodeId;
    }
}
