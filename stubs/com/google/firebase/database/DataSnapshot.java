// Stand-in for the Firebase Realtime Database client (not served by any registry; the service can't be had here).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// The value is a leaf (String, Boolean, Long, Double) or an unmodifiable sorted map, never changed.
public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() { return key; }

    public Object getValue() { return value; }

    public boolean hasChild(String path) { return child(path).value != null; }

    public DataSnapshot child(String path) {
        String k = key;
        Object v = value;
        for (String s : path.split("/")) {
            if (s.isEmpty()) continue;
            k = s;
            v = v instanceof Map ? ((Map<?, ?>) v).get(s) : null;
        }
        return new DataSnapshot(k, v);
    }

    public long getChildrenCount() { return value instanceof Map ? ((Map<?, ?>) value).size() : 0; }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(e.getKey(), e.getValue()));
            }
        }
        return children;
    }
}
