// Stand-in for Firebase Storage's StorageTask (not served by any registry; the service can't be had here): the shared part of the upload and download tasks.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Unlike Firebase's StorageTask, this is no Task, so only these two listeners can be added.
 */
public abstract class StorageTask<S, T extends StorageTask<S, T>> {
    final TaskCompletionSource<S> source = new TaskCompletionSource<>();

    StorageTask() {}

    @SuppressWarnings("unchecked")
    public T addOnSuccessListener(OnSuccessListener<? super S> listener) {
        source.getTask().addOnSuccessListener(listener);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return (T) this;
    }
}
