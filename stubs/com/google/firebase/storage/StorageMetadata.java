// Stand-in for Firebase Storage's StorageMetadata: content type, custom keys and the object's path.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class StorageMetadata {
    /**
     * The content type and custom keys are kept, but no getter reads them back here; only getPath
     * is offered, unlike Firebase's StorageMetadata, which has getContentType and
     * getCustomMetadata.
     */
    private final String contentType;
    private final Map<String, String> custom;
    private final String path;

    private StorageMetadata(String contentType, Map<String, String> custom, String path) {
        this.contentType = contentType;
        this.custom = custom;
        this.path = path;
    }

    public String getPath() { return path; }

    StorageMetadata withPath(String path) { return new StorageMetadata(contentType, custom, path); }

    public static class Builder {
        private String contentType;
        private final Map<String, String> custom = new HashMap<>();

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setCustomMetadata(String key, String value) {
            custom.put(key, value);
            return this;
        }

        public StorageMetadata build() { return new StorageMetadata(contentType, new HashMap<>(custom), null); }
    }
}
