/*
 * Pairs a transaction ID with a hash and serializes both into JSON.
 */
package com.torratix.ecr.cro.screenCashRegister.chargeDialog

import org.json.JSONObject

data class BodyCheckHash(
    val transactionID: String,
    val hash: String
) {
    /**
     * Builds a fresh JSONObject on each call, keyed by the property names.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("transactionID", transactionID)
        put("hash", hash)
    }
}
