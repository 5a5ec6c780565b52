/*
 * Entity mapped to the PCHADetails table, holding a node's IP address, HA mode and last update
 * time. Lombok generates its getters, setters and builder. The mode is stored as a plain integer
 * code, and the nested Mode enum converts between that code and a named role.
 */
package com.zoho.onprem.fw.pc.core.components.ha;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.JsonKey;
import com.zoho.onprem.fw.entity.annotation.Table;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Table(name = "PCHADetails")
@Getter
@Setter
@Builder
public class PCHANodeDetails implements Entity<Long> {

  /**
   * Identifier column; it matches the ID that PCHANode joins on.
   */
  @Column(name = "ID", isIdentifier = true)
  @JsonKey(key = PCHAJsonKeys.ID)
  private Long id;

  @Column(name = "IP_ADDRESS")
  @JsonKey(key = PCHAJsonKeys.IP_ADDRESS)
  private String ipAddress;

  /**
   * Holds a Mode code, 1 for PRIMARY or 2 for STANDBY; it may be null, since it is boxed.
   */
  @Column(name = "MODE")
  @JsonKey(key = PCHAJsonKeys.MODE)
  private Integer mode;

  @Column(name = "LAST_UPDATED_TIME")
  @JsonKey(key = PCHAJsonKeys.LAST_UPDATED_TIME)
  private Long lastUpdatedTime;

  public enum Mode {
    PRIMARY(1),
    STANDBY(2);

    private final int mode;

    Mode(final int mode) {
      this.mode = mode;
    }

    /**
     * Scans the constants in order, so 2 returns STANDBY, while an unmatched code such as 3 throws
     * a RuntimeException.
     */
    public static Mode fromStatusCode(final int modeCode) {
      for (Mode haMode : values()) {
        if (haMode.getMode() == modeCode) {
          return haMode;
        }
      }
      throw new RuntimeException("Unknown HA mode");
    }

    public int getMode() {
      return mode;
    }
  }

}
