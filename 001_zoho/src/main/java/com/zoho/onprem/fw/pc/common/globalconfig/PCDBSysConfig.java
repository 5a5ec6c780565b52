package com.zoho.onprem.fw.pc.common.globalconfig;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.zoho.onprem.fw.config.PCSysConfigService;
import com.zoho.onprem.fw.pc.common.globalconfig.entity.PCSysPropEntity;
import com.zoho.onprem.fw.pc.core.components.multiapp.PCAppDistribution;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Singleton view of the PCSysProp table, reached through the one entity manager held by
 * PCSysPropService. Readers log failures and return a default. Setters and size() let failures
 * propagate, and so does the lookup in removeSystemConfigValue.
 */
public class PCDBSysConfig implements PCSysConfigService {

  private static final Logger LOGGER = Logger.getLogger(PCSysPropService.class.getName());
  private static final PCDBSysConfig INSTANCE = new PCDBSysConfig();

  /**
   * Get sys prop details from DB based on the prop key.
   *
   * @param sysPropKey - Property key
   * @return sys prop value. If prop key or its value is not present then return empty String
   */
  @Override
  public String getSystemConfigValue(String sysPropKey) {
    // Stays "" when the key is missing, when the stored value is null, and when the lookup throws.
    // Callers cannot tell these cases from a stored empty string.
    String propValue = "";

    try {
      // criteria to look up the property by key
      Criteria criteria = new Criteria(Column.getColumn("PCSysProp", "PROPERTY_KEY"), sysPropKey, QueryConstants.EQUAL);

      // fetching property value entity if exists
      Optional<PCSysPropEntity> pcSysPropEntity = PCSysPropService.getINSTANCE().getDbSysPropManager().get(() -> criteria);

      propValue = pcSysPropEntity.map(PCSysPropEntity::getPropertyValue).orElse("");
    } catch (Exception e) {
      logError("fetching sys prop value", sysPropKey, e);
    }
    return propValue;
  }

  /**
   * This method will set the new property value against its property key.
   *
   * @param key         - Sys prop key
   * @param value       - new sys prop value
   * @param description - sys prop key description
   * @throws Exception - config service exception
   */
  @Override
  public void setSystemConfigValue(String key, String value, String description) throws Exception {
    // check if the key is already present in the database
    Criteria criteria = new Criteria(Column.getColumn("PCSysProp", "PROPERTY_KEY"), key, QueryConstants.EQUAL);

    // fetching property value entity if exists
    PCSysPropEntity pcSysPropEntity = PCSysPropService.getINSTANCE().getDbSysPropManager()
        .get(() -> criteria)
        .orElseGet(() ->
            PCSysPropEntity.builder()
                .propertyKey(key)
                .propertyValue(value)
                .description(description)
                .lastUpdatedBy(PCAppDistribution.INSTANCE().getNodeId())
                .lastUpdatedTime(System.currentTimeMillis())
                .build()
        );
    // Value, description, current node id and time are applied to both a loaded and a freshly
    // built entity.
    pcSysPropEntity.setPropertyValue(value);
    pcSysPropEntity.setDescription(description);
    pcSysPropEntity.setLastUpdatedBy(PCAppDistribution.INSTANCE().getNodeId());
    pcSysPropEntity.setLastUpdatedTime(System.currentTimeMillis());
    // Queries by key a second time. The check returns false on any error, so a failed lookup here
    // sends the entity to add.
    if (isSystemConfigKeyExists(key)) {
      PCSysPropService.getINSTANCE().getDbSysPropManager().update(pcSysPropEntity);
    } else {
      PCSysPropService.getINSTANCE().getDbSysPropManager().add(pcSysPropEntity);
    }
  }

  /**
   * Will remove the sys prop by key
   *
   * @param key - Sys prop key
   * @throws Exception - config service exception
   */
  @Override
  public void removeSystemConfigValue(String key) throws Exception {
    // A missing key is a no-op. A failed lookup or delete propagates to the caller.
    PCSysPropService.getINSTANCE().getDbSysPropManager()
        .get(() -> new Criteria(Column.getColumn("PCSysProp", "PROPERTY_KEY"), key, QueryConstants.EQUAL))
        .ifPresent(entity -> {
          try {
            PCSysPropService.getINSTANCE().getDbSysPropManager().delete(entity.getId());
          } catch (Exception e) {
            logError("removing sys prop", key, e);
            throw new RuntimeException(e);
          }
        });
  }

  /**
   * Check whether the sys prop key is exists or not.
   *
   * @param key - sys prop key
   * @return true or false
   */
  @Override
  public Boolean isSystemConfigKeyExists(String key) {
    try {
      Criteria criteria = new Criteria(Column.getColumn("PCSysProp", "PROPERTY_KEY"), key, QueryConstants.EQUAL);
      return PCSysPropService.getINSTANCE().getDbSysPropManager().get(() -> criteria).isPresent();
    } catch (Exception e) {
      logError("checking sys prop existence", key, e);
      return false;
    }
  }

