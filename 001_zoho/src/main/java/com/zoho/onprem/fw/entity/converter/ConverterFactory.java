/*
 * Single shared factory that combines the database and JSON converter factory interfaces and
 * exposes one entity copier, taken from that copier's own shared instance.
 */
package com.zoho.onprem.fw.entity.converter;

import com.zoho.onprem.fw.entity.converter.db.DBConverterFactory;
import com.zoho.onprem.fw.entity.converter.json.JConverterFactory;

public class ConverterFactory implements DBConverterFactory, JConverterFactory {

    public static ConverterFactory INSTANCE() {
        return INSTANCE;
    }

    private static final ConverterFactory INSTANCE = new ConverterFactory();

    public EntityCopier getEntityCopier() {
        return entityCopier;
    }

    private final EntityCopier entityCopier = EntityCopier.INSTANCE();
}
