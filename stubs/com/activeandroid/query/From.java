// Small replacement of ActiveAndroid's From: builds the SQLite query and loads its rows as Models.
package com.activeandroid.query;

import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final String mSelect;
    private final StringBuilder mJoins = new StringBuilder();
    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mArgs = new ArrayList<>();
    private String mGroupBy;
    private String mOrderBy;

    From(Class<? extends Model> type, boolean distinct, String[] columns) {
        mType = type;
        String table = Cache.getTableInfo(type).getTableName();
        // Only this table's columns are read, also across a join.
        mSelect = "SELECT " + (distinct ? "DISTINCT " : "")
                + (columns.length == 0 ? table + ".*" : TextUtils.join(", ", columns))
                + " FROM " + table;
    }

    public From join(Class<? extends Model> table) {
        mJoins.append(" JOIN ").append(Cache.getTableInfo(table).getTableName());
        return this;
    }

    public From on(String on) {
        mJoins.append(" ON ").append(on);
        return this;
    }

    public From where(String clause, Object... args) {
        return and(clause, args);
    }

    public From and(String clause, Object... args) {
        return append(" AND ", clause, args);
    }

    public From or(String clause, Object... args) {
        return append(" OR ", clause, args);
    }

    private From append(String operator, String clause, Object[] args) {
        if (mWhere.length() > 0) {
            mWhere.append(operator);
        }
        mWhere.append(clause);
        for (Object arg : args) {
            // ActiveAndroid turns a Boolean argument into 1 or 0; here every argument goes through
            // String.valueOf, so a Boolean becomes true or false and does not match the 1 or 0
            // that Model stores.
            mArgs.add(String.valueOf(arg));
        }
        return this;
    }

    public From groupBy(String groupBy) {
        mGroupBy = groupBy;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public <T extends Model> List<T> execute() {
        return query("");
    }

    public <T extends Model> T executeSingle() {
        List<T> rows = query(" LIMIT 1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    @SuppressWarnings("unchecked")
    private <T extends Model> List<T> query(String limit) {
        String sql = mSelect + mJoins + (mWhere.length() > 0 ? " WHERE " + mWhere : "")
                + (mGroupBy != null ? " GROUP BY " + mGroupBy : "")
                + (mOrderBy != null ? " ORDER BY " + mOrderBy : "") + limit;
        List<T> rows = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, mArgs.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                // A new instance per row, where ActiveAndroid first reuses the cached object for
                // that id.
                T row = (T) mType.getDeclaredConstructor().newInstance();
                row.loadFromCursor(cursor);
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }
}
