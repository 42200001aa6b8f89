// Small replacement of ActiveAndroid's Model: a row of the table named by @Table, saved to and loaded from SQLite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class Model {
    protected Long mId;
    protected Map<String, String> errors;

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts when there is no id yet (a failed insert gives -1), else updates the row.
     */
    public final Long save() {
        // ActiveAndroid's save also notifies a content change for the row's table URI once
        // written; this stub only writes the row.
        TableInfo info = Cache.getTableInfo(getClass());
        ContentValues values = new ContentValues();
        try {
            for (Field field : info.mColumns.values()) {
                put(values, field.getAnnotation(Column.class).name(), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        if (mId == null) {
            mId = db.insert(info.getTableName(), null, values);
        } else {
            db.update(info.getTableName(), values, "Id = ?", new String[]{mId.toString()});
        }
        return mId;
    }

    /**
     * ActiveAndroid's delete also drops the object from its entity cache and notifies a change;
     * this stub only deletes the row.
     */
    public void delete() {
        ActiveAndroid.getDatabase().delete(Cache.getTableInfo(getClass()).getTableName(), "Id = ?",
                new String[]{mId.toString()});
    }

    protected abstract void constraints();

    public boolean validateAndSave() {
        errors = new HashMap<>();
        constraints();
        if (!errors.isEmpty()) {
            return false;
        }
        save();
        return true;
    }

    /**
     * Deletes every row and restarts the table's ids at 1.
     */
    public static void truncate(Class<? extends Model> type) {
        String table = Cache.getTableInfo(type).getTableName();
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        db.delete(table, null, null);
        db.delete("sqlite_sequence", "name = ?", new String[]{table});
    }

    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(foreignKey + " = ?", getId()).execute();
    }

    /**
     * Fills the fields of the columns the cursor holds; Model fields are loaded from their rows.
     */
    @SuppressWarnings("unchecked")
    public final void loadFromCursor(Cursor cursor) {
        TableInfo info = Cache.getTableInfo(getClass());
        try {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String name = cursor.getColumnName(i);
                if (name.equalsIgnoreCase("Id")) {
                    mId = cursor.getLong(i);
                    continue;
                }
                Field field = info.mColumns.get(name.toLowerCase(Locale.ROOT));
                if (field == null) {
                    continue;
                }
                Class<?> type = field.getType();
                if (cursor.isNull(i)) {
                    if (!type.isPrimitive()) {
                        field.set(this, null);
                    }
                } else if (Model.class.isAssignableFrom(type)) {
                    // Each referenced row is queried anew as a new object, whereas ActiveAndroid
                    // reuses an object already in its entity cache, so here two loads of one row
                    // are equal by id and table but not the same instance.
                    field.set(this, new Select().from((Class<? extends Model>) type)
                            .where("Id = ?", cursor.getLong(i)).executeSingle());
                } else if (type == Date.class) {
                    field.set(this, new Date(cursor.getLong(i)));
                } else if (type == String.class) {
                    field.set(this, cursor.getString(i));
                } else if (type == int.class || type == Integer.class) {
                    field.set(this, cursor.getInt(i));
                } else if (type == long.class || type == Long.class) {
                    field.set(this, cursor.getLong(i));
                } else if (type == double.class || type == Double.class) {
                    field.set(this, cursor.getDouble(i));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(this, cursor.getInt(i) != 0);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void put(ContentValues values, String column, Object value) {
        if (value instanceof Model) {
            value = ((Model) value).getId();
        } else if (value instanceof Date) {
            value = ((Date) value).getTime();
        } else if (value instanceof Boolean) {
            value = (Boolean) value ? 1L : 0L;
        }
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Double || value instanceof Float) {
            values.put(column, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(column, ((Number) value).longValue());
        } else {
            values.put(column, value.toString());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Model) || mId == null) {
            return this == obj;
        }
        Model other = (Model) obj;
        return mId.equals(other.mId) && Cache.getTableInfo(getClass()).getTableName()
                .equals(Cache.getTableInfo(other.getClass()).getTableName());
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : 31 * Cache.getTableInfo(getClass()).getTableName().hashCode() + mId.hashCode();
    }
}
