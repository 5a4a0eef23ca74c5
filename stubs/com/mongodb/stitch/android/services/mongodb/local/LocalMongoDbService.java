// Stand-in for the MongoDB Stitch local MongoDB service
// (com.mongodb.stitch.android.services.mongodb.local.LocalMongoDbService), which wraps a native embedded database and
// is not served here. Its client factory hands out a driver client (mongodb-driver-sync) connected to one in-memory
// MongoDB server (mongo-java-server with the memory backend) per process, started lazily on loopback at an ephemeral
// port.
package com.mongodb.stitch.android.services.mongodb.local;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.stitch.android.core.services.internal.ServiceClientFactory;

import de.bwaldvogel.mongo.MongoServer;

import java.net.InetSocketAddress;

public final class LocalMongoDbService {
    private static MongoServer server;
    private static MongoClient client;

    public static final ServiceClientFactory<MongoClient> clientFactory = LocalMongoDbService::getClient;

    private LocalMongoDbService() {
    }

    private static synchronized MongoClient getClient() {
        if (client == null) {
            if (server == null) {
                // Data lasts only as long as the process, unlike the embedded local database,
                // which keeps it in files on the device.
                server = new MongoServer(new ToDecimalMemoryBackend());
                server.bind(new InetSocketAddress("127.0.0.1", 0));
            }
            client = MongoClients.create("mongodb://127.0.0.1:" + server.getLocalAddress().getPort());
        }
        return client;
    }
}
