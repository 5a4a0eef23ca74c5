/*
 * Builds the text of the cash register balance printout with the row builder inherited from
 * PosJobCommon. All the work happens in the constructor: header rows are added first, then body
 * rows, and finalizeText turns the collected rows into text. The header holds the title, company
 * and establishment block, an optional establishment mark, and the date and time. The body sums
 * cash turnover, all deposits and cash tips, and prints their total. Labels are read through a
 * context built with the print data's default locale, and amounts go through the registry's price
 * formatter.
 */
package com.torratix.ecr.cro.printing.cashRegisterBalance

import android.content.Context
import android.util.Log
import com.torratix.ecr.FormatterRegistry
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.printing.PosJobCommon
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.utils.LocalizedContext
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.CashRegisterBalancePrintData
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow
import com.torratix.ecrmodel.reports.DepositReport
import com.torratix.ecrmodel.reports.ShiftPaymentMethodReport
import com.torratix.ecrmodel.reports.TipShiftReport
import java.math.BigDecimal
import java.util.Date

/**
 * Produces the following schema:
 *
 *     <TITLE>
 *
 *     <COMPANY INFO>
 *
 *     <ESTABLISHMENT MARK LABEL>	<ESTABLISHMENT MARK>
 *     <DATE>    <TIME>
 *
 *     <BODY TITLE>
 *     ----------
 *     <TURNOVER>
 *     <DEPOSITS>
 *     <TIPS>
 *     ----------
 *     <TOTAL>
 *
 */
class CashRegisterBalancePrintJob(
    context: Context,
    printData: CashRegisterBalancePrintData,
    printerEntity: PrinterEntity,
    formatters: FormatterRegistry,
    private val ecrModel: Model,
) : PosJobCommon(printerEntity, formatters, context) {

    /**
     * Order matters: text is set only after the header and body rows are added, so finalizeText
     * sees the whole printout.
     */
    init {
        val localizedContext = LocalizedContext(context, printData.defaultLocale)

        prepareHeader(localizedContext, printData.beginningOfShift, printData.endOfShift)
        prepareBody(localizedContext, printData.listOfPaymentMethods, printData.depositReports, printData.listTipsReport)
        text = finalizeText()

        // Logs the finished text, or "--" if finalizeText returned null.
        Log.d(javaClass.name, text ?: "--")
    }

    /**
     * The date and time row is formatted from endOfRange: long date, then long time, four spaces
     * apart.
     */
    private fun prepareHeader(
        context: Context,
        startOfRange: Date,
        endOfRange: Date
    ): Unit = with(printBuilder) {
        val title = context.getString(R.string.print_lbl_cash_register_balance)
        addRow(title, EscPrintBuilderRow.TextStyle.NORMAL, EscPrintBuilderRow.Align.CENTER).newline()

        prepareCompanyInfo(
            null,
            ecrModel.configService.config.company,
            ecrModel.configService.config.establishment,
            false, false
        )
        // A blank line separates the company block from the mark and date rows.
        newline()


        //<DATE>    <TIME>
        val printFormatDate = getFormattedDate(endOfRange, DateFormats.DATE_LONG) + "    " + getFormattedDate(endOfRange, DateFormats.TIME_LONG)

        // Establishment mark row, printed only when a mark is configured
        val establishmentMarkLabel = context.getString(R.string.print_lbl_establishment_mark_hr)
        // The first column is as wide as the label, and the mark is left-aligned after it. With no
        // mark configured, the date row follows the company block directly.
        ecrModel.configService.config.establishment.establishmentMark?.let { establishmentMark ->
            addTwoColumnRow(
                establishmentMarkLabel,
                establishmentMark.toString(),
                establishmentMarkLabel.length.toLong(),
                0,
                EscPrintBuilderRow.Align.CENTER,
                EscPrintBuilderRow.Align.START
            )
        }
        addRow(printFormatDate).newline()
    }

    private fun prepareBody(
        context: Context,
        listOfPaymentMethods: List<ShiftPaymentMethodReport>,
        listOfDepositReports: List<DepositReport>,
        listOfTipsReportsPerPayment: List<TipShiftReport>
    ): Unit = with(printBuilder) {
        addRow(context.getString(R.string.print_lbl_cash_register_print_title))
        addBlockSeparator()

        // Turnover is matched by the id of the first registered method whose type is "Cash". If
        // there is none, cash?.id is null, and only reports with a null paymentMethodId are
        // counted.
        val cash = ecrModel.configService.config.paymentMethods.getAllRegisteredPaymentMethods().firstOrNull { it.type == "Cash" }

        // A null gross counts as zero, so cash reports with gross 120.00 and null add up to
        // 120.00.
        val turnover = listOfPaymentMethods
            .filter { it.paymentMethodId == cash?.id  }
            .fold(BigDecimal.valueOf(0)) { acc, element ->
                acc.add(element.gross ?: BigDecimal.ZERO)
            }

        addTwoColumnRow(context.getString(R.string.print_lbl_cash_register_turnover), formatCurrency(turnover))

        // Deposits are not filtered by payment method: every report counts, and a null deposit
        // counts as zero.
        val deposits = listOfDepositReports.fold(BigDecimal.valueOf(0)) { acc, element -> acc.add(element.deposit ?: BigDecimal.ZERO) }
        addTwoColumnRow(context.getString(R.string.print_lbl_cash_register_deposits), formatCurrency(deposits))


        // Add tips
        val tips = listOfTipsReportsPerPayment.filter { it.paymentMethod == CASH_PAYMENTS }
            .fold(BigDecimal.valueOf(0)) { acc, element -> acc.add(element.gross ?: BigDecimal.ZERO) }
        // Tips are matched by the paymentMethod name CASH_PAYMENTS rather than by id as turnover
        // is, and a null gross counts as zero.
        addTwoColumnRow(context.getString(R.string.print_lbl_cash_register_tips), formatCurrency(tips))

        addBlockSeparator()

        // Example: turnover 100.00, deposits 50.00 and tips 5.00 give a printed total of 155.00.
        val sum = turnover.add(deposits).add(tips)
        addTwoColumnRow(context.getString(R.string.print_lbl_cash_register_total), formatCurrency(sum))

        newline()
    }

    /**
     * Formats through the registry's price formatter and passes the model along.
     */
    private fun formatCurrency(value: BigDecimal): String {
        return formatters.priceFormatter.formatValueToCurrency(value, model = ecrModel)
    }

    companion object {
        /**
         * Compared with TipShiftReport.paymentMethod, so a tip report must carry exactly this name
         * to be included.
         */
        const val CASH_PAYMENTS = "Gotovina"
    }

}
