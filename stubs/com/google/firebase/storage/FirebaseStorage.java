// Small replacement of Cloud Storage: uploaded bytes kept in memory by path; download URLs name the path.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    static final String URL = "http://localhost/storage/";
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    final Map<String, byte[]> files = new HashMap<>();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReferenceFromUrl(String fullUrl) {
        if (!fullUrl.startsWith(URL)) throw new IllegalArgumentException("Not a storage URL: " + fullUrl);
        return new StorageReference(this, fullUrl.substring(URL.length()));
    }
}
