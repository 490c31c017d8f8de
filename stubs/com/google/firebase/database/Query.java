// Stand-in for the Firebase Realtime Database client (not served by any registry; the service can't be had here).
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase db;
    final String path;
    private final int limit;
    private final Object equal;

    Query(FirebaseDatabase db, String path, int limit, Object equal) {
        this.db = db;
        this.path = path;
        this.limit = limit;
        this.equal = equal;
    }

    /**
     * A limit of zero or less is taken here as no limit, while Firebase's limitToLast throws
     * IllegalArgumentException for it.
     */
    public Query limitToLast(int limit) { return new Query(db, path, limit, equal); }

    // Children stay in key order; equalTo compares their values.
    public Query orderByValue() { return this; }

    public Query equalTo(boolean value) { return new Query(db, path, limit, value); }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.add(this, listener);
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.add(this, listener);
        return listener;
    }

    // What this query sees of the node at its path.
    @SuppressWarnings("unchecked")
    Object view(Object node) {
        if (limit == 0 && equal == null) return node;
        TreeMap<String, Object> m = new TreeMap<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                if (equal == null || equal.equals(e.getValue())) m.put(e.getKey(), e.getValue());
            }
        }
        while (limit > 0 && m.size() > limit) m.pollFirstEntry();
        return m.isEmpty() ? null : Collections.unmodifiableSortedMap(m);
    }
}
