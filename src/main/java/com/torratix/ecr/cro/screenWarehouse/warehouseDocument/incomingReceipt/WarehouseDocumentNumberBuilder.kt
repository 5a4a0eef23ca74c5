/*
 * Produces the next incoming receipt ordinal number, made of two year digits followed by a
 * zero-padded five-digit counter. buildWarehouseOrdinalNumber derives a first candidate from the
 * last receipt and rejects it with null unless it is exactly seven digits. It then steps the
 * counter upward past numbers already held by stored receipts, giving up with an empty string
 * after 1000 steps.
 */
package com.torratix.ecr.cro.screenWarehouse.warehouseDocument.incomingReceipt

import android.content.Context
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentAdapter
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentEntity
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentType
import java.util.Calendar
import java.util.Date
import java.util.regex.Pattern

class WarehouseDocumentNumberBuilder(private val context: Context) {

    companion object {
        /**
         * Length of a full ordinal number, two year digits plus five counter digits, e.g.
         * "YY00042".
         */
        const val WD_NUMBER_LENGTH = 7
        const val NUMBER_PATTERN = "%05d"
    }

    fun buildWarehouseOrdinalNumber(lastIncomingReceipt: WarehouseDocumentEntity?, warehouseDocumentType: WarehouseDocumentType): String? {
        val currentYear = getCurrentYearShort()
        // The prefix is empty, which the fixed substring offsets and the all-digit validation
        // below depend on.
        val prefix = ""

        val initialOrdinalNumber = generateInitialOrdinalNumber(lastIncomingReceipt, prefix, currentYear)
        if (!isValidOrdinalNumber(initialOrdinalNumber)) return null

        return generateUniqueOrdinalNumber(initialOrdinalNumber, prefix, currentYear)
    }

    private fun getCurrentYearShort(): String {
        // Keeps characters 2 and 3 of the four-digit year, that is, its last two digits.
        return Calendar.getInstance().get(Calendar.YEAR).toString().substring(IntRange(2, 3))
    }

    private fun generateInitialOrdinalNumber(lastSupportReceipt: WarehouseDocumentEntity?, prefix: String, currentYear: String): String {
        val ordinalNumber = lastSupportReceipt?.warehouseDocumentOrdinalNumber ?: ""

        return when {
            ordinalNumber.isEmpty() || ordinalNumber.equals("None", ignoreCase = true) -> {
                formatOrdinalNumber(prefix, currentYear, 1)
            }
            // A full number is split into year digits and counter; a newer current year restarts
            // the counter at 1, otherwise it continues, so "YY00041" gives "YY00042".
            ordinalNumber.length == WD_NUMBER_LENGTH -> {
                val lastOrdinalNumber = ordinalNumber.substring(IntRange(2, 6)).toIntOrNull() ?: 1
                val oldYear = ordinalNumber.substring(IntRange(0, 1))
                val intCurrentYearShort = currentYear.toInt()
                val intLastYearShort = oldYear.toInt()

                when {
                    intCurrentYearShort > intLastYearShort -> formatOrdinalNumber(prefix, currentYear, 1)
                    else -> formatOrdinalNumber(prefix, currentYear, lastOrdinalNumber + 1)
                }
            }
            // A shorter number is read as a bare counter and incremented only when the current
            // two-digit year is not after the receipt's creation year, compared as strings. A null
            // creation date is replaced by the current date, so it increments. Otherwise, or when
            // the number does not parse, the counter is 1.
            ordinalNumber.length < WD_NUMBER_LENGTH -> {
                var lastOrdinalNumber = 1
                if(currentYear.compareTo(getYearShortFromDate(lastSupportReceipt?.createdAt ?: Date()))<=0){
                    lastOrdinalNumber = ordinalNumber.toIntOrNull()?.plus(1) ?: lastOrdinalNumber
                }
                formatOrdinalNumber(prefix,currentYear,lastOrdinalNumber)
            }
            else -> {
                formatOrdinalNumber(prefix, currentYear, 1)
            }
        }

    }

    private fun generateUniqueOrdinalNumber(initialOrdinalNumber: String, prefix: String, currentYear: String): String {
        var ordinalNumber = initialOrdinalNumber
        var count = 0
        // Each iteration reloads all incoming receipts through checkOrdinalNumberExist, and the
        // cap of 1000 attempts bounds the loop.
        while (checkOrdinalNumberExist(ordinalNumber) && count < 1000) {
            val lastOrdinalNumber = ordinalNumber.substring(IntRange(2, 6)).toIntOrNull() ?: 1
            ordinalNumber = formatOrdinalNumber(prefix, currentYear, lastOrdinalNumber + 1)
            count++
        }

        return if (count == 1000) "" else ordinalNumber

    }

    private fun formatOrdinalNumber(prefix: String, yearShort: String, number: Int): String {
        // Pads to five digits but never truncates, so 100000 gives six digits, e.g. "YY100000",
        // which fails validation and makes the builder return null.
        val numberPart = String.format(NUMBER_PATTERN, number)
        return "$prefix$yearShort$numberPart"
    }

    private fun getYearShortFromDate(date: Date): String {
        val calendar = Calendar.getInstance()
        calendar.time = date
        return calendar.get(Calendar.YEAR).toString().substring(IntRange(2, 3))
    }

    private fun checkOrdinalNumberExist(ordinalNumber:String): Boolean {
        WarehouseDocumentAdapter().findAllWarehouseDocumentsByType(WarehouseDocumentType.INCOMING_RECEIPT).forEach {
            if (it.warehouseDocumentOrdinalNumber == ordinalNumber) {
                if (it.warehouseDocumentNumber?.startsWith("B") != true) {
                    return true
                }
            }
        }
        return false
    }

    private fun isValidOrdinalNumber(number: String): Boolean {
        val regex = Pattern.compile("^[0-9]{2}\\d{5}$")
        return regex.matcher(number).matches()
    }
}
