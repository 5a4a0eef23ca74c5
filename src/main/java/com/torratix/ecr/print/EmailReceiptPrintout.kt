/*
 * Holds the parts of a receipt sent by email; every field is optional and mutable.
 */
package com.torratix.ecr.print

data class EmailReceiptPrintout(
    var logoBase64: String? = null,
    var mainReceipt: String? = null,
    var footer: String? = null,
    var qrCodeLink: String? = null
)
