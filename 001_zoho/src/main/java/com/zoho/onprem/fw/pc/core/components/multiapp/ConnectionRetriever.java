/*
 * Adds no members; it only ties connection retrievers to PCDefaultNode subtypes under the
 * executable base.
 */
package com.zoho.onprem.fw.pc.core.components.multiapp;

import com.zoho.onprem.fw.pc.common.component.task.AbstractExecutable;
import com.zoho.onprem.fw.pc.core.components.general.config.PCDefaultNode;

public abstract class ConnectionRetriever<N extends PCDefaultNode> extends AbstractExecutable<N> {

}
