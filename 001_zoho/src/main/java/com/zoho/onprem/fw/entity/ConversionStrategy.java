/*
 * Identifies a conversion direction by a numeric type id, with instances kept in a registry keyed
 * by that id. Ids 1 to 5 are registered as reserved constants when the class loads. Callers may
 * ask for those or for any id of 25 or more, while an unregistered id below 25 is refused.
 */
package com.zoho.onprem.fw.entity;

import com.zoho.onprem.fw.entity.errorcode.EntityErrorCodes;
import com.zoho.onprem.fw.multitenant.MultiTenantContainer;

import java.util.function.Function;

import javax.annotation.Nonnull;

public class ConversionStrategy {

    /**
     * Declared before the constants so it is initialized first, since the constants below call
     * into it during class loading.
     */
    private static final MultiTenantContainer<Long, Long, ConversionStrategy> CONVERTER_TYPE_REGISTRY
            = MultiTenantContainer.createInstance(Function.identity(),
                                                  () -> {throw EntityErrorCodes.ENTITY_UNSUPPORTED_CONVERSION_STRATEGY_ERROR
                                                          .getRuntimeError("Unsupported conversion strategy error");},
                                                  ConversionStrategy::new);;


    public static final ConversionStrategy QUERY = createConversionStrategy(1L, Boolean.TRUE) ;
    public static final ConversionStrategy ENTITY_TO_DATABASE = createConversionStrategy(2L, Boolean.TRUE) ;
    public static final ConversionStrategy DATABASE_TO_ENTITY = createConversionStrategy(3L, Boolean.TRUE) ;
    public static final ConversionStrategy JSON_TO_ENTITY = createConversionStrategy(4L, Boolean.TRUE) ;
    public static final ConversionStrategy ENTITY_TO_JSON = createConversionStrategy(5L, Boolean.TRUE) ;
    
    private final long typeId ;

    private ConversionStrategy(long typeId) {
        this.typeId = typeId ;
    }

    public static ConversionStrategy getConversionStrategy(@Nonnull Long typeId){
        return createConversionStrategy(typeId, Boolean.FALSE) ;
    }

    private static ConversionStrategy createConversionStrategy(@Nonnull Long typeId, boolean isReservedType){
        // ids below 25 may only be newly registered as reserved types
        if(!CONVERTER_TYPE_REGISTRY.contains(typeId) && !isReservedType && typeId < 25) {
            throw new RuntimeException(typeId + " is not allowed to use.");
        }
        return CONVERTER_TYPE_REGISTRY.getOrCreateInstance(typeId);
    }

    public long getTypeId() {
        return typeId ;
    }
}
