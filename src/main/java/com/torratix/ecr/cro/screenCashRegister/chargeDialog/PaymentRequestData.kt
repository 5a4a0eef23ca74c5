/*
 * Holds the fields of one payment request as an immutable value; only idToken may be null, and
 * additionalData nests an AdditionalData value.
 */
package com.torratix.ecr.cro.screenCashRegister.chargeDialog

data class PaymentRequestData(
    val partnerID: String,
    val merchantTaxID: String,
    val senderAppID: String,
    val version: String,
    val ecrID: Int,
    val sequenceNumber: Int,
    val transactionType: Int,
    val transactionAmount: Int,
    val amountCurrency: Int,
    val timestamp: String,
    val idToken: String?,
    val additionalData: AdditionalData
)
