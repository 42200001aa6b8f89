// Small replacement of Firestore's DocumentSnapshot: a document as read, or a missing one.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.Map;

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

    public Object get(String field) {
        Object value = Values.at(data, field);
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
        Date value = (Date) get(field);
        return value == null ? null : new Timestamp(value);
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
