/*
 * Default methods hand implementers the two shared JSON converters, entity to JSON and back,
 * returning the same singleton on every call.
 */
package com.zoho.onprem.fw.entity.converter.json;

import com.zoho.onprem.fw.entity.converter.Converter;

import javax.annotation.Nonnull;

import org.json.JSONObject;

public interface JConverterFactory {

    @Nonnull
    default Converter<JSONObject> getEntityToJsonConverter(){
        return EntityToJsonConverter.INSTANCE();
    }

    @Nonnull
    default Converter<JSONObject> getJsonToEntityConverter(){
        return JsonToEntityConverter.INSTANCE();
    }
}
