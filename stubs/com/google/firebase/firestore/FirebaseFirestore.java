// Small replacement of Firestore: one in-memory document database per process; callbacks come on the main thread.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the documents in one in-process map sorted by path, with no network, persistence, offline
 * cache or snapshot metadata, unlike Firestore; reset() has no counterpart in the real library. A
 * transaction conflict is found by comparing each map it read, by identity, with the one stored at
 * commit time, where Firestore checks document versions. Listeners rerun their whole query after
 * each commit. When ordering, values that do not compare count as equal here, whereas Firestore
 * orders values of different kinds by their type.
 */
public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    /** Starts the next getInstance() on an empty database. */
    public static synchronized void reset() {
        instance = null;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, documentPath);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /** Runs the function on the caller's thread, again if a document it read changed before the commit. */
    public <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        for (int attempt = 0; attempt < 5; attempt++) {
            Transaction transaction = new Transaction(this);
            try {
                TResult result = updateFunction.apply(transaction);
                if (apply(transaction.writes, transaction.reads)) return Tasks.forResult(result);
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }
        return Tasks.forException(new FirebaseFirestoreException("Transaction failed all retries.",
                FirebaseFirestoreException.Code.ABORTED));
    }

    synchronized Map<String, Object> read(String path) {
        return documents.get(path);
    }

    Task<Void> commit(List<Write> writes) {
        try {
            apply(writes, Collections.<String, Map<String, Object>>emptyMap());
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }

    /** All writes or none; false when a document read before has changed since. */
    private synchronized boolean apply(List<Write> writes, Map<String, Map<String, Object>> reads) throws FirebaseFirestoreException {
        for (Map.Entry<String, Map<String, Object>> read : reads.entrySet()) {
            if (documents.get(read.getKey()) != read.getValue()) return false;
        }
        Map<String, Map<String, Object>> staged = new LinkedHashMap<>();
        for (Write write : writes) {
            Map<String, Object> data = write.data;
            if (write.update) {
                Map<String, Object> old = staged.containsKey(write.path) ? staged.get(write.path) : documents.get(write.path);
                if (old == null) throw new FirebaseFirestoreException("No document to update: " + write.path,
                        FirebaseFirestoreException.Code.NOT_FOUND);
                data = new LinkedHashMap<>(old);
                data.putAll(write.data);
            }
            staged.put(write.path, data);
        }
        for (Map.Entry<String, Map<String, Object>> entry : staged.entrySet()) {
            if (entry.getValue() == null) documents.remove(entry.getKey());
            else documents.put(entry.getKey(), entry.getValue());
        }
        for (Listener listener : listeners) listener.refresh();
        return true;
    }

    synchronized List<QueryDocumentSnapshot> query(Query query) {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents.subMap(query.path + "/", query.path + "0").entrySet()) {
            if (entry.getKey().indexOf('/', query.path.length() + 1) < 0 && query.matches(entry.getValue()))
                result.add(new QueryDocumentSnapshot(document(entry.getKey()), entry.getValue()));
        }
        if (query.order != null) {
            Collections.sort(result, (a, b) -> {
                Integer order = Values.compare(Values.at(a.data, query.order), Values.at(b.data, query.order));
                return order == null ? 0 : order;
            });
        }
        return result;
    }

    synchronized ListenerRegistration listen(Query query, EventListener<QuerySnapshot> listener) {
        Listener registration = new Listener(query, listener);
        listeners.add(registration);
        registration.refresh();
        return registration;
    }

    static final class Write {
        final String path;
        final Map<String, Object> data;
        final boolean update;

        Write(String path, Map<String, Object> data, boolean update) {
            this.path = path;
            this.data = data;
            this.update = update;
        }

        static Write set(DocumentReference documentRef, Object data) {
            return new Write(documentRef.getPath(), Values.map(data), false);
        }

        static Write update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put(field, value);
            for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
                fields.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
            }
            return new Write(documentRef.getPath(), Values.map(fields), true);
        }
    }

    private class Listener implements ListenerRegistration {
        private final Query query;
        private final EventListener<QuerySnapshot> listener;
        private Map<String, QueryDocumentSnapshot> last;
        private volatile boolean removed;

        Listener(Query query, EventListener<QuerySnapshot> listener) {
            this.query = query;
            this.listener = listener;
        }

        /** Posts the first result as all ADDED, later ones only when something changed. */
        void refresh() {
            Map<String, QueryDocumentSnapshot> now = new LinkedHashMap<>();
            List<DocumentChange> changes = new ArrayList<>();
            for (QueryDocumentSnapshot document : query(query)) {
                String path = document.getReference().getPath();
                QueryDocumentSnapshot old = last == null ? null : last.get(path);
                now.put(path, document);
                if (old == null) changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
                else if (!old.data.equals(document.data)) changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
            }
            if (last != null) {
                for (Map.Entry<String, QueryDocumentSnapshot> old : last.entrySet()) {
                    if (!now.containsKey(old.getKey())) changes.add(new DocumentChange(DocumentChange.Type.REMOVED, old.getValue()));
                }
            }
            if (last == null || !changes.isEmpty()) {
                QuerySnapshot snapshot = new QuerySnapshot(new ArrayList<DocumentSnapshot>(now.values()), changes);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!removed) listener.onEvent(snapshot, null);
                });
            }
            last = now;
        }

        @Override
        public void remove() {
            removed = true;
            synchronized (FirebaseFirestore.this) {
                listeners.remove(this);
            }
        }
    }
}
