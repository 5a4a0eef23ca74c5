/*
 * Holds the fields of a payment response and flattens them into string-keyed maps. The outer toMap
 * puts the nested AdditionalData's own map under additionalData, so the result has two levels.
 * Every field appears as a key, including null ones, and nothing is left out.
 */
package com.torratix.ecrmodel.cashRegister

data class PaymentResponseData(
    val partnerID: String,
    val senderAppID: String,
    val version: String,
    val ecrID: Int,
    val sequenceNumber: Int,
    val transactionType: Int,
    val transactionAmount: Int,
    val amountCurrency: Int,
    val timestamp: String,
    val actionResult: Int,
    val additionalData: AdditionalData?
) {
    /**
     * Every field is nullable, so a response may carry any subset of these details.
     */
    data class AdditionalData(
        val responseCode: Int?,
        val traceNumber: Int?,
        val authorizationCode: String?,
        val rrn: String?,
        val merchantID: String?,
        val terminalID: String?,
        val settlementDate: String?,
        val cardNumber: String?,
        val cardType: String?,
        val cardApplicationName: String?,
        val aid: String?,
        val pinAuthentication: Int?,
        val transactionCryptogram: String?,
        val tsi: String?,
        val installmentSaleDetails: String?,
        val guid: String?
    ) {
        /**
         * Keys match the property names. mapOf keeps this listed order when iterated, and null
         * values stay under their keys.
         */
        fun toMap(): Map<String, Any?> {
            return mapOf(
                "responseCode" to responseCode,
                "traceNumber" to traceNumber,
                "authorizationCode" to authorizationCode,
                "rrn" to rrn,
                "merchantID" to merchantID,
                "terminalID" to terminalID,
                "settlementDate" to settlementDate,
                "cardNumber" to cardNumber,
                "cardType" to cardType,
                "cardApplicationName" to cardApplicationName,
                "aid" to aid,
                "pinAuthentication" to pinAuthentication,
                "transactionCryptogram" to transactionCryptogram,
                "tsi" to tsi,
                "installmentSaleDetails" to installmentSaleDetails,
                "guid" to guid
            )
        }
    }
    /**
     * Yields eleven keys. When additionalData is null, the additionalData key maps to null rather
     * than to an empty map.
     */
    fun toMap(): Map<String, Any?> {
        return mapOf(
            "partnerID" to partnerID,
            "senderAppID" to senderAppID,
            "version" to version,
            "ecrID" to ecrID,
            "sequenceNumber" to sequenceNumber,
            "transactionType" to transactionType,
            "transactionAmount" to transactionAmount,
            "amountCurrency" to amountCurrency,
            "timestamp" to timestamp,
            "actionResult" to actionResult,
            "additionalData" to additionalData?.toMap()  // Convert nested object to map
        )
    }
}
