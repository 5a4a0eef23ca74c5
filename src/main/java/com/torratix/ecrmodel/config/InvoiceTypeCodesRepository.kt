/*
 * Loads every invoice code record with an empty filter, sorted ascending by code. Records that
 * lack a code or a name are skipped, and the rest are mapped to InvoiceType values.
 */
package com.torratix.ecrmodel.config

import org.bson.Document

object InvoiceTypeCodesRepository {

    fun getAll(): List<InvoiceType> {
        return ConfigInvoiceCodesAdapter()
            .find(filter = Document(), sort = Document("code", 1))
            .mapNotNull { invoiceCode ->
                val code = invoiceCode.code
                val name = invoiceCode.name
                // A record missing either field becomes null, so mapNotNull removes it from the
                // result.
                if (code != null && name != null) {
                    InvoiceType(code, name)
                } else {
                    null
                }
            }
            .toList()
    }
}
