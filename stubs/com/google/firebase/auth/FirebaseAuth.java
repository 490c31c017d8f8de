// Stand-in for Firebase Auth (not served by any registry; the service can't be had here): anonymous sign-in always succeeds.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

public class FirebaseAuth {
    private FirebaseAuth() {}

    /**
     * A new object per call; Firebase keeps one per app.
     */
    public static FirebaseAuth getInstance(FirebaseApp app) { return new FirebaseAuth(); }

    // A completed Task: its listeners are still posted to the main thread, never run inside the call.
    public Task<AuthResult> signInAnonymously() { return Tasks.forResult(new AuthResult()); }
}