  /**
   * Get all the sys props present in the table.
   *
   * @return sys props as map. If no entry is present then return empty map.
   */
  @Override
  public Map<String, String> getAllSystemConfigValues() {
    try {
      // Null values are kept; a later duplicate key overwrites an earlier one.
      return PCSysPropService.getINSTANCE().getDbSysPropManager().getAll()
          .stream()
          .collect(HashMap::new, (m, p) -> m.put(p.getPropertyKey(), p.getPropertyValue()), Map::putAll);
    } catch (Exception e) {
      logError("fetching all sys props", null, e);
      return Map.of();
    }
  }

  @Override
  public void reload() {
    // Always throws UnsupportedOperationException, so callers must not rely on reload.
    throw new UnsupportedOperationException("Reload operation is not supported yet in PCDBSysConfig.");
  }

  /**
   * @return number of sys props present in db table.
   */
  @Override
  public int size() throws Exception {
    // Loads every row just to count them. Unlike the other readers, failures propagate.
    return PCSysPropService.getINSTANCE().getDbSysPropManager().getAll().size();
  }

  /**
   * Get all the sys props key present in the table.
   *
   * @return sys props key set. If no entry is present then return empty set
   */
  @Override
  public Set<String> keySet() {
    try {
      return PCSysPropService.getINSTANCE().getDbSysPropManager().getAll()
          .stream()
          .map(PCSysPropEntity::getPropertyKey)
          .collect(Collectors.toSet());
    } catch (Exception e) {
      logError("fetching all sys prop keys", null, e);
      return Set.of();
    }
  }

  /**
   * Get sys props present in the table by prefix.
   *
   * @return sys props key set which starts with prefix. If no entry is present then return empty set
   */
  @Override
  public Set<String> keySetByPrefix(String prefix) {
    try {
      // keys are matched on the prefix in memory
      return PCSysPropService.getINSTANCE().getDbSysPropManager().getAll()
          .stream()
          .map(PCSysPropEntity::getPropertyKey)
          .filter(k -> k != null && k.startsWith(prefix))
          .collect(Collectors.toSet());
    } catch (Exception e) {
      logError("fetching sys prop keys by prefix", prefix, e);
      return Set.of();
    }
  }

  /**
   * Get sys prop description from DB based on the prop key.
   *
   * @param key - Property key
   * @return sys prop description. If prop key is not present then return null
   */
  @Override
  public String getDescription(String key) {
    try {
      Criteria criteria = new Criteria(Column.getColumn("PCSysProp", "PROPERTY_KEY"), key, QueryConstants.EQUAL);
      // null covers a missing key, a null column and a lookup failure alike.
      return PCSysPropService.getINSTANCE().getDbSysPropManager().get(() -> criteria)
          .map(PCSysPropEntity::getDescription)
          .orElse(null);
    } catch (Exception e) {
      logError("fetching description for sys prop key", key, e);
      return null;
    }
  }

  /**
   * Get sys prop last updated by from DB based on the prop key.
   *
   * @param key - Property key
   * @return sys prop last updated by. If prop key is not present then return null
   */
  @Override
  public Long lastUpdatedBy(String key) {
    try {
      Criteria criteria = new Criteria(Column.getColumn("PCSysProp", "PROPERTY_KEY"), key, QueryConstants.EQUAL);
      // For rows added through setSystemConfigValue this is the PCAppDistribution node id. null
      // follows the same rules as getDescription.
      return PCSysPropService.getINSTANCE().getDbSysPropManager().get(() -> criteria)
          .map(PCSysPropEntity::getLastUpdatedBy)
          .orElse(null);
    } catch (Exception e) {
      logError("fetching last updated by for sys prop key", key, e);
      return null;
    }
  }

  /**
   * Get sys prop last updated time from DB based on the prop key.
   *
   * @param key - Property key
   * @return sys prop last updated time. If prop key is not present then return null
   */
  @Override
  public Long lastUpdatedTime(String key) {
    try {
      Criteria criteria = new Criteria(Column.getColumn("PCSysProp", "PROPERTY_KEY"), key, QueryConstants.EQUAL);
      // Epoch milliseconds from System.currentTimeMillis for rows added through
      // setSystemConfigValue.
      return PCSysPropService.getINSTANCE().getDbSysPropManager().get(() -> criteria)
          .map(PCSysPropEntity::getLastUpdatedTime)
          .orElse(null);
    } catch (Exception e) {
      logError("fetching last updated time for sys prop key", key, e);
      return null;
    }
  }

  /**
   * key is null for whole-table operations. The exception is passed as the throwable and is
   * logged at INFO.
   */
  private void logError(String action, String key, Exception e) {
    LOGGER.log(Level.INFO, "[PC] Error while " + action + " for key: " + key + " EX: ", e);
  }

  /**
   * Private so INSTANCE stays the only instance.
   */
  private PCDBSysConfig() {
  }

  public static PCDBSysConfig getINSTANCE() {
    return INSTANCE;
  }
}
