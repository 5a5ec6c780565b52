/*
 * Unit a task runs on, with a non-null id and enabled flag.
 */
package com.zoho.onprem.fw.pc.common.component.task;

import javax.annotation.Nonnull;

public interface Instance {

    @Nonnull
    Long getId();

    boolean isEnabled();
}
