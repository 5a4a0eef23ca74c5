/*
 * Builds the text of a printed summary of closed receipts over a period, optionally narrowed to
 * one seller and one payment method. The constructor runs the whole layout at once: a title,
 * company details and period, the active filter rows, then a three-column table of receipt number,
 * time and amount with a total, and finally stores the assembled text. Every step appends to the
 * print builder inherited from PosJobCommon, so the order of the prepare calls is the order the
 * rows appear on paper.
 */
package com.torratix.ecr.cro.printing.allReceiptsSummary

import android.content.Context
import android.util.Log
import com.torratix.ecr.Application
import com.torratix.ecr.FormatterRegistry
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.printing.PosJobCommon
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.utils.LocalizedContext
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.sections.CompanyConfigSection
import com.torratix.ecrmodel.config.sections.EstablishmentConfigSection
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.print.jobs.AllReceiptsSummaryPrintData
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow
import com.torratix.ecrmodel.user.User
import java.math.BigDecimal
import java.util.Date

class AllReceiptsSummaryPrintJob(
    context: Context,
    printData: AllReceiptsSummaryPrintData,
    printerEntity: PrinterEntity,
    formatters: FormatterRegistry
) : PosJobCommon(printerEntity, formatters, context) {
    /**
     * The steps must run in this order because each one appends to the same builder, and
     * finalizeText comes last so the stored text holds every row.
     */
    init {
        // Header and body texts use the print data's default locale
        val ctx: Context = LocalizedContext(context, printData.defaultLocale)

        prepareHeader(ctx, printData.company, printData.establishment, printData.startDate, printData.endDate)

        prepareFilters(printData.seller, printData.paymentMethod)

        prepareBody(ctx, printData.receipts, printData.paymentMethod, printerEntity, printData.startDate, printData.endDate)

        text = finalizeText()
        Log.d("tag", "print all receipts " + text)
    }

    /**
     * Adds one two-column row per filter that is set; a null seller or payment method, or one with
     * no name, adds nothing. Its labels come from the inherited context rather than from the
     * localized one passed to the other steps.
     */
    private fun prepareFilters(
        seller: User?,
        paymentMethod: PaymentMethod?
    ) {
        val sellerHeading: String = context.getString(R.string.print_lbl_seller_hr)
        val paymentMethodHeading: String = context.getString(R.string.print_payment_label_hr)

        seller?.name?.let { printBuilder.addTwoColumnRow(sellerHeading, it) }
        paymentMethod?.name?.let { printBuilder.addTwoColumnRow(paymentMethodHeading, it) }

    }

    /**
     * Prints the centred title and company block, then either one date row or a start and end
     * pair. The single row is chosen when both dates are equal, which is also true when both are
     * null.
     */
    private fun prepareHeader(
        context: Context,
        company: CompanyConfigSection,
        establishment: EstablishmentConfigSection,
        starDate: Date?,
        endDate: Date?) {
        val reportTitle = context.getString(R.string.print_lbl_receipts_title);
        printBuilder.addRow(reportTitle, EscPrintBuilderRow.TextStyle.NORMAL, EscPrintBuilderRow.Align.CENTER).newline(2)

        prepareCompanyInfo(null, company, establishment, false, true)
        printBuilder.newline()

        if (starDate == endDate) {
            val formattedDate = getFormattedDate(starDate, DateFormats.DATETIME_SHORT)
            val dateTimeLbl = context.getString(R.string.print_lbl_datetime)
            printBuilder.addTwoColumnRow(dateTimeLbl, formattedDate)
        }
        else {
            val formattedStartDate = getFormattedDate(starDate, DateFormats.DATETIME_SHORT)
            val formattedEndDate = getFormattedDate(endDate, DateFormats.DATETIME_SHORT)
            val startShiftHr = context.getString(R.string.print_lbl_start_shift_hr)
            val endShiftHr = context.getString(R.string.print_lbl_end_shift_hr)

            printBuilder.addTwoColumnRow(startShiftHr, formattedStartDate)
            printBuilder.addTwoColumnRow(endShiftHr, formattedEndDate)
        }
    }

    /**
     * Writes the receipt table and the total. Receipts are listed newest first by closing time,
     * and a receipt with no closing time prints no row and adds nothing to the total. Without a
     * payment method filter, each receipt adds its paid amount, with null counted as zero. With a
     * filter, it adds each of its unreturned payments made with that method.
     */
    private fun prepareBody(
        context: Context,
        receipts: List<ReceiptEntity>,
        paymentMethod: PaymentMethod?,
        printerEntity: PrinterEntity,
        startDate: Date?,
        endDate: Date?
    ) {
        val receiptNumberHr = context.getString(R.string.print_lbl_number_hr)
        val dateTimeHr = context.getString(R.string.print_lbl_receipt_datetime_hr)
        val amountHr = context.getString(R.string.print_label_receipt_amount_hr)
        val totalHr = context.getString(R.string.print_lbl_total_hr)

        var total =  BigDecimal.ZERO
        val headers = arrayOf(receiptNumberHr, dateTimeHr, amountHr)

        addBlockSeparator()
        printBuilder.addRow(createThreeRowsBreakDown(printerEntity).writeToRow(*headers))
        addBlockSeparator()

        for (receipt in receipts.sortedByDescending {it.closedAt} ) {
            // Keeps only the part before the first slash, so a closed number such as 12/P1/1
            // prints as 12; a number without a slash prints unchanged.
            val receiptNumber = receipt?.closedReceiptNumber?.substringBefore("/")
            val date  = receipt.closedAt
            var amount = BigDecimal.ZERO

            date?.also {
                if (paymentMethod == null) {
                    amount = receipt.paid ?: BigDecimal.ZERO
                    total += amount

                    val formattedDate = getFormattedDate(date, DateFormats.DATETIME_SHORT)

                    val amountStriped = formatters.priceFormatter.formatValue(receipt.paid)
                    printBuilder.addRow(
                        createThreeRowsBreakDown(printerEntity).writeToRow(
                            *arrayOf(
                                "${receiptNumber}",
                                formattedDate,
                                amountStriped
                            )
                        )
                    )

                    receipt._id?.let { model.receiptProvider.get(it) }
                }
                else {
                    val paymentEntries = receipt._id?.let { model.receiptProvider.getUnreturnedPayments(it) }
                        ?.filter { it.paymentMethodId == paymentMethod.id }
                    val id = paymentMethod.id

                    // A row appears only when the receipt's own method filter also lists the id.
                    // Each matching payment gets its own row, so a receipt paid twice with the
                    // same method shows two lines, and both amounts go into the total.
                    if (id != null && paymentEntries != null) {
                        for (payment in paymentEntries) {
                            if (receipt.paymentMethodFilter?.contains(id) == true && payment.paymentMethodId == id) {
                                amount = payment.rate ?: BigDecimal.ZERO
                                total += amount

                                val formattedDate = getFormattedDate(date, DateFormats.DATETIME_SHORT)

                                val amountStriped = formatters.priceFormatter.formatValue(payment.rate)
                                printBuilder.addRow(
                                    createThreeRowsBreakDown(printerEntity).writeToRow(
                                        *arrayOf(
                                            "${receiptNumber}",
                                            formattedDate,
                                            amountStriped
                                        )
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }

        // Total with currency symbol
        addBlockSeparator()

        // When both dates are known, the currency in force over the period is requested.
        // Otherwise, or when none is returned, the configured base currency is used.
        val currencyCode = if (startDate != null && endDate != null) formatters.priceFormatter.getCurrency(startDate, endDate) else null
        val symbol = if (currencyCode == null) {
            // Without a base currency code the method returns here, so neither the total row nor
            // the three trailing blank lines are printed.
            val baseCurrencyCode = model.configService.config.currency.baseCurrencyCode ?: return
            (context.applicationContext as? Application)?.ecrModel?.currenciesManager?.getFromCode(baseCurrencyCode)?.symbol
        }
        else {
            (context.applicationContext as? Application)?.ecrModel?.currenciesManager?.getFromCode(currencyCode)?.symbol
        }


        // If no symbol is found for the chosen code, the total row is left out.
        if (symbol != null) {
            val formattedTotal = formatters.priceFormatter.formatValue(total)
            val totalWithSymbol = appendCurrency(formattedTotal, symbol)
            printBuilder.addTwoColumnRow(totalHr, totalWithSymbol)
        }

        printBuilder.newline()
        printBuilder.newline()
        printBuilder.newline()
    }

    /**
     * Builds the column layout for the printer width, counted as 12 pixels per character. A
     * 32-character printer, or one with no configured width, gives 384 px and columns of 5, 18 and
     * 9 characters, which sum to 32. Any other width, such as 48 characters (576 px), gets 10, 19
     * and 19, which sum to 48. The middle column carries a space border.
     */
    private fun createThreeRowsBreakDown(printerEntity: PrinterEntity): EscPrintBuilderRow {
        // Columns: receipt number (start), date time (start), amount (end)
        val widthPx = printerEntity.configuration?.width?.charsPerLine?.let { it * 12L } ?: 384L

        val receiptNumber =
            if (widthPx == 384L) {
                5L
            }
            else {
                10L
            }

        val dateTimeFormat = if (widthPx == 384L) {
            18L
        }
        else {
            19L
        }

        val amount = if (widthPx == 384L) {
            9L
        }
        else {
            19L
        }

        val verticalLine = EscPrintBuilderRow.ColumnBorder(' ', 3)
        return EscPrintBuilderRow(arrayOf(
            EscPrintBuilderRow.ColumnStyle(receiptNumber, EscPrintBuilderRow.TextStyle.NORMAL, EscPrintBuilderRow.Align.START),
            EscPrintBuilderRow.ColumnStyle(dateTimeFormat, EscPrintBuilderRow.TextStyle.NORMAL, EscPrintBuilderRow.Align.START, verticalLine),
            EscPrintBuilderRow.ColumnStyle(amount, EscPrintBuilderRow.TextStyle.NORMAL, EscPrintBuilderRow.Align.END)
        ))
    }

    companion object {
        const val TAG = "LowStockPrintJob"
    }
}
