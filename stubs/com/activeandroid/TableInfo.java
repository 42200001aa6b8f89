// Small replacement of ActiveAndroid's TableInfo: the table name and the annotated column fields of a Model class.
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class TableInfo {
    final Class<? extends Model> mType;
    private final String mTableName;
    // Keyed by the lower-case column name, since SQLite column names ignore case.
    final Map<String, Field> mColumns = new LinkedHashMap<>();

    TableInfo(Class<? extends Model> type) {
        mType = type;
        mTableName = type.getAnnotation(Table.class).name();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    mColumns.put(column.name().toLowerCase(Locale.ROOT), field);
                }
            }
        }
    }

    public String getTableName() {
        return mTableName;
    }
}
