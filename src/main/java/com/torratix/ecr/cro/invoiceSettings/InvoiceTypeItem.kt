package com.torratix.ecr.cro.invoiceSettings

/**
 * UI-side representation combining an invoice type code and its human-readable name.
 *
 * If the name is blank, [description] falls back to [code].
 */
data class InvoiceTypeItem(
    val code: String,
    val description: String,
    var visible: Boolean
)
