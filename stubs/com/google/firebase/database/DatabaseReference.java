// Stand-in for the Firebase Realtime Database client (not served by any registry; the service can't be had here).
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, String path) { super(db, path, 0, null); }

    public DatabaseReference child(String path) { return new DatabaseReference(db, FirebaseDatabase.join(this.path, path)); }

    public DatabaseReference push() { return child(FirebaseDatabase.pushKey()); }

    public String getKey() { return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1); }

    /**
     * Returns nothing here; Firebase's setValue and updateChildren return a Task<Void>.
     */
    public void setValue(Object value) { db.write(path, Collections.singletonMap("", value)); }

    public void updateChildren(Map<String, Object> update) { db.write(path, update); }

    public OnDisconnect onDisconnect() { return new OnDisconnect(); }

    // Also removes the listener from every query made at this path.
    public void removeEventListener(ChildEventListener listener) { db.remove(path, listener); }

    public void removeEventListener(ValueEventListener listener) { db.remove(path, listener); }
}
