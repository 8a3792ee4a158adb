// Stand-in for Cloud Firestore (Source): where a read is answered from.
package com.google.firebase.firestore;

public enum Source {
    /**
     * Firestore also has DEFAULT and SERVER.
     */
    CACHE
}
