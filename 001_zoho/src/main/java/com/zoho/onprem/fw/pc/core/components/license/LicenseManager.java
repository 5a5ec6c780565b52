/*
 * Defines the license operations for one kind of licensed node: counts, status checks,
 * grace-period transitions and deletion of nodes whose grace period has run out.
 * AbstractLicenseManager implements most of them on top of getEntityManager. It leaves
 * getEntityManager, isLicenseExpired, isEnabled, getAllowedNodesCount, performGracePeriodAction
 * and downgradeViolatedNodes to subclasses.
 */
package com.zoho.onprem.fw.pc.core.components.license;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.handler.EntityUpdateHandler;
import com.zoho.onprem.fw.pc.core.components.general.config.LicensedAppNode;

import java.util.Set;

import org.json.JSONObject;

public interface LicenseManager<E extends LicensedAppNode> {

    public EntityManager<Long, E> getEntityManager();

    JSONObject fetchLicenseInfoAsJson() throws Exception;

    Boolean isLicenseExpired() throws Exception;

    Boolean isEnabled() throws Exception;

    Boolean isLicenseViolated() throws Exception;

    Boolean isExtendable() throws Exception;

    Boolean isInGracePeriod() throws Exception;

    Boolean isInGracePeriod(Long nodeId) throws Exception;

    Boolean isLicenseActive(Long nodeId) throws Exception;

    /**
     * In AbstractLicenseManager this is negative once the expiry day has passed and -1 when no
     * expiry is recorded.
     */
    Integer daysUntilDeletion(Long nodeId) throws Exception;

    Integer getAllowedNodesCount() throws Exception;

    Integer getConfiguredNodesCount() throws Exception;

    Set<Long> getNodeIdsInGracePeriod() throws Exception;

    Set<Long> getActiveNodeIds() throws Exception;

    Set<Long> getConfiguredNodeIds() throws Exception;

    void moveToGracePeriod(Set<Long> nodeIds, Integer gracePeriodDays) throws Exception;

    void moveToGracePeriod(Integer gracePeriodDays) throws Exception;

    void performGracePeriodAction() throws Exception;

    void markViolatedNodesAsDeleted() throws Exception;

    void markViolatedNodesAsDeleted(EntityUpdateHandler<Long, E> entityUpdateHandler) throws Exception;

    void downgradeViolatedNodes() throws Exception;

    void upgradeComponent(Set<Long> nodeId) throws Exception;
}
