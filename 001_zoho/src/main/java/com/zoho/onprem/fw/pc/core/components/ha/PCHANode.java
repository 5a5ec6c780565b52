/*
 * Models an HA server node as a licensed app node that carries its HA record. The entity framework
 * loads that record through a one-to-one join on the shared ID column. getType reports
 * ServerType.HA to the base class, which lets HA nodes be told apart from other node types.
 */
package com.zoho.onprem.fw.pc.core.components.ha;

import com.zoho.onprem.fw.entity.annotation.Cascade;
import com.zoho.onprem.fw.entity.annotation.Join;
import com.zoho.onprem.fw.entity.annotation.JoinColumn;
import com.zoho.onprem.fw.entity.annotation.JoinTable;
import com.zoho.onprem.fw.entity.annotation.JoinType;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.core.components.general.config.LicensedAppNode;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * A licensed server node of type HA, joined one-to-one with its HA details.
 */
@SuperBuilder
public class PCHANode extends LicensedAppNode {

  /**
   * Filled from the PCHADetails row whose ID equals this node's ID, so both rows must share one ID
   * value.
   */
  @Getter
  @Join (
          joinType = JoinType.ONE_TO_ONE,
          joinTables = { @JoinTable ( joinColumns = { @JoinColumn ( localColumn = "ID",
                                                                    refColumn = "ID" ) },
                                      entityClass = PCHANodeDetails.class ) },
          cascades = { Cascade.ALL } )
  private PCHANodeDetails nodeDetails;

  /**
   * Fixed per subclass; this value is what marks the node as HA.
   */
  @Override
  @Nonnull
  protected ServerType getType() {
    return ServerType.HA;
  }

}
