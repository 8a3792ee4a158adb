// Stand-in for Cloud Firestore (DocumentReference): reads and writes one document of the
// in-memory server store, keeping this app's cache up to date.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        HashMap<String, Object> data = FirebaseFirestore.readServer(path);
        firestore.updateCache(path, data);
        return Tasks.forResult(new DocumentSnapshot(path, data));
    }

    /**
     * The options are ignored and the write always merges into the stored fields, as
     * SetOptions.merge() would; Firestore without merge replaces the whole document.
     */
    public Task<Void> set(Object data, SetOptions options) {
        HashMap<String, Object> fields;
        try {
            fields = DocumentMapper.toData(data);
        } catch (IllegalArgumentException e) {
            return Tasks.forException(e);
        }
        HashMap<String, Object> stored = FirebaseFirestore.writeServer(path, fields);
        firestore.updateCache(path, stored);
        return Tasks.forResult(null);
    }

    @Override
    public String toString() {
        return "DocumentReference{path=" + path + "}";
    }
}
