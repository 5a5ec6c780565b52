/*
 * Keeps one shared instance that holds a non-cacheable entity manager for node deployment records
 * and exposes it through getEntityManager. The add method builds a new record and stores it
 * through that manager.
 */
package com.zoho.onprem.fw.pc.deployment.entity;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.entity.handler.EntityAdditionHandler;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;

public class PCAppNodeDeploymentConfigManager {

    private static final EntityManager<Long, PCAppNodeDeploymentDetails> DEPLOYMENT_ENTITY_MANAGER = PCEntityManagerFactory.createNonCacheableEntityManager(PCAppNodeDeploymentDetails.class);
    private static final PCAppNodeDeploymentConfigManager INSTANCE = new PCAppNodeDeploymentConfigManager();

    private PCAppNodeDeploymentConfigManager ()
    {
    }

    public static PCAppNodeDeploymentConfigManager getInstance()
    {return INSTANCE;}

    public EntityManager<Long, PCAppNodeDeploymentDetails> getEntityManager (){
        return DEPLOYMENT_ENTITY_MANAGER;
     }

    public Long add(Long serverId, Long nodeType, Integer status, EntityAdditionHandler entityAdditionHandler) throws Exception {
        // Created and last-modified times get the same millisecond value, so a fresh record reads
        // as never updated. The id is left unset and the Long returned by the manager's add is
        // passed straight back to the caller.
        Long currTimeInMillis = System.currentTimeMillis();
        PCAppNodeDeploymentDetails deploymentDetails = PCAppNodeDeploymentDetails.builder().serverId(serverId).nodeType(nodeType).status(status).createdTime(currTimeInMillis).lastModTime(currTimeInMillis).build();
        return DEPLOYMENT_ENTITY_MANAGER.add(deploymentDetails, entityAdditionHandler);
    }

}
