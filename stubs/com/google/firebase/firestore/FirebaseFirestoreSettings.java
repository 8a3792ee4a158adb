// Stand-in for Cloud Firestore (FirebaseFirestoreSettings): local persistence and cache size.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {

    public static final long CACHE_SIZE_UNLIMITED = -1;
    private static final long MINIMUM_CACHE_BYTES = 1024 * 1024;
    private static final long DEFAULT_CACHE_SIZE_BYTES = 100 * 1024 * 1024;

    private final boolean persistenceEnabled;
    private final long cacheSizeBytes;

    private FirebaseFirestoreSettings(Builder builder) {
        persistenceEnabled = builder.persistenceEnabled;
        cacheSizeBytes = builder.cacheSizeBytes;
    }

    public boolean isPersistenceEnabled() {
        return persistenceEnabled;
    }

    public long getCacheSizeBytes() {
        return cacheSizeBytes;
    }

    public static final class Builder {

        private boolean persistenceEnabled = true;
        private long cacheSizeBytes = DEFAULT_CACHE_SIZE_BYTES;

        public Builder setPersistenceEnabled(boolean enabled) {
            persistenceEnabled = enabled;
            return this;
        }

        public Builder setCacheSizeBytes(long bytes) {
            if (bytes != CACHE_SIZE_UNLIMITED && bytes < MINIMUM_CACHE_BYTES) {
                throw new IllegalArgumentException("Cache size must be set to at least " + MINIMUM_CACHE_BYTES + " bytes");
            }
            cacheSizeBytes = bytes;
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(this);
        }
    }
}
