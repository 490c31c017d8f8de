// Stand-in for Firebase's FirebaseOptions (not served by any registry; the service can't be had here).
package com.google.firebase;

public final class FirebaseOptions {
    private final String databaseUrl, storageBucket;

    private FirebaseOptions(String databaseUrl, String storageBucket) {
        this.databaseUrl = databaseUrl;
        this.storageBucket = storageBucket;
    }

    public String getDatabaseUrl() { return databaseUrl; }

    public String getStorageBucket() { return storageBucket; }

    public static final class Builder {
        private String databaseUrl, storageBucket;

        // The id and key only name the project to the service; nothing here checks them.
        public Builder setApplicationId(String applicationId) { return this; }

        public Builder setApiKey(String apiKey) { return this; }

        public Builder setDatabaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public Builder setStorageBucket(String storageBucket) {
            this.storageBucket = storageBucket;
            return this;
        }

        /**
         * Builds without checks here, while Firebase's build fails when no application id was set.
         */
        public FirebaseOptions build() { return new FirebaseOptions(databaseUrl, storageBucket); }
    }
}
