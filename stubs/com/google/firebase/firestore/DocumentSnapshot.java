// Stand-in for Cloud Firestore (DocumentSnapshot): a copy of one document's fields at read time.
package com.google.firebase.firestore;

import java.util.HashMap;

public class DocumentSnapshot {

    private final String path;
    private final HashMap<String, Object> data;

    DocumentSnapshot(String path, HashMap<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    /**
     * A fresh object filled from the document's fields through its setters, or
     * null when the document does not exist.
     */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : DocumentMapper.toObject(data, valueType, path);
    }
}
