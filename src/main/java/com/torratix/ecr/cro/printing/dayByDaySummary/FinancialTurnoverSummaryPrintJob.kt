/*
 * Builds the text of a localized financial turnover summary printout from receipts, receipt lines
 * and company configuration. Everything happens in the constructor. It creates a Context for the
 * print data's default locale. It then appends the header and the body to the shared printBuilder,
 * in that order. Finally it stores the result of finalizeText as the job's text. The body groups
 * receipts by the day or month they closed and prints one paid total per group. It then prints
 * overall tax base, VAT, consumption tax and paid totals. The header must be written before the
 * body because both append to the same builder and the printout follows append order.
 */
package com.torratix.ecr.cro.printing.dayByDaySummary

import android.content.Context
import android.util.Log
import com.torratix.ecr.FormatterRegistry
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.printing.PosJobCommon
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.utils.LocalizedContext
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.print.jobs.EscPrintBuilder
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow
import com.torratix.ecrmodel.print.jobs.FinancialTurnoverSummaryPrintData
import java.math.BigDecimal
import java.util.Date

/**
 * Constructing this job builds the printout and logs it, so no separate build call is needed
 * before its text is used.
 */
class FinancialTurnoverSummaryPrintJob(
    context: Context,
    printData: FinancialTurnoverSummaryPrintData,
    printerEntity: PrinterEntity,
    formatters: FormatterRegistry,
    private val ecrModel: Model
) : PosJobCommon(printerEntity, formatters, context) {

    companion object {
        const val TAG = "FinancialTurnoverSummaryPrintJob"

        const val CONSUMPTION_TAX_ID = "CONSUMPTION_TAX"
    }

    init {
        // Creating the context with the desired language for the printout
        val localizedContext = LocalizedContext(context, printData.defaultLocale)

        // with(printData) lets the fields of the print data be passed by name. The header call
        // comes first so its rows are printed above the body rows.
        with(printData) {
            prepareHeader(localizedContext, company, establishment, startDate, endDate)
            prepareBody(localizedContext, receipts, receiptsLines, printerEntity, startDate, endDate, printDayByDay)
        }

        // finalizeText runs after both sections have been appended, so the stored text contains
        // the header and the body.
        text = finalizeText()

        Log.d(TAG, text.toString())
    }

    /**
     * Writes the title, company info, establishment and POS marks, and either one timestamp or a
     * start and end shift row.
     */
    private fun prepareHeader(context: Context, company: CompanyConfigSection, establishment: EstablishmentConfigSection,
                              starDate: Date, endDate: Date) {

        // Financial report title
        val companyCash = context.getString(R.string.print_lbl_financial_report_title)
        // Two newlines separate the centered title from the company block.
        printBuilder.addRow(companyCash, EscPrintBuilderRow.TextStyle.NORMAL, EscPrintBuilderRow.Align.CENTER).newline(2)

        // Company info
        prepareCompanyInfo(null, company, establishment, false, true)

        // Newline
        printBuilder.newline()

        // Establishment/POS Mark
        val markTitle = context.getString(R.string.print_lbl_establishment_mark_hr)
        val establishmentMark = establishment.establishmentMark
        val posMark = establishment.posMark

        // Each mark row is added only when its mark is set, so a missing establishment or POS mark
        // leaves no empty row.
        if (establishmentMark != null) {
            // The left column is sized to the label's length, so the mark value starts right after
            // the label and is aligned to the start.
            printBuilder.addTwoColumnRow(
                markTitle,
                establishmentMark.toString(),
                leftWidth = markTitle.length.toLong(),
                rightColAlign = EscPrintBuilderRow.Align.START
            )
        }

        val posTitle = context.getString(R.string.print_lbl_pos_mark_hr)

        if (posMark != null) {
            printBuilder.addTwoColumnRow(posTitle, posMark.toString(), rightColAlign = EscPrintBuilderRow.Align.START)
        }

        // Date
        if (starDate == endDate) {
            var dateString = getFormattedDate(starDate, DateFormats.DATETIME_SHORT)

            val currentDateHr = context.getString(R.string.print_lbl_datetime)
            printBuilder.addTwoColumnRow(currentDateHr, dateString)
        } else {
            var startDate = getFormattedDate(starDate, DateFormats.DATETIME_SHORT)
            var endDate = getFormattedDate(endDate, DateFormats.DATETIME_SHORT)

            // Shift
            val startShiftHr = context.getString(R.string.print_lbl_start_shift_hr)
            val endShiftHr = context.getString(R.string.print_lbl_end_shift_hr)
            printBuilder.addTwoColumnRow(startShiftHr, startDate)
            printBuilder.addTwoColumnRow(endShiftHr, endDate)
        }
    }

    /**
     * Prints the turnover period header and one row per date group. It then prints the four
     * summary totals, the price info line and a centered footer.
     */
    private fun prepareBody(
        context: Context,
        receipts: List<ReceiptEntity>,
        receiptsLines: List<ReceiptLineEntity>,
        printerEntity: PrinterEntity,
        startDate: Date,
        endDate: Date,
        printDayByDay: Boolean
    ) {
        val vats = ecrModel.configService.config.vats.getAllVats()
        // VATs with a null id are keyed under "". associateBy keeps the last VAT for a repeated
        // key. A journal entry VAT with a null id is also looked up under "", so it can match such
        // a VAT.
        val vatMap = vats.associateBy { it.id ?: "" }

        printBuilder.addRow(context.getString(R.string.turnover_label) + " " +
                getFormattedDate(startDate, DateFormats.DATE_SHORT) + " - " +
                getFormattedDate(endDate, DateFormats.DATE_SHORT),
            align = EscPrintBuilderRow.Align.START
        ).newline()

        val dateText = context.getString(R.string.print_lbl_date)
        val amountText = context.getString(R.string.print_label_tax_amount_hr)
        printBuilder.addTwoColumnRow(dateText, amountText)

        addBlockSeparator()

        // Group receipts by day or by month
        val dateToGroups = mutableMapOf<String, MutableList<ReceiptEntity>>()

        // Groups are keyed by the formatted date string. The map keeps insertion order, so rows
        // print in the order each day or month first appears in the receipts, not in sorted order.
        // A receipt with no closedAt is grouped under the current time's day or month.
        receipts.forEach { receipt ->
            val closedAt = receipt.closedAt ?: Date()

            val groupByDate = if(printDayByDay) {
                getFormattedDate(closedAt, DateFormats.DATE_SHORT)
            } else {
                getFormattedDate(closedAt, DateFormats.MONTH_YEAR)
            }

            dateToGroups.getOrPut(groupByDate) { mutableListOf() }.add(receipt)
        }

        // Filter receiptsLines to only include those that belong to the given receipts
        val receiptIds = receipts.mapNotNull { it._id }.toHashSet()
        val receiptsLinesForThisPeriod = receiptsLines.filter { line ->
            receiptIds.contains(line.receiptId)
        }

        // Variables to store totals formatted as currency strings at the end
        var totalPaidSum = BigDecimal.ZERO
        var totalPriceSum = BigDecimal.ZERO
        var totalVatSum = BigDecimal.ZERO
        var totalConsumptionTaxSum = BigDecimal.ZERO

        // Compute total paid and sum of VAT per date (including tax from receiptsLines)
        dateToGroups.forEach { (date, receiptsForDate) ->
            // Compute totalPaid per date
            val totalPaid = receiptsForDate.sumOf { r -> r.paid ?: BigDecimal.ZERO }

            // Compute price per date as the sum of (price + discounts + roundings)
            val price = receiptsForDate.sumOf { r ->
                val priceVal = r.price ?: BigDecimal.ZERO
                val discountsVal = r.discounts ?: BigDecimal.ZERO
                val roundingsVal = r.roundings ?: BigDecimal.ZERO
                priceVal + discountsVal + roundingsVal
            }

            // Filter receiptsLines for the current date
            val receiptIdsForDate = receiptsForDate.mapNotNull { it._id }.toHashSet()
            val filteredReceiptsLinesForDate = receiptsLinesForThisPeriod.filter { line ->
                receiptIdsForDate.contains(line.receiptId)
            }

            // Compute sum of VAT amounts for the current date, excluding consumption tax
            val vatSum = filteredReceiptsLinesForDate.fold(BigDecimal.valueOf(0)) { acc: BigDecimal, line ->
                val journalEntryVats = line.journalEntryVats
                val lineVatSum = journalEntryVats?.fold(BigDecimal.valueOf(0)) { accVat: BigDecimal, journalEntryVat ->
                    val vatRate = vatMap[journalEntryVat.getVatId() ?: ""]
                    val vatLabel = vatRate?.label
                    val vatLabelSafe = if (vatLabel.isNullOrEmpty()) "" else vatLabel

                    // Check if this journalEntryVat corresponds to a consumption tax rate
                    val code = vatLabelSafe.contains("PNP", ignoreCase = true)
                    val vatAmount = if (!code) {
                        val rate = journalEntryVat.rate ?: BigDecimal.ZERO
                        val quantity = journalEntryVat.quantity ?: BigDecimal.ZERO

                        rate * quantity
                    } else {
                        BigDecimal.ZERO
                    }
                    accVat + vatAmount
                } ?: BigDecimal.ZERO
                acc + lineVatSum
            }

            // Compute consumption tax for the current date
            val consumptionTaxSum = filteredReceiptsLinesForDate.fold(BigDecimal.valueOf(0)) { acc: BigDecimal, line ->
                val journalEntryVats = line.journalEntryVats
                val lineTaxSum = journalEntryVats?.fold(BigDecimal.valueOf(0)) { accVat: BigDecimal, journalEntryVat ->
                    val vatRate = vatMap[journalEntryVat.getVatId() ?: ""]
                    val vatLabel = vatRate?.label
                    val vatLabelSafe = if (vatLabel.isNullOrEmpty()) "" else vatLabel

                    
                    val code = vatLabelSafe.contains("PNP", ignoreCase = true)
                    val vatAmount = if (code) {
                        val rate = journalEntryVat.rate ?: BigDecimal.ZERO
                        val quantity = journalEntryVat.quantity ?: BigDecimal.ZERO

                        rate * quantity
                    } else {
                        BigDecimal.ZERO
                    }
                    accVat + vatAmount
                } ?: BigDecimal.ZERO
                acc + lineTaxSum
            }

            // Format totals for display
            val totalPaidFormatted = formatters.priceFormatter.formatValue(totalPaid)

            // Add a row with the formatted paid amount to printBuilder
            printBuilder.addTwoColumnRow(date, totalPaidFormatted)

            // Accumulate sums for the final totals
            totalPaidSum += totalPaid
            totalPriceSum += price
            totalVatSum += vatSum
            totalConsumptionTaxSum += consumptionTaxSum
        }

        addBlockSeparator()

        // Format the final summary values
        val formattedTotalPaid = formatters.priceFormatter.formatValue(totalPaidSum)
        val formattedTotalPriceSum = formatters.priceFormatter.formatValue(totalPriceSum)
        val formattedTotalVatSum = formatters.priceFormatter.formatValue(totalVatSum)
        val formattedTotalConsumptionTaxSum = formatters.priceFormatter.formatValue(totalConsumptionTaxSum)

        // Add the summary rows to the printBuilder
        printBuilder.addTwoColumnRow("${context.getString(R.string.print_label_tax_base_hr)} ${context.getString(R.string.print_lbl_total_hr)}", formattedTotalPriceSum)
        printBuilder.addTwoColumnRow("${context.getString(R.string.print_vat_prefix_label_hr)} ${context.getString(R.string.print_lbl_total_hr)}", formattedTotalVatSum)
        printBuilder.addTwoColumnRow("${context.getString(R.string.print_consumption_tax_prefix_label_hr)} ${context.getString(R.string.print_lbl_total_hr)}", formattedTotalConsumptionTaxSum)
        printBuilder.addTwoColumnRow("${context.getString(R.string.print_label_tax_amount_hr)} ${context.getString(R.string.print_lbl_total_hr)}", formattedTotalPaid)

        printBuilder.newline()

        val printVatInformation = true

        if (printVatInformation) {
            val priceInfo = context.getString(R.string.print_lbl_price_info)
            printBuilder.addRow(priceInfo, align = EscPrintBuilderRow.Align.START)
        }

        val urlText = context.getString(R.string.print_footer_url_hr)
        printBuilder.addRow(urlText, EscPrintBuilderRow.TextStyle.NORMAL, EscPrintBuilderRow.Align.CENTER).newline()
    }
}
