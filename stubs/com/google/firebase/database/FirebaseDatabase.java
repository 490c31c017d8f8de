// Stand-in for the Firebase Realtime Database client (not served by any registry; the service can't be had here): one in-memory tree per database URL, shared in the process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> BY_URL = new HashMap<>();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime, pushCount;

    // Nodes are never changed once made (a write copies the maps on its path), so a snapshot can
    // keep them. Guarded by this, like the listener registrations.
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final Query query;
        final Object listener;
        Object last = this; // what the listener was last told; itself until the first call
        volatile boolean active = true;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() { return getInstance(FirebaseApp.getInstance()); }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        synchronized (BY_URL) {
            String url = app.getOptions().getDatabaseUrl();
            FirebaseDatabase db = BY_URL.get(url);
            if (db == null) BY_URL.put(url, db = new FirebaseDatabase());
            return db;
        }
    }

    public DatabaseReference getReference() { return new DatabaseReference(this, ""); }

    static String join(String path, String more) {
        StringBuilder b = new StringBuilder(path);
        for (String s : more.split("/")) {
            if (!s.isEmpty()) b.append(b.length() > 0 ? "/" : "").append(s);
        }
        return b.toString();
    }

    // 8 characters of time then 12 of a counter, in an alphabet that sorts as ASCII.
    static synchronized String pushKey() {
        // The last 12 characters come from a counter here, where Firebase uses random characters.
        lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
        return chars(lastPushTime, 8) + chars(++pushCount, 12);
    }

    private static String chars(long n, int length) {
        char[] c = new char[length];
        for (int i = length - 1; i >= 0; i--, n >>>= 6) c[i] = PUSH_CHARS.charAt((int) (n & 63));
        return new String(c);
    }

    synchronized void write(String path, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String[] segments = join(path, e.getKey()).split("/");
            root = set(root, segments, segments[0].isEmpty() ? 1 : 0, convert(e.getValue()));
        }
        for (Registration r : registrations) notify(r);
    }

    synchronized void add(Query query, Object listener) {
        Registration r = new Registration(query, listener);
        registrations.add(r);
        notify(r);
    }

    synchronized void remove(String path, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.listener == listener && r.query.path.equals(path)) {
                r.active = false;
                it.remove();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object set(Object node, String[] segments, int i, Object value) {
        if (i == segments.length) return value;
        // Keys sort as plain strings here, so "10" comes before "9"; Firebase orders keys that
        // parse as integers first, by number.
        TreeMap<String, Object> m = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        Object child = set(m.get(segments[i]), segments, i + 1, value);
        if (child == null) m.remove(segments[i]); else m.put(segments[i], child);
        return m.isEmpty() ? null : Collections.unmodifiableSortedMap(m);
    }

    // Leaves stay String/Boolean, numbers become Long when integral, maps and beans (public fields) become nodes.
    private static Object convert(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            long l = ((Number) value).longValue();
            double d = ((Number) value).doubleValue();
            return l == d ? (Object) l : (Object) d;
        }
        TreeMap<String, Object> m = new TreeMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) putConverted(m, String.valueOf(e.getKey()), e.getValue());
            } else {
                // Only public fields are read here; Firebase's mapper also reads public getters.
                for (Field f : value.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) putConverted(m, f.getName(), f.get(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return m.isEmpty() ? null : Collections.unmodifiableSortedMap(m);
    }

    private static void putConverted(Map<String, Object> m, String key, Object value) {
        Object c = convert(value);
        if (c != null) m.put(key, c);
    }

    // Tells the listener what changed in its query's view since it was last told. Caller holds the lock.
    private void notify(Registration r) {
        DataSnapshot at = new DataSnapshot(null, root).child(r.query.path);
        Object view = r.query.view(at.getValue()), last = r.last;
        r.last = view;
        if (r.listener instanceof ValueEventListener) {
            ValueEventListener l = (ValueEventListener) r.listener;
            if (!Objects.equals(view, last)) post(r, () -> l.onDataChange(new DataSnapshot(at.getKey(), view)));
            return;
        }
        ChildEventListener l = (ChildEventListener) r.listener;
        Map<String, Object> before = children(last), after = children(view);
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) post(r, () -> l.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue())));
        }
        String previous = null;
        for (Map.Entry<String, Object> e : after.entrySet()) {
            Object was = before.get(e.getKey());
            String p = previous;
            if (was == null) post(r, () -> l.onChildAdded(new DataSnapshot(e.getKey(), e.getValue()), p));
            else if (!was.equals(e.getValue())) post(r, () -> l.onChildChanged(new DataSnapshot(e.getKey(), e.getValue()), p));
            previous = e.getKey();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    // Posted in write order; a listener removed meanwhile is not called.
    private static void post(Registration r, Runnable call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (r.active) call.run();
        });
    }
}
