/*
 * Builds a Model for Robolectric tests and polls a condition while running the main looper.
 * newTestModel clears the key store and both Mongo databases before it constructs the Model, so
 * every test starts with no keys and empty storage. It then initializes EntityId from the model's
 * instance id, so that EntityId() works in the tests that follow. idleMainUntil checks its
 * condition before each idle, so a condition that already holds returns at once.
 */
package com.torratix.ecrmodel

import android.os.Looper
import com.torratix.ecrmodel.storage.MongoDBManager
import devicestubs.keystore.AndroidKeyStoreStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A Model as the program builds it, with every server address on this machine; storage starts empty. */
fun newTestModel(ecrPkiUrl: String = "http://127.0.0.1:9/pki"): Model {
    AndroidKeyStoreStandIn.install()
    AndroidKeyStoreStandIn.forgetAllKeys()
    MongoDBManager.DB.drop()
    MongoDBManager.TRXDB.drop()
    val model = Model(
        context = RuntimeEnvironment.getApplication(),
        syncServiceApiUrl = "http://127.0.0.1:9/sync",
        syncServiceApiUrlHttps = "http://127.0.0.1:9",
        syncServiceWebSocketUrl = "ws://127.0.0.1:9/ws",
        ecrPkiUrl = ecrPkiUrl,
        syncStatusEnabled = false,
        versionName = "test",
        versionCode = 1,
        useMessageSyncService = false
    )
    // the first step of Model.initialize(), which goes on to PKI enrolment
    EntityId.initialize(model.getInstanceId())
    return model
}

/** Runs the main looper until [done] holds (work posted from the model's threads lands there). */
fun idleMainUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        // Throws IllegalStateException with "timed out" once the deadline passes and the condition
        // still fails; a 10 ms sleep separates the polls.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
