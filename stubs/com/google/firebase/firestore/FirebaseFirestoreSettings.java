// Stand-in for Cloud Firestore (FirebaseFirestoreSettings): local persistence; the in-memory cache
// has no size limit, so the cache size is taken and not used.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {

    public static final long CACHE_SIZE_UNLIMITED = -1;

    private final boolean persistenceEnabled;

    private FirebaseFirestoreSettings(Builder builder) {
        persistenceEnabled = builder.persistenceEnabled;
    }

    public boolean isPersistenceEnabled() {
        return persistenceEnabled;
    }

    public static final class Builder {

        private boolean persistenceEnabled = true;

        public Builder setPersistenceEnabled(boolean enabled) {
            persistenceEnabled = enabled;
            return this;
        }

        /**
         * Ignores bytes; Firestore itself rejects sizes under 1 MB.
         */
        public Builder setCacheSizeBytes(long bytes) {
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(this);
        }
    }
}
