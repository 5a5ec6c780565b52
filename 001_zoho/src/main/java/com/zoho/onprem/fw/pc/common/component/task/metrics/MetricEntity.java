/*
 * Immutable metric row built through a Lombok SuperBuilder so that subclasses can add fields; each
 * field maps to its named column, with ID as the identifier.
 */
package com.zoho.onprem.fw.pc.common.component.task.metrics;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
public class MetricEntity implements Entity<Long> {

    @Column(name = "ID", isIdentifier = true)
    private final Long id;

    @Column(name = "NODE_ID")
    private final Long nodeId;

    @Column(name = "CREATED_TIME")
    private final Long createdTime;

    @Column(name = "UPTIME")
    private final Long uptime;

}
