// Small replacement of Firestore's DocumentReference: a document path with its reads and writes.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    /**
     * Not checked here; Firestore rejects paths not naming a collection.
     */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    /**
     * Returns an already-finished task, where Firestore's get completes later.
     */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(this, firestore.read(path)));
    }

    public Task<Void> set(Object data) {
        return firestore.commit(Collections.singletonList(FirebaseFirestore.Write.set(this, data)));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return firestore.commit(Collections.singletonList(FirebaseFirestore.Write.update(this, field, value, moreFieldsAndValues)));
    }

    public Task<Void> delete() {
        return firestore.commit(Collections.singletonList(new FirebaseFirestore.Write(path, null, false)));
    }
}
