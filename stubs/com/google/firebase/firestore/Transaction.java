// Small replacement of Firestore's Transaction: reads are remembered, writes are applied together at the end.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no delete, and accepts reads after writes, which Firestore rejects by requiring all reads
 * before any write.
 */
public class Transaction {
    private final FirebaseFirestore firestore;
    final Map<String, Map<String, Object>> reads = new HashMap<>();
    final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        Map<String, Object> data = firestore.read(documentRef.getPath());
        reads.put(documentRef.getPath(), data);
        return new DocumentSnapshot(documentRef, data);
    }

    public Transaction set(DocumentReference documentRef, Object data) {
        writes.add(FirebaseFirestore.Write.set(documentRef, data));
        return this;
    }

    public Transaction update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        writes.add(FirebaseFirestore.Write.update(documentRef, field, value, moreFieldsAndValues));
        return this;
    }

    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }
}
