// Small replacement of Firestore's Query: the documents of one collection that pass its filters, in order.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Offers only whereEqualTo, whereGreaterThan and one ascending orderBy; a second orderBy replaces
 * the first here, whereas Firestore adds it as a tiebreaker.
 */
public class Query {
    final FirebaseFirestore firestore;
    final String path;
    final String order;
    /** Each filter is {field, value, sign of the wanted comparison (0 equal, 1 greater)}. */
    private final List<Object[]> filters;

    Query(FirebaseFirestore firestore, String path, List<Object[]> filters, String order) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.order = order;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, value, 0);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, value, 1);
    }

    public Query orderBy(String field) {
        return new Query(firestore, path, filters, field);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        List<DocumentChange> changes = new ArrayList<>();
        for (QueryDocumentSnapshot document : firestore.query(this)) {
            documents.add(document);
            changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
        }
        return Tasks.forResult(new QuerySnapshot(documents, changes));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(this, listener);
    }

    private Query where(String field, Object value, int sign) {
        List<Object[]> where = new ArrayList<>(filters);
        where.add(new Object[]{field, value, sign});
        return new Query(firestore, path, where, order);
    }

    boolean matches(Map<String, Object> data) {
        for (Object[] filter : filters) {
            Integer result = Values.compare(Values.at(data, (String) filter[0]), filter[1]);
            if (result == null || Integer.signum(result) != (Integer) filter[2]) return false;
        }
        return order == null || Values.at(data, order) != Values.NONE;
    }
}
