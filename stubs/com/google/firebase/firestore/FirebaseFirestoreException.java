// Small replacement of Firestore's FirebaseFirestoreException: a failed read, write or transaction with its code.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }

    public enum Code {
        ABORTED,
        NOT_FOUND
    }
}
