// Small replacement of Cloud Storage's StorageReference: uploads, download URLs and deletes of one path.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole stream on the caller's thread before returning, and a missing object fails with
 * FileNotFoundException, where Cloud Storage reports a StorageException.
 */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public UploadTask putStream(InputStream stream) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream in = stream) {
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
        synchronized (storage.files) {
            storage.files.put(path, bytes.toByteArray());
        }
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(new StorageMetadata(this))));
    }

    public Task<Uri> getDownloadUrl() {
        synchronized (storage.files) {
            if (!storage.files.containsKey(path)) return Tasks.forException(new FileNotFoundException(path));
        }
        return Tasks.forResult(Uri.parse(FirebaseStorage.URL + path));
    }

    public Task<Void> delete() {
        synchronized (storage.files) {
            if (storage.files.remove(path) == null) return Tasks.forException(new FileNotFoundException(path));
        }
        return Tasks.forResult(null);
    }
}
