// Stand-in for Firebase Storage's StorageMetadata (not served by any registry; the service can't be had here).
package com.google.firebase.storage;

public class StorageMetadata {
    private final String contentType;

    StorageMetadata(String contentType) { this.contentType = contentType; }

    public String getContentType() { return contentType; }
}
