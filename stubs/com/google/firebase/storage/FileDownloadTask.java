// Stand-in for Firebase Storage's FileDownloadTask (not served by any registry; the service can't be had here).
package com.google.firebase.storage;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot, FileDownloadTask> {
    FileDownloadTask() {}

    public static class TaskSnapshot {
    }
}
