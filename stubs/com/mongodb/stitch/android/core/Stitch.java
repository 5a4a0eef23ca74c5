// Stand-in for the MongoDB Stitch Android SDK entry point (com.mongodb.stitch.android.core.Stitch), which is not
// served here: it hands out the one default app client of this process, whose service clients are backed by the
// in-memory MongoDB server started by LocalMongoDbService.
package com.mongodb.stitch.android.core;

public final class Stitch {
    private static StitchAppClient defaultAppClient;

    private Stitch() {
    }

    public static synchronized StitchAppClient initializeDefaultAppClient(String clientAppId) {
        if (defaultAppClient == null) {
            defaultAppClient = new StitchAppClient(clientAppId);
        } else if (!defaultAppClient.getClientAppId().equals(clientAppId)) {
            throw new IllegalStateException("default app client already initialized for " + defaultAppClient.getClientAppId());
        }
        return defaultAppClient;
    }
}
