/*
 * Base for the JSON converters: it fixes the conversion state type to ConversionState and gives
 * each field's JSON key, taken from jsonKey(field).key() when AnnotationUtils.isJsonKey accepts
 * the field and otherwise the Java field name.
 */
package com.zoho.onprem.fw.entity.converter.json;

import com.zoho.onprem.fw.entity.annotation.AnnotationUtils;
import com.zoho.onprem.fw.entity.converter.AbstractColumnConverter;
import com.zoho.onprem.fw.entity.converter.ConversionState;

import java.lang.reflect.Field;

import javax.annotation.Nonnull;

import org.json.JSONObject;

abstract class AbstractJsonConverter extends AbstractColumnConverter<ConversionState, JSONObject> {

    @Nonnull
    protected final String getKey(@Nonnull Field field){
        if(AnnotationUtils.isJsonKey(field)){
            return AnnotationUtils.jsonKey(field).key();
        }
        return field.getName();
    }

    @Override
    @Nonnull
    protected Class<ConversionState> conversionStateClass() {
        return ConversionState.class;
    }
}
