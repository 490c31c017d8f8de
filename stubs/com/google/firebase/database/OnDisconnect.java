// Stand-in for the Firebase Realtime Database client (not served by any registry; the service can't be had here).
package com.google.firebase.database;

public class OnDisconnect {
    OnDisconnect() {}

    // The in-process tree never loses its client, so a disconnect action never comes due.
    public void removeValue() {}
}
