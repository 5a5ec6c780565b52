/*
 * Maps one row of the PCSysProp table, keyed by the Long ID column, to an object holding a
 * property key, value, description, last updater and update time, and each field's @JsonKey name
 * comes from SysPropJsonKeys. Instances come from the package-private constructor through the
 * nested builder, which passes on whatever was set and leaves the rest null. PCDBSysConfig builds
 * new rows with the builder and changes loaded rows through the setters before calling add or
 * update.
 */
package com.zoho.onprem.fw.pc.common.globalconfig.entity;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.JsonKey;
import com.zoho.onprem.fw.entity.annotation.Table;

@Table(name = "PCSysProp")
public class PCSysPropEntity implements Entity<Long> {

  /**
   * Identifier column; a builder that never calls id(...) leaves it null, as PCDBSysConfig does
   * when it builds a row that is not yet stored.
   */
  @JsonKey(key = SysPropJsonKeys.ID)
  @Column(name = "ID", isIdentifier = true)
  private Long id;

  @JsonKey(key = SysPropJsonKeys.PROPERTY_KEY)
  @Column(name = "PROPERTY_KEY")
  private String propertyKey;

  @JsonKey(key = SysPropJsonKeys.PROPERTY_VALUE)
  @Column(name = "PROPERTY_VALUE")
  private String propertyValue;

  @JsonKey(key = SysPropJsonKeys.DESCRIPTION)
  @Column(name = "DESCRIPTION")
  private String description;

  /**
   * PCDBSysConfig fills this with the node id from PCAppDistribution on each write.
   */
  @JsonKey(key = SysPropJsonKeys.LAST_UPDATED_BY)
  @Column(name = "LAST_UPDATED_BY")
  private Long lastUpdatedBy;

  /**
   * Milliseconds from System.currentTimeMillis(), set by PCDBSysConfig on each write.
   */
  @JsonKey(key = SysPropJsonKeys.LAST_UPDATED_TIME)
  @Column(name = "LAST_UPDATED_TIME")
  private Long lastUpdatedTime;

  /**
   * Package-private, so code outside this package must go through builder(); arguments are stored
   * as given, nulls included.
   */
  PCSysPropEntity(Long id, String propertyKey, String propertyValue, String description, Long lastUpdatedBy, Long lastUpdatedTime) {
    this.id = id;
    this.propertyKey = propertyKey;
    this.propertyValue = propertyValue;
    this.description = description;
    this.lastUpdatedBy = lastUpdatedBy;
    this.lastUpdatedTime = lastUpdatedTime;
  }

  public static PCSysPropEntityBuilder builder() {
    return new PCSysPropEntityBuilder();
  }

  @Override
  public Long getId() {
    return this.id;
  }

  public String getPropertyKey() {
    return this.propertyKey;
  }

  public String getPropertyValue() {
    return this.propertyValue;
  }

  public String getDescription() {
    return this.description;
  }

  public Long getLastUpdatedBy() {
    return this.lastUpdatedBy;
  }

  public Long getLastUpdatedTime() {
    return this.lastUpdatedTime;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setPropertyKey(String propertyKey) {
    this.propertyKey = propertyKey;
  }

  public void setPropertyValue(String propertyValue) {
    this.propertyValue = propertyValue;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setLastUpdatedBy(Long lastUpdatedBy) {
    this.lastUpdatedBy = lastUpdatedBy;
  }

  public void setLastUpdatedTime(Long lastUpdatedTime) {
    this.lastUpdatedTime = lastUpdatedTime;
  }

  /**
   * Mutable staging object: each setter returns the same builder for chaining, and a repeated call
   * overwrites the earlier value, so build() can be called more than once to create separate
   * entities from the same state.
   */
  public static class PCSysPropEntityBuilder {
    private Long id;
    private String propertyKey;
    private String propertyValue;
    private String description;
    private Long lastUpdatedBy;
    private Long lastUpdatedTime;

    PCSysPropEntityBuilder() {
    }

    public PCSysPropEntityBuilder id(Long id) {
      this.id = id;
      return this;
    }

    public PCSysPropEntityBuilder propertyKey(String propertyKey) {
      this.propertyKey = propertyKey;
      return this;
    }

    public PCSysPropEntityBuilder propertyValue(String propertyValue) {
      this.propertyValue = propertyValue;
      return this;
    }

    public PCSysPropEntityBuilder description(String description) {
      this.description = description;
      return this;
    }

    public PCSysPropEntityBuilder lastUpdatedBy(Long lastUpdatedBy) {
      this.lastUpdatedBy = lastUpdatedBy;
      return this;
    }

    public PCSysPropEntityBuilder lastUpdatedTime(Long lastUpdatedTime) {
      this.lastUpdatedTime = lastUpdatedTime;
      return this;
    }

    public PCSysPropEntity build() {
      return new PCSysPropEntity(this.id, this.propertyKey, this.propertyValue, this.description, this.lastUpdatedBy, this.lastUpdatedTime);
    }

    /**
     * Prints every field, including the property value.
     */
    @Override
    public String toString() {
      return "PCSysPropEntity.PCSysPropEntityBuilder(id=" + this.id + ", propertyKey=" + this.propertyKey + ", propertyValue=" + this.propertyValue + ", description=" + this.description + ", lastUpdatedBy=" + this.lastUpdatedBy + ", lastUpdatedTime=" + this.lastUpdatedTime + ")";
    }
  }

}
