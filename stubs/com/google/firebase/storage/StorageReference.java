// Stand-in for Firebase Storage's StorageReference: a path to a file kept by FirebaseStorage;
// uploads (putFile, putBytes), delete, and getBytes (which the Glide loader reads through).
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageReference {
    private final String path; // no leading or trailing slash; "" is the root

    StorageReference(String path) { this.path = path.replaceAll("/+", "/").replaceAll("^/|/$", ""); }

    public StorageReference child(String pathString) { return new StorageReference(path + "/" + pathString); }

    /**
     * The bytes are read and written to the file before this returns, and only the outcome waits
     * for the task, whereas Firebase uploads in the background.
     */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        byte[] bytes = null;
        Exception error = null;
        try (InputStream in = "file".equals(uri.getScheme()) || uri.getScheme() == null
                ? new FileInputStream(uri.getPath())
                : ActivityThread.currentApplication().getContentResolver().openInputStream(uri)) {
            if (in == null) throw new FileNotFoundException(uri.toString());
            bytes = read(in);
        } catch (IOException | RuntimeException e) {
            error = e;
        }
        return upload(bytes, metadata, error);
    }

    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) { return upload(bytes, metadata, null); }

    private UploadTask upload(byte[] bytes, StorageMetadata metadata, Exception error) {
        if (error == null) {
            try {
                File f = file();
                f.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(bytes);
                }
            } catch (IOException e) {
                error = e;
            }
        }
        if (metadata == null) metadata = new StorageMetadata.Builder().build();
        return new UploadTask(error == null ? bytes.length : 0, metadata.withPath(path), error);
    }

    /**
     * A missing object fails with a FileNotFoundException here, as it does in getBytes, whereas
     * Firebase fails with a StorageException whose code is object-not-found.
     */
    public Task<Void> delete() {
        return file().delete() ? Tasks.forResult(null)
                : Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        File f = file();
        if (f.length() > maxDownloadSizeBytes) return Tasks.forException(new IOException("Object is larger than " + maxDownloadSizeBytes + " bytes"));
        try (InputStream in = new FileInputStream(f)) {
            return Tasks.forResult(read(in));
        } catch (IOException e) {
            return Tasks.forException(new FileNotFoundException("Object does not exist at location: " + path));
        }
    }

    private File file() { return new File(FirebaseStorage.root(), path); }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // Glide keys its caches on the model: equal paths are the same image.
    @Override public boolean equals(Object o) { return o instanceof StorageReference && ((StorageReference) o).path.equals(path); }

    @Override public int hashCode() { return path.hashCode(); }

    @Override public String toString() { return "gs://storage/" + path; }
}
