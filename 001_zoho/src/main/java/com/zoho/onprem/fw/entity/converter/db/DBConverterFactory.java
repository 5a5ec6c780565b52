/*
 * Supplies the converters that map entities to and from the persistence layer's DataObject and
 * SelectQuery types, where each default delegates to a converter class's static accessor so
 * implementers inherit all four and may override any one.
 */
package com.zoho.onprem.fw.entity.converter.db;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.zoho.onprem.fw.entity.converter.Converter;

import java.util.Map;

import javax.annotation.Nonnull;

public interface DBConverterFactory {

    @Nonnull
    default Converter<DataObject> getEntityToDOConverter() {
        return DOConverter.INSTANCE();
    }

    @Nonnull
    default Converter<DataObject> getDOToEntityConverter(@Nonnull Map<String, Object> dependentEntities) {
        // The dependent entities map is handed straight to the converter's accessor.
        return EntityConverter.getInstance(dependentEntities);
    }

    @Nonnull
    default Converter<SelectQuery> getSelectQueryConverter() {
        return SelectQueryConverter.INSTANCE();
    }

    @Nonnull
    default Converter<SelectQuery> getJoinOnlySelectQueryConverter() {
        return JoinOnlySelectQueryConverter.INSTANCE();
    }
}
