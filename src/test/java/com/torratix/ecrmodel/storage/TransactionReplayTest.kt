/*
 * Parses sync transactions from JSON with MongoDBTransaction.fromJson and applies them to the
 * catalog collection through storageService.replayTransaction. frame wraps operations in a
 * transaction envelope, and op builds one operation with a collection, a pkey and an action. The
 * tests expect the action keys _set, _inc, _pushEach and _unset to act like MongoDB's update
 * operators on the document whose _id is the pkey. Every envelope and operation shares one
 * transaction id.
 */
package com.torratix.ecrmodel.storage

import android.app.Application
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.newTestModel
import org.bson.Document
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TransactionReplayTest {
    private lateinit var model: Model

    @Before
    fun setUp() {
        model = newTestModel()
    }

    /**
     * ${'$'} puts a literal $ into the raw string, producing the extended-JSON $oid and
     * $numberLong wrappers.
     */
    private fun frame(vararg operations: String) =
        """{"transaction_id": {"${'$'}oid": "5f1d7a2b9c3e4d5f6a7b8c9d"}, "operations": [${operations.joinToString(",")}]}"""

    private fun op(pkey: String, action: String) =
        """{"transaction_id": {"${'$'}oid": "5f1d7a2b9c3e4d5f6a7b8c9d"}, "ts": {"${'$'}numberLong": "1700000000000"},
            "collection": "catalog", "pkey": "$pkey", "action": $action}"""

    @Test
    fun inboundTransactionIsAppliedOperationByOperation() {
        val first = MongoDBTransaction.fromJson(frame(
            op("p1", """{"_set": {"name": "Kava", "tags": ["hot"]}, "_inc": {"stock": 5}}"""),
            op("p2", """{"_set": {"name": "Čaj"}}""")
        ))!!
        // replayTransaction reports success as true; the second transaction changes p1 again.
        assertTrue(model.storageService.replayTransaction(first))

        val second = MongoDBTransaction.fromJson(frame(
            op("p1", """{"_pushEach": {"tags": ["sweet"]}, "_inc": {"stock": -2}, "_unset": {"name": ""}}""")
        ))!!
        assertTrue(model.storageService.replayTransaction(second))

        val catalog = MongoDBManager.DB.getCollection("catalog")
        val p1 = catalog.find(Document("_id", "p1")).first()!!
        assertEquals(listOf("hot", "sweet"), p1["tags"])
        // stock is 5 from the first transaction plus -2 from the second, giving 3. tags gains
        // sweet after hot, and name is removed.
        assertEquals(3, p1["stock"])
        assertNull(p1["name"])
        assertEquals("Čaj", catalog.find(Document("_id", "p2")).first()!!["name"])
    }

    @Test
    fun anOperationThatOnlyUnsetsAFieldIsApplied() {
        // Two separate transactions: the first sets both fields, and the second carries only
        // _unset, which the test expects to remove note while name remains.
        assertTrue(model.storageService.replayTransaction(MongoDBTransaction.fromJson(frame(
            op("p3", """{"_set": {"name": "Sok", "note": "hladno"}}""")))!!))
        assertTrue(model.storageService.replayTransaction(MongoDBTransaction.fromJson(frame(
            op("p3", """{"_unset": {"note": ""}}""")))!!))

        val p3 = MongoDBManager.DB.getCollection("catalog").find(Document("_id", "p3")).first()!!
        assertEquals("Sok", p3["name"])
        assertNull(p3["note"])
    }

    @Test
    fun oneMalformedOperationRejectsTheWholeTransaction() {
        // This operation has no pkey.
        val broken = """{"transaction_id": {"${'$'}oid": "5f1d7a2b9c3e4d5f6a7b8c9d"}, "ts": {"${'$'}numberLong": "1"},
            "collection": "catalog", "action": {"_set": {"name": "x"}}}"""
        // One bad operation makes fromJson return null for the whole frame, even though the first
        // operation is well formed.
        assertNull(MongoDBTransaction.fromJson(frame(op("p1", """{"_set": {"name": "Kava"}}"""), broken)))
        // An envelope with no transaction_id and no operations also gives null.
        assertNull(MongoDBTransaction.fromJson("""{"operations": []}"""))
    }
}
