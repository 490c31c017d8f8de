// Stand-in for the Firebase Realtime Database client (not served by any registry; the service can't be had here).
package com.google.firebase.database;

// Never raised: the in-process tree has no permission rules or connection to lose.
public class DatabaseError {
}
