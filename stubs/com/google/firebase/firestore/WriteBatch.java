// Small replacement of Firestore's WriteBatch: writes applied together on commit.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers only set; Firestore's WriteBatch also updates and deletes.
 */
public class WriteBatch {
    private final FirebaseFirestore firestore;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch set(DocumentReference documentRef, Object data) {
        writes.add(FirebaseFirestore.Write.set(documentRef, data));
        return this;
    }

    public Task<Void> commit() {
        return firestore.commit(writes);
    }
}
