/*
 * Produces the next ordinal number for a warehouse document of a given type, based on the last
 * document of that type. A number is a localized type prefix, then the two-digit current year,
 * then a five-digit zero-padded counter. The counter continues from the last document in the same
 * year and restarts at 1 in a new year. When there is no previous number, the result is the
 * prefix, the year and 00001.
 */
package com.torratix.ecr.screenWarehouse.warehouseDocument

import android.content.Context

import com.torratix.ecr.R
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType

import java.util.Calendar
import java.util.regex.Pattern

class WarehouseDocumentNumberBuilder(private val context: Context) {

    fun buildWarehouseOrdinalNumber(
        lastIncomingReceipt: WarehouseDocumentEntity?,
        warehouseDocumentType: WarehouseDocumentType
    ): String? {
        val warehouseDocumentOrdinalNumber = lastIncomingReceipt?.warehouseDocumentOrdinalNumber
        // The last two digits of the four-digit year, e.g. 2025 gives "25".
        val currentYear = Calendar.getInstance().get(Calendar.YEAR).toString().substring(2, 4)
        val documentTypePrefix = when (warehouseDocumentType) {
            WarehouseDocumentType.INCOMING_RECEIPT -> context.getString(R.string.incoming_receipt_ordinal_number_abbrev)
            WarehouseDocumentType.WRITE_OFF_GOODS -> context.getString(R.string.write_off_number_ordinal_number_abbrev)
            WarehouseDocumentType.RETURN_INCOMING_RECEIPT -> context.getString(R.string.return_incoming_receipt_ordinal_number_abbrev)
            WarehouseDocumentType.INVENTORY -> context.getString(R.string.inventory_ordinal_number_abbrev)
            WarehouseDocumentType.TRANSFORMATION -> context.getString(R.string.transformation_ordinal_number_abbrev)
        }

        // Numbering restarts at 1 when the year of the last document is before the current year
        return if (!warehouseDocumentOrdinalNumber.isNullOrEmpty()) {
            val ordinalNumber: String
            // Previous numbers longer than nine characters reach the else branch and yield an
            // empty string.
            when {
                // This branch assumes a two-character prefix, so the year sits at positions 2–3
                // and the counter at 4–8. For example, "XX2400041" is followed in 2024 by
                // "XX2400042" and in 2025 by "XX2500001".
                warehouseDocumentOrdinalNumber.length == WD_NUMBER_LENGTH -> {
                    val lastNumberCount = warehouseDocumentOrdinalNumber.substring(4, 9)
                    val warehouseDocumentYear = warehouseDocumentOrdinalNumber.substring(2, 4)
                    val lastNumber = lastNumberCount.toInt()
                    val newNumberCount =
                        if (currentYear.compareTo(warehouseDocumentYear) > 0) 1 else lastNumber + 1
                    ordinalNumber =
                        "$documentTypePrefix$currentYear${NUMBER_PATTERN.format(newNumberCount)}"
                    val pattern = Pattern.compile("^$documentTypePrefix[0-9]{2}\\d{5}$")
                    // The check fails when the counter has grown past 99999 into six digits, and
                    // the method then returns null.
                    if (!pattern.matcher(ordinalNumber).matches()) return null
                }
                // A shorter previous number is read as a bare counter, so the year has to come
                // from the last document's creation date instead.
                warehouseDocumentOrdinalNumber.length < WD_NUMBER_LENGTH -> {
                    val createdAt = lastIncomingReceipt!!.createdAt
                    val calendar = Calendar.getInstance()
                    calendar.time = createdAt
                    val warehouseDocumentYear = calendar.get(Calendar.YEAR).toString().substring(2, 4)
                    val documentNumber = warehouseDocumentOrdinalNumber.toInt()
                    val newNumberCount =
                        if (currentYear.compareTo(warehouseDocumentYear) > 0) 1 else documentNumber + 1
                    ordinalNumber =
                        "$documentTypePrefix$currentYear${NUMBER_PATTERN.format(newNumberCount)}"
                    val pattern = Pattern.compile("^$documentTypePrefix[0-9]{2}\\d{5}$")
                    if (!pattern.matcher(ordinalNumber).matches()) return null
                }
                else -> ordinalNumber = ""
            }
            ordinalNumber
        } else {
            "$documentTypePrefix$currentYear${NUMBER_PATTERN.format(1)}"
        }
    }

    companion object {
        const val NUMBER_PATTERN = "%05d"
        const val WD_NUMBER_LENGTH = 9
    }
}
