/*
 * Maps one row of PCServerTable to fields and JSON keys, and lets the health monitor ping the
 * server and read its active status. Lombok generates the builder, getters and setters. Only
 * hostname and ip are publicly settable, activeStatus can be set within the package so the health
 * checker can record results, and the other fields keep their built values. getHost returns the
 * stored ip, which may hold either a dotted address or a hostname.
 */
package com.zoho.onprem.fw.pc.core.components.server;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.JsonKey;
import com.zoho.onprem.fw.entity.annotation.Table;
import com.zoho.onprem.fw.pc.common.component.task.monitor.ActiveStatus;
import com.zoho.onprem.fw.pc.common.component.task.monitor.HealthCheckable;
import com.zoho.onprem.fw.util.IPUtils;
import com.zoho.onprem.fw.util.executor.NullSafeExecutor;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Table(name = "PCServerTable")
public class ServerEntity implements Entity<Long>, HealthCheckable {

    @JsonKey(key = ServerJsonKeys.SERVER_ID)
    @Column(name = "ID", isIdentifier = true)
    @Getter
    private Long id;

    @JsonKey(key = ServerJsonKeys.SERVER_NAME)
    @Column(name = "SERVER_NAME")
    @Getter
    private String serverName;

    @JsonKey(key = ServerJsonKeys.HOSTNAME)
    @Column(name = "SERVER_HOSTNAME")
    @Getter
    @Setter
    private String hostname;

    @JsonKey(key = ServerJsonKeys.SERVER_IP)
    @Column(name = "SERVER_IP")
    @Getter
    @Setter
    private String ip;

    @JsonKey(key = ServerJsonKeys.OS_TYPE)
    @Column(name = "SERVER_OS")
    @Getter
    private Integer osType;

    @JsonKey(key = "activeStatus")
    @Column(name = "SERVER_ACTIVE_STATUS")
    @Setter(AccessLevel.PACKAGE)
    private Integer activeStatus;

    @JsonKey(key = "isEnabled")
    @Column(name = "SERVER_IS_ENABLED")
    private Boolean enabled;

    @JsonKey(key = "createdTime")
    @Column(name = "SERVER_CREATED_TIME")
    @Getter
    private Long createdTime;

    @JsonKey(key = "modifiedTime")
    @Column(name = "SERVER_LAST_MOD_TIME")
    @Getter
    private Long modifiedTime;

    public String getHost() {
        return ip;
    }

    @Override
    public boolean ping() {
        if (getHost().matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
            return IPUtils.pingIP(getHost()); // IP stored in db
        } else {
            // For a non-numeric host, both terms must be true. When tryGet yields no value, the
            // first term falls back to true and the result rests on the second ping.
            return NullSafeExecutor.tryGet(ip, IPUtils::pingIP).orElse(true)
                    && IPUtils.pingIP(getHost()); // Hostname stored in db.
        }
    }

    @Override
    @NonNull
    public ActiveStatus getActiveStatus() {
        // Converts the stored status code to the ActiveStatus enum on every call.
        return ActiveStatus.fromStatusCode(activeStatus);
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    public static String getDefaultHostname() {
        return "localhost";
    }

    public static String getDefaultIP() {
        return "127.0.0.1";
    }

    /**
     * Codes 1 to 3 name an operating system and 0 is UNKNOWN. getType returns the code, so WINDOWS
     * gives 2.
     */
    public enum osType {
        LINUX(1), WINDOWS(2), MAC(3), UNKNOWN(0);

        private final int type;

        osType(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }
    }
}
