// Small replacement of ActiveAndroid's Cache: table info per Model class; creates each table on first use.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Cache {
    private static final Map<Class<?>, TableInfo> sTableInfos = new ConcurrentHashMap<>();
    private static final Set<Class<?>> sCreated = Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());

    /**
     * ActiveAndroid's Cache only returns table info for the models it registered when initialized,
     * giving null for others; this one builds the info for any Model class when first asked and
     * also creates its table.
     */
    public static TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = sTableInfos.get(type);
        if (info == null) {
            info = new TableInfo(type);
            sTableInfos.put(type, info);
        }
        if (!sCreated.contains(type)) {
            createTable(info);
        }
        return info;
    }

    static void clear() {
        sCreated.clear();
    }

    // Referenced tables are created first, so foreign keys always point at an existing table.
    @SuppressWarnings("unchecked")
    private static void createTable(TableInfo info) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(info.getTableName())
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : info.mColumns.values()) {
            Column column = field.getAnnotation(Column.class);
            Class<?> type = field.getType();
            sql.append(", ").append(column.name()).append(' ').append(sqlType(type));
            if (column.unique()) {
                sql.append(" UNIQUE");
            }
            if (column.notNull()) {
                sql.append(" NOT NULL");
            }
            if (Model.class.isAssignableFrom(type)) {
                String target = type == info.mType ? info.getTableName()
                        : getTableInfo((Class<? extends Model>) type).getTableName();
                sql.append(" REFERENCES ").append(target).append("(Id) ON DELETE ")
                        .append(column.onDelete().name().replace('_', ' '));
            }
        }
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        db.execSQL(sql.append(')').toString());
        // A table made inside a transaction is gone again if that transaction rolls back.
        if (!db.inTransaction()) {
            sCreated.add(info.mType);
        }
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "INTEGER";
    }
}
