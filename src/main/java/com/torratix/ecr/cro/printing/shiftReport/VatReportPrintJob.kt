/*
 * Builds the text of a VAT shift report while the object is constructed: a localized header with
 * company details and the shift start and end times, one block per VAT group, and a bold totals
 * block. The order matters because everything must be added to printBuilder before its text is
 * copied into text. The group rows come from the list in printData, but the totals are summed from
 * reports fetched through ecrModel's report provider for the same shift range. Every amount goes
 * through the shared price formatter with two decimals and half-up rounding.
 */
package com.torratix.ecr.cro.printing.shiftReport

import android.content.Context
import android.util.Log

import com.torratix.ecr.FormatterRegistry
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.printing.PosJobCommon
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.utils.LocalizedContext
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow
import com.torratix.ecrmodel.print.jobs.VatReportPrintData
import com.torratix.ecrmodel.reports.VatShiftReport

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date

class VatReportPrintJob(context: Context, printData: VatReportPrintData, printerEntity: PrinterEntity,

                        formatters: FormatterRegistry,
                        private val ecrModel: Model)
    : PosJobCommon(printerEntity, formatters, context) {

    init{
        // Every getString below resolves through this wrapper, so the report's labels follow the
        // default locale in the print data rather than the device's locale.
        val localizedContext: Context = LocalizedContext(context, printData.defaultLocale)
        prepareHeader(localizedContext, printData.beginningOfShift, printData.endOfShift)
        prepareBody(localizedContext, printData.vats, printData.beginningOfShift, printData.endOfShift)
        // The builder's text is copied here once, so a row added after this line would not reach
        // text.
        text = printBuilder.getText()
        Log.d("tag", "vat print report $text")
    }

    private fun prepareHeader(context: Context, beginningOfShift: Date?, endOfShift: Date?) {
        val vatTitle = context.getString(R.string.print_lbl_vat_report_title)
        printBuilder.addRow(vatTitle, EscPrintBuilderRow.TextStyle.NORMAL, EscPrintBuilderRow.Align.CENTER)
                .newline(2)

        // Company and establishment details are read from the current config, not from printData.
        prepareCompanyInfo(null, ecrModel.configService.config.company, ecrModel.configService.config.establishment, false, true)
        printBuilder.newline()
        // Both shift dates may be null and are passed unchanged to getFormattedDate.
        val beginShiftTime = getFormattedDate(beginningOfShift, DateFormats.DATETIME_SHORT)
        val endShiftTime = getFormattedDate(endOfShift, DateFormats.DATETIME_SHORT)
        // The label and the time are joined with no separator between them, so any colon or space
        // has to come from the string resource.
        val beginShiftKey = context.getString(R.string.print_lbl_start_shift_hr) + beginShiftTime
        val endShiftKey = context.getString(R.string.print_lbl_end_shift_hr) + endShiftTime

        printBuilder.addRow(beginShiftKey)
        printBuilder.addRow(endShiftKey).newline()

    }

    private fun prepareBody(context: Context, vats: List<VatShiftReport>, beginningOfShift: Date?, endOfShift: Date?) {
        prepareShiftReportPerVAT(context, vats, beginningOfShift, endOfShift)
        addBlockSeparator()
    }

    /**
     * For each group it prints the label, or a dash when the label is null, then only the net, tax
     * and gross amounts that are non-null, then a blank line. An empty list prints no group blocks
     * but still prints the totals.
     */
    private fun prepareShiftReportPerVAT(context: Context, vats: List<VatShiftReport>, beginningOfShift: Date?, endOfShift: Date?) {
        val vatNet = context.getString(R.string.print_lbl_net_hr)
        val vatLabel = context.getString(R.string.print_lbl_vat_group_hr)
        val vatTax = context.getString(R.string.print_label_tax_hr)
        val vatGross = context.getString(R.string.print_lbl_gross_hr)
        val total = context.getString(R.string.print_lbl_total_hr)

        for (vat in vats) {
            printBuilder.addTwoColumnRow(vatLabel, vat.label ?: context.resources.getString(R.string.dash))
            vat.net?.let {
                printBuilder.addTwoColumnRow(vatNet, formatters.priceFormatter.formatValueToCurrency(it, 2, RoundingMode.HALF_UP, ecrModel,
                        true, null, null, null, beginningOfShift, endOfShift))
            }

            vat.vat?.let {
                printBuilder.addTwoColumnRow(vatTax, formatters.priceFormatter.formatValueToCurrency(it, 2, RoundingMode.HALF_UP, ecrModel,
                        true, null, null, null, beginningOfShift, endOfShift))
            }

            vat.gross?.let {
                printBuilder.addTwoColumnRow(vatGross, formatters.priceFormatter.formatValueToCurrency(it, 2, RoundingMode.HALF_UP, ecrModel,
                        true, null, null, null, beginningOfShift, endOfShift))
            }

            printBuilder.newline()
        }

        // These totals start at zero and are built from the provider's reports, not from the vats
        // list printed above.
        var totalVat = BigDecimal.ZERO
        var totalNet = BigDecimal.ZERO
        // Totals come from the report provider for the whole shift range
        val vatShiftReports = beginningOfShift?.let { endOfShift?.let { it1 -> ecrModel.reportProvider.getVatShiftReports(it, it1, 0, 10)} }

        // vatShiftReports is null when either shift bound is null, so both totals stay zero and
        // print as a formatted zero amount.
        if (vatShiftReports != null) {
            for (report in vatShiftReports) {
                report.vat?.let {
                    totalVat = totalVat.add(it)
                }

                // Like vat, net is added only when present.
                report.net?.let {
                    totalNet = totalNet.add(it)
                }
            }
        }

        // The gross total is net plus VAT, not a sum of each report's gross field. For example,
        // net 100.00 and VAT 25.00 print a gross of 125.00.
        val totalSum: BigDecimal = totalVat.add(totalNet)

        printBuilder.addRow(total, EscPrintBuilderRow.TextStyle.BOLD)
        // The leading space indents the three total lines under the bold heading.
        printBuilder.addTwoColumnRow(" $vatNet", formatters.priceFormatter.formatValueToCurrency(totalNet, 2, RoundingMode.HALF_UP, ecrModel,
                true, null, null, null, beginningOfShift, endOfShift))
        printBuilder.addTwoColumnRow(" $vatTax", formatters.priceFormatter.formatValueToCurrency(totalVat, 2, RoundingMode.HALF_UP, ecrModel,
                true, null, null, null, beginningOfShift, endOfShift))
        printBuilder.addTwoColumnRow(" $vatGross", formatters.priceFormatter.formatValueToCurrency(totalSum, 2, RoundingMode.HALF_UP, ecrModel,
                true, null, null, null, beginningOfShift, endOfShift))
        printBuilder.newline()
        printBuilder.newline()
        printBuilder.newline()
    }

}
