// Stand-in for the MongoDB Stitch Android SDK service client factory type, which is not served here: a factory that
// hands out the client of one service.
package com.mongodb.stitch.android.core.services.internal;

public interface ServiceClientFactory<T> {
    T getClient();
}
