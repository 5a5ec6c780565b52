/*
 * Base license manager for HA nodes, fetching them through PCHANodeService's entity manager. It
 * counts as configured only the nodes that are active, pass the inherited server type check and
 * sit in standby mode. The HA server ID is what it reports as its server type, and subclasses
 * supply the remaining license behaviour.
 */
package com.zoho.onprem.fw.pc.core.components.ha.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;
import com.zoho.onprem.fw.pc.common.component.task.monitor.NodeStatus;
import com.zoho.onprem.fw.pc.core.components.ha.PCHANode;
import com.zoho.onprem.fw.pc.core.components.ha.PCHANodeDetails;
import com.zoho.onprem.fw.pc.core.components.ha.PCHANodeService;
import com.zoho.onprem.fw.pc.core.components.license.AbstractLicenseManager;

import java.util.Set;
import java.util.stream.Collectors;

public abstract class AbstractHALicenseManager extends AbstractLicenseManager<PCHANode> {

  @Override
  public EntityManager<Long, PCHANode> getEntityManager() {
    return PCHANodeService.INSTANCE().getNodeConfigManager();
  }

  @Override
  public void performGracePeriodAction() throws Exception {

  }

  @Override
  public void downgradeViolatedNodes() throws Exception {

  }

  /**
   * For example, active nodes 5 (standby), 6 (primary) and 7 (failing matchServerType) give {5}.
   * Each active node must have details with a non-null mode, because the Integer is unboxed for
   * the comparison.
   */
  @Override
  public Set<Long> getConfiguredNodeIds() throws Exception {
    // comparator 0: equality
    Criteria criteria = new Criteria(Column.getColumn("PCNode", "NODE_STATUS"), NodeStatus.ACTIVE.getStatusCode(), 0);
    // The supplier returns the same equality criteria each time, selecting PCNode rows whose
    // NODE_STATUS is the ACTIVE code; the result is a set, so repeated IDs collapse.
    return getEntityManager().getAll(() -> criteria)
                             .stream()
                             .filter(this::matchServerType)
                             .filter(pchaNode -> pchaNode.getNodeDetails().getMode() == (PCHANodeDetails.Mode.STANDBY.getMode()))
                             .map(Entity::getId)
                             .collect(Collectors.toSet());
  }


  @Override
  protected Long getServerTypeId() {
    // Identifies this manager as serving HA nodes.
    return ServerType.HA.getServerId();
  }
}
