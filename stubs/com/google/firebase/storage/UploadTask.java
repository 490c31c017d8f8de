// Stand-in for Firebase Storage's UploadTask (not served by any registry; the service can't be had here).
package com.google.firebase.storage;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot, UploadTask> {
    UploadTask() {}

    public static class TaskSnapshot {
    }
}
