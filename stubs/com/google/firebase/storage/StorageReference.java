// Stand-in for Firebase Storage (not served by any registry; the service can't be had here): objects are files under java.io.tmpdir/firebase-storage-standin/<bucket>.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class StorageReference {
    // One worker, so the transfers of the process run in the order asked.
    private static final Executor WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "firebase-storage-standin");
        t.setDaemon(true);
        return t;
    });
    private final String bucket, path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String path) {
        return new StorageReference(bucket, this.path.isEmpty() ? path : this.path + "/" + path);
    }

    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask();
        run(task.source, () -> {
            Files.write(target().toPath(), bytes);
            return new UploadTask.TaskSnapshot();
        });
        return task;
    }

    public UploadTask putFile(Uri file) {
        UploadTask task = new UploadTask();
        run(task.source, () -> {
            // Only a file Uri's path is read here, while Firebase also reads content Uris through
            // the ContentResolver.
            Files.copy(new File(file.getPath()).toPath(), target().toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadTask.TaskSnapshot();
        });
        return task;
    }

    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        run(task.source, () -> {
            Files.copy(file().toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask.TaskSnapshot();
        });
        return task;
    }

    public Task<StorageMetadata> getMetadata() {
        TaskCompletionSource<StorageMetadata> source = new TaskCompletionSource<>();
        run(source, () -> {
            // A missing object fails here with FileNotFoundException, not with Firebase's
            // StorageException carrying ERROR_OBJECT_NOT_FOUND.
            if (!file().isFile()) throw new FileNotFoundException("Object does not exist at location: " + this);
            // The type is guessed from the name here, not read from what was stored at upload.
            String type = URLConnection.guessContentTypeFromName(path);
            return new StorageMetadata(type != null ? type : "application/octet-stream");
        });
        return source.getTask();
    }

    @Override
    public String toString() { return "gs://" + bucket + "/" + path; }

    private File file() {
        return new File(new File(System.getProperty("java.io.tmpdir"), "firebase-storage-standin/" + bucket), path);
    }

    private File target() {
        File f = file();
        f.getParentFile().mkdirs();
        return f;
    }

    // Listeners of the task are called on the main thread by the tasks library.
    private static <S> void run(TaskCompletionSource<S> source, Callable<S> work) {
        WORKER.execute(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
    }
}
