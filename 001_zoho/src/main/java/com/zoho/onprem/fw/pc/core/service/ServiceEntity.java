/*
 * Maps one row of the PCService table to a service's id, start order, enabled flag, name and
 * implementing class, which ServiceManagerImpl reads to create and order services. Setters are
 * protected, so same-package code can change the stored enabled flag.
 */
package com.zoho.onprem.fw.pc.core.service;

import com.zoho.onprem.fw.entity.Entity;
import com.zoho.onprem.fw.entity.annotation.Column;
import com.zoho.onprem.fw.entity.annotation.Table;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

/**
 * Represents a PC service entity and its parameters.
 *
 */
@Table(name = "PCService")
@NonNull
@Builder
@Getter
@Setter(AccessLevel.PROTECTED)
public class ServiceEntity implements Entity<Long> {

    @Column(name = "ID", isIdentifier = true)
    @Nullable
    private Long id;

    @Column(name = "ORDER")
    private Long order;

    @Column(name = "IS_ENABLED")
    private Boolean isEnabled;

    @Column(name = "SERVICE_NAME")
    private String serviceName;

    @Column(name = "CLASS_NAME")
    private String className;


}
