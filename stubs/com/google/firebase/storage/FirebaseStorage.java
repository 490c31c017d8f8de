// Stand-in for Firebase Storage (not served by any registry; the service can't be had here): one folder per bucket, shared in the process.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

public class FirebaseStorage {
    private FirebaseStorage() {}

    public static FirebaseStorage getInstance() { return getInstance(FirebaseApp.getInstance()); }

    // The URL names the bucket, so the app's own bucket is not needed.
    public static FirebaseStorage getInstance(FirebaseApp app) { return new FirebaseStorage(); }

    public StorageReference getReferenceFromUrl(String url) {
        if (!url.startsWith("gs://")) throw new IllegalArgumentException("Not a gs:// URL: " + url);
        String[] parts = url.substring(5).split("/", 2);
        return new StorageReference(parts[0], parts.length > 1 ? parts[1] : "");
    }
}
