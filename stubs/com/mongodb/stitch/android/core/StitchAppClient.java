// Stand-in for the MongoDB Stitch Android SDK app client (com.mongodb.stitch.android.core.StitchAppClient), which is
// not served here: it only builds service clients from their factories.
package com.mongodb.stitch.android.core;

import com.mongodb.stitch.android.core.services.internal.ServiceClientFactory;

public final class StitchAppClient {
    private final String clientAppId;

    StitchAppClient(String clientAppId) {
        this.clientAppId = clientAppId;
    }

    public String getClientAppId() {
        return clientAppId;
    }

    public <T> T getServiceClient(ServiceClientFactory<T> factory) {
        return factory.getClient();
    }
}
