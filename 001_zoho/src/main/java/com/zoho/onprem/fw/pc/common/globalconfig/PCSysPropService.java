/*
 * Holds one process-wide entity manager for PCSysPropEntity rows, built once by the private
 * constructor when the class initializes; PCDBSysConfig reaches it through
 * getINSTANCE().getDbSysPropManager() for every lookup, add, update and delete.
 */
package com.zoho.onprem.fw.pc.common.globalconfig;

import com.zoho.onprem.fw.entity.EntityManager;
import com.zoho.onprem.fw.pc.common.globalconfig.entity.PCSysPropEntity;
import com.zoho.onprem.fw.pc.core.entity.PCEntityManagerFactory;

public class PCSysPropService {
  private static final PCSysPropService INSTANCE = new PCSysPropService();
  private final EntityManager<Long, PCSysPropEntity> dbSysPropManager;

  private PCSysPropService() {
    dbSysPropManager = PCEntityManagerFactory.createNonCacheableEntityManager(PCSysPropEntity.class);
  }

  public static PCSysPropService getINSTANCE() {
    return INSTANCE;
  }

  public EntityManager<Long, PCSysPropEntity> getDbSysPropManager() {
    return dbSysPropManager;
  }
}
