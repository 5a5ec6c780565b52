/*
 * Instance that can be pinged and reports a non-null ActiveStatus.
 */
package com.zoho.onprem.fw.pc.common.component.task.monitor;

import com.zoho.onprem.fw.pc.common.component.task.Instance;

import javax.annotation.Nonnull;

public interface HealthCheckable extends Instance {

    boolean ping();

    @Nonnull
    ActiveStatus getActiveStatus();

}
