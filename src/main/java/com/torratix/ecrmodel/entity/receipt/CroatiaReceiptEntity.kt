package com.torratix.ecrmodel.entity.receipt

import java.io.Serializable
import java.util.Date

/**
 * Croatia-specific receipt data: paragon number and bank transfer details. Stored as top-level
 * fields of the receipt document.
 */
class CroatiaReceiptEntity(
    var paragon: String? = null,
    var iban: String? = null,
    var receiptReferenceNumber: String? = null,
    var modelReferenceNumber: String? = null,
    var invoiceTypeCode: String? = null,
    var processMark: String? = null,
    var bankTransferDueDate: Date? = null
) : Serializable
