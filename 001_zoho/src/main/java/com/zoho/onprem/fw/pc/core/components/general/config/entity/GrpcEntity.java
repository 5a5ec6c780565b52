/*
 * Row of the PCBundledGrpc table for one node, keyed by NODE_ID, so getId returns nodeId. It holds
 * the gRPC port, an SSL id, the access token as stored, and an interceptor flag. JSON names come
 * from GrpcJsonKeys. The stored token is decrypted on demand. The builder and package-level
 * constructor set all fields, and only the port, SSL id and token have setters.
 */
package com.zoho.onprem.fw.pc.core.components.general.config.entity;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.JsonKey;
import com.zoho.onprem.fw.entity.annotation.Table;
import com.zoho.onprem.fw.pc.common.ear.PCEnDecryptUtil;

import javax.annotation.Nonnull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Nonnull
@Table(name = "PCBundledGrpc")
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
public class GrpcEntity implements Entity<Long> {

    @Override
    @Nonnull
    public Long getId() {
        return nodeId;
    }


    @JsonKey(key = GrpcJsonKeys.NODE_ID)
    @Column(name = "NODE_ID", isIdentifier = true)
    private Long nodeId;


    @JsonKey(key = GrpcJsonKeys.GRPC_PORT)
    @Column(name = "GRPC_PORT")
    @Setter
    private Integer grpcPort;


    /**
     * Unlike the other columns, this one has no JsonKey.
     */
    @Column(name = "SSL_ID")
    @Setter
    private Long sslId;

    @JsonKey(key = GrpcJsonKeys.ACCESS_TOKEN)
    @Column(name = "ACCESS_TOKEN")
    @Setter
    private String accessToken;

    @JsonKey(key = GrpcJsonKeys.USE_INTERCEPTOR)
    @Column(name = "USE_INTERCEPTOR")
    private Boolean useInterceptor;

    /**
     * Returns the encrypted form without storing it. The caller must set it through
     * setAccessToken.
     */
    public String encryptPassword(String password) {
        return PCEnDecryptUtil.getDefaultInstance().encrypt(password);
    }

    /**
     * Decrypts the stored token on every call, and caches nothing.
     */
    public String getDecryptedAccessToken() {
        return PCEnDecryptUtil.getDefaultInstance().decrypt(accessToken);
    }

}
