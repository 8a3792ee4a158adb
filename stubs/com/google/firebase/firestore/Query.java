// Stand-in for Cloud Firestore (Query): reads all documents of a collection from the server store
// or from this app's local cache.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Query {

    final FirebaseFirestore firestore;
    final String collectionPath;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
    }

    public Task<QuerySnapshot> get(Source source) {
        List<DocumentSnapshot> documents = new ArrayList<>();
        if (source == Source.CACHE) {
            for (String path : firestore.cachePaths(collectionPath)) {
                documents.add(new DocumentSnapshot(path, firestore.readCache(path)));
            }
        } else {
            for (String path : FirebaseFirestore.serverPaths(collectionPath)) {
                HashMap<String, Object> data = FirebaseFirestore.readServer(path);
                firestore.updateCache(path, data);
                documents.add(new DocumentSnapshot(path, data));
            }
        }
        return Tasks.forResult(new QuerySnapshot(documents));
    }
}
