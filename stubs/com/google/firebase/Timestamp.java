// Small replacement of the Firebase Timestamp: a point in time, read from a stored date.
package com.google.firebase;

import java.util.Date;

public class Timestamp {
    private final Date date;

    public Timestamp(Date date) {
        this.date = new Date(date.getTime());
    }

    public Date toDate() {
        return new Date(date.getTime());
    }
}
