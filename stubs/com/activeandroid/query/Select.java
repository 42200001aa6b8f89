// Small replacement of ActiveAndroid's Select: starts a query, optionally on some columns only.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    private final String[] mColumns;
    private boolean mDistinct;

    public Select(String... columns) {
        mColumns = columns;
    }

    public Select all() {
        return this;
    }

    public Select distinct() {
        mDistinct = true;
        return this;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, mDistinct, mColumns);
    }
}
