// Small replacement of Firestore's DocumentChange: how one document of a listened query changed.
package com.google.firebase.firestore;

public class DocumentChange {
    private final Type type;
    private final QueryDocumentSnapshot document;

    DocumentChange(Type type, QueryDocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public Type getType() {
        return type;
    }

    public QueryDocumentSnapshot getDocument() {
        return document;
    }

    public enum Type {
        ADDED,
        MODIFIED,
        REMOVED
    }
}
