// Stand-in for firebase-ui's FirebaseImageLoader: a Glide ModelLoader that reads a
// StorageReference's bytes from the storage replacement (StorageReference.getBytes).
package com.firebase.ui.storage.images;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class FirebaseImageLoader implements ModelLoader<StorageReference, InputStream> {

    public static class Factory implements ModelLoaderFactory<StorageReference, InputStream> {
        @Override
        public ModelLoader<StorageReference, InputStream> build(MultiModelLoaderFactory factory) {
            return new FirebaseImageLoader();
        }

        @Override
        public void teardown() {}
    }

    @Override
    public LoadData<InputStream> buildLoadData(StorageReference ref, int width, int height, Options options) {
        return new LoadData<>(new ObjectKey(ref), new DataFetcher<InputStream>() {
            @Override
            public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
                // All bytes are read into memory in one call here, while the library's fetcher
                // streams the file.
                Task<byte[]> bytes = ref.getBytes(Long.MAX_VALUE); // completes at once
                if (bytes.isSuccessful()) callback.onDataReady(new ByteArrayInputStream(bytes.getResult()));
                else callback.onLoadFailed(bytes.getException());
            }

            @Override public void cleanup() {}

            // Cancel does nothing here, while the library's fetcher cancels its running download.
            @Override public void cancel() {}

            @Override public Class<InputStream> getDataClass() { return InputStream.class; }

            // The library's fetcher reports REMOTE, not LOCAL.
            @Override public DataSource getDataSource() { return DataSource.LOCAL; }
        });
    }

    @Override
    public boolean handles(StorageReference ref) { return true; }
}
