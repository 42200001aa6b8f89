// Small replacement of Firestore's DocumentSnapshot: a document as read, or a missing one.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.Map;

/**
 * Fields come from a plain in-memory map; unlike Firestore's DocumentSnapshot there is no
 * getMetadata, and field paths are split on dots with no validation.
 */
public class DocumentSnapshot {
    private final DocumentReference reference;
    final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public boolean contains(String field) {
        return Values.at(data, field) != Values.NONE;
    }

    /** As in the real library, a stored date comes back as a Timestamp. */
    public Object get(String field) {
        Object value = Values.at(data, field);
        if (value instanceof Date) return new Timestamp((Date) value);
        return value == Values.NONE ? null : Values.store(value);
    }

    public Map<String, Object> getData() {
        return Values.map(data);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Long getLong(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.longValue();
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) get(field);
    }

    public Date getDate(String field) {
        Timestamp value = getTimestamp(field);
        return value == null ? null : value.toDate();
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Values.object(data, valueType);
    }
}
