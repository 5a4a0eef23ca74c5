/*
 * Builds the printable text of a card-terminal slip from a receipt's softpos_meta map. The
 * constructor localizes the context, adds rows for terminal ID, transaction ID, date-time and
 * amount to the inherited printBuilder, and then copies the builder's text into text. Each
 * metadata value is read with a safe cast, so a missing key or a value of another type falls back
 * to an empty string or zero.
 */
package com.torratix.ecr.cro.printing.receipt

import android.content.Context

import com.torratix.ecr.cro.R
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.utils.LocalizedContext
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob
import com.torratix.ecrmodel.print.jobs.EscPrintBuilder
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow
import com.torratix.ecrmodel.print.jobs.ReceiptPrintData

class SoftPosSlipPrintJob(context: Context, printData: ReceiptPrintData, printerEntity: PrinterEntity) : ESCPosPrintJob(
    printerEntity,
    context
) {

    init {
        val localizedContext = LocalizedContext(context, printData.defaultLocale)
        // When the receipt has no softpos_meta, this class adds no rows before the builder's text
        // is taken.
        printData.receipt.softpos_meta?.let { prepareSoftPosTerminalSlip(localizedContext, it) }
        text = printBuilder.getText()
    }

    private fun prepareSoftPosTerminalSlip(context: Context, softPos: Map<String, Any?>) = with(printBuilder) {
        val terminalId = softPos["terminalId"] as? String ?: ""
        val transactionId = softPos["transactionId"] as? String ?: ""
        // A value stored as some other number type, such as a Long, also yields 0 here.
        val paymentAmountMinor = softPos["amountFractional"] as? Int ?: 0
        val currency = softPos["currency"] as? String ?: ""
        val dateTimeString = getDateTime(softPos)

        addRow(context.getString(R.string.print_terminal_id) + terminalId)
        addRow(context.getString(R.string.print_transaction_id))
        addRow(transactionId)

        // The minor amount is divided as a double, so 1250 prints as 12.5 and 1200 prints as 12.0.
        val paymentAmountMajor = (paymentAmountMinor / 100.0).toString()
        addTwoColumnRow(
            context.getString(R.string.print_date_time),
            dateTimeString,
            rightColAlign = EscPrintBuilderRow.Align.END
        )
        addTwoColumnRow(
            context.getString(R.string.print_amount),
            "$paymentAmountMajor $currency",
            rightColAlign = EscPrintBuilderRow.Align.END
        )
        newline()
    }

    private fun getDateTime(softPos: Map<String, Any?>): String {
        val startedOnUtc = softPos["startedOn"] as? String ?: ""
        val timeZoneId = softPos["timeZoneId"] as? String ?: ""
        return DateFormatter().formatUtcSoftPosToDefaultDateTime(startedOnUtc, timeZoneId)
    }
}
