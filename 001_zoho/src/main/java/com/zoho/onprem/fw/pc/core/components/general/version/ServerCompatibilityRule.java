/*
 * Persisted rule that pairs a server type, stored as a numeric code in NODE_TYPE, with the version
 * string that type requires; instances are built with the Lombok builder.
 */
package com.zoho.onprem.fw.pc.core.components.general.version;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Id;
import com.zoho.onprem.fw.entity.annotation.Table;
import com.zoho.onprem.fw.pc.common.component.config.ServerType;

import lombok.Builder;
import lombok.Getter;

@Builder
@Table(name = "PCServerCompatibilityRule")
public class ServerCompatibilityRule implements Entity<Long> {

    @Getter
    @Id
    @Column(name = "ID")
    private final Long id;

    @Column(name = "NODE_TYPE")
    private final Long serverTypeCode;

    @Getter
    @Column(name = "REQUIRED_VERSION")
    private final String requiredVersion;

    /**
     * Converts the stored code to a ServerType on each call; the raw code itself has no getter.
     */
    public final ServerType getServerType() {
        return ServerType.getServerType(serverTypeCode);
    }
}
