// Stand-in for Cloud Firestore (Query): reads all documents of a collection from this app's local
// cache (the only source the game reads a collection from).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class Query {

    final FirebaseFirestore firestore;
    final String collectionPath;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
    }

    /**
     * Source ignored; task already complete, unlike Firestore's.
     */
    public Task<QuerySnapshot> get(Source source) {
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (String path : firestore.cachePaths(collectionPath)) {
            documents.add(new DocumentSnapshot(path, firestore.readCache(path)));
        }
        return Tasks.forResult(new QuerySnapshot(documents));
    }
}
