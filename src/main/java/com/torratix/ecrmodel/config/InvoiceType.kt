package com.torratix.ecrmodel.config

/**
 * An invoice type as stored in the invoice type codes collection: its code and display name.
 */
data class InvoiceType(
    val code: String,
    val name: String
)
