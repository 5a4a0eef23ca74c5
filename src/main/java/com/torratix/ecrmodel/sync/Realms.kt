/*
 * Fixed set of sync realms, each with a numeric id used for messenger routing, a string id used in
 * queue naming, and the storage collections it covers.
 */
package com.torratix.ecrmodel.sync

enum class Realms(val realm: Realm) {
    LEDGER(
        Realm(
            1,
            "ledger",
            listOf(
                "journals",
                "receipts",
                "eventLogs",
                "UserTimeTracking"
            )
        )
    ),
    CONFIG(Realm(2, "config", listOf("configitems"))),
    CATALOG(Realm(3, "catalog", listOf("catalogItem"))),
    AUDITLOG(Realm(4, "auditlog", listOf("auditlog"))),
    WAREHOUSE(Realm(5, "warehouse", listOf("warehouseDocuments","warehouseDocumentItems","warehouse", "stock", "action"))),
    PARTNER(Realm(6, "partners", listOf("partners"))),
    MESSAGES(Realm(7, "messages", listOf("messages"))),
    ;

    data class Realm(val id: Int, val strId: String, val collections: List<String>)

    companion object {
        /**
         * A linear scan over all entries; an id with no match, such as 8, returns null.
         */
        fun getRealmById(id: Int): Realm? {
            for (entry in Realms.values()) {
                if (entry.realm.id == id) {
                    return entry.realm
                }
            }

            return null
        }
    }
}
