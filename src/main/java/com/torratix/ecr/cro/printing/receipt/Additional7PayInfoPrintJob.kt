/*
 * Builds the text of a card payment slip from the payment response stored in a receipt, picking
 * either an approved layout or a declined layout. Construction does all the work: the init block
 * wraps the context so strings resolve in the receipt's default locale, prepareAdditionalInfo
 * appends rows to the inherited printBuilder, and the finished text is then stored. The private
 * helpers turn the minor-unit amount into a two-decimal string, map numeric currency codes to
 * three-letter abbreviations, and pad two strings apart to fill a 48-character line. Every field
 * is read through safe calls, so a missing response or missing fields print as empty strings or
 * fallback texts.
 */
package com.torratix.ecr.cro.printing.receipt

import android.content.Context
import com.torratix.ecr.FormatterRegistry
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.printing.PosJobCommon
import com.torratix.ecr.utils.LocalizedContext
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow.Align
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow.TextStyle
import com.torratix.ecrmodel.print.jobs.ReceiptPrintData
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The class has no public methods of its own; creating an instance is what fills text, so the
 * parameters are used once, during construction.
 */
class Additional7PayInfoPrintJob(
    context: Context,
    printData: ReceiptPrintData,
    printerEntity: PrinterEntity,
    formatters: FormatterRegistry
) : PosJobCommon(printerEntity, formatters, context) {

    init {
        // Shadows the constructor's context so every getString call below resolves in
        // printData.defaultLocale rather than in the device locale.
        val context = LocalizedContext(context, printData.defaultLocale)
        prepareAdditionalInfo(context, printData)
        // finalizeText runs only after prepareAdditionalInfo has added every row; moving it above
        // that call would leave those rows out of text.
        text = finalizeText()
    }

    companion object {
        /**
         * Compared against paymentResponseData.transactionType to choose the reversal heading
         * variants in the approved branch.
         */
        const val VOID_TRANSACTION_TYPE = 2
    }

    /**
     * Approval depends only on additionalData.responseCode being exactly 0; a missing response,
     * missing additional data or a null code all take the declined branch. Both branches print
     * most rows in the same order (STAN, MID and TID each with the timestamp, card type and
     * number, AID, approval number, amount, card application name, ARQC, TSI, footer) and differ
     * in the heading, the status rows and the installment line.
     */
    private fun prepareAdditionalInfo(context: Context, printData: ReceiptPrintData) {
        printBuilder.newline()
        val isApproved = printData.receipt.paymentResponseData?.additionalData?.responseCode == 0
        val installmentPaymentsStr =
            printData.receipt.paymentResponseData?.additionalData?.installmentSaleDetails
        // Only the first two characters of installmentSaleDetails are read as the installment
        // count: "06..." gives 6, while a one-character value or a non-digit prefix such as "X1"
        // gives null, which is handled the same as having no installments.
        val installmentPayments =
            if (!installmentPaymentsStr.isNullOrEmpty() && installmentPaymentsStr.length >= 2) installmentPaymentsStr.substring(
                0,
                2
            ).toIntOrNull() else null

        if (isApproved) {
            // A void with a positive installment count gets the installment reversal heading; any
            // other void gets the plain slip title, the same heading as an ordinary sale.
            if(printData.receipt.paymentResponseData?.transactionType == VOID_TRANSACTION_TYPE) {
                if (installmentPayments != null && installmentPayments > 0) {
                    printBuilder.addRow(
                        context.getString(R.string.slip_data_installment_sale_reversal),
                        TextStyle.BOLD,
                        Align.CENTER
                    )
                } else {
                    printBuilder.addRow(
                        context.getString(R.string.slip_data_title),
                        TextStyle.BOLD,
                        Align.CENTER
                    )
                }
                printBuilder.newline()
            }
            else{
                if (installmentPayments != null && installmentPayments > 0) {
                    printBuilder.addRow(
                        context.getString(R.string.slip_data_installment_sale),
                        TextStyle.BOLD,
                        Align.CENTER
                    )
                } else {
                    printBuilder.addRow(
                        context.getString(R.string.slip_data_title),
                        TextStyle.BOLD,
                        Align.CENTER
                    )
                }
                printBuilder.newline()
            }
            // The count line appears only for a positive count; a count of 6 prints the
            // installments label followed by " 6".
            if (installmentPayments != null && installmentPayments > 0)
                printBuilder.addRow(context.getString(R.string.slip_data_installments) + " $installmentPayments")
            // A missing trace number prints the label and a trailing space with nothing after it.
            printBuilder.addRow("${context.getString(R.string.print_lbl_stan)} ${printData.receipt.paymentResponseData?.additionalData?.traceNumber?.toString() ?: ""}")
            // The same timestamp is printed on the right of both the MID row and the TID row.
            printBuilder.addRow(
                formatLeftRightAligned(
                    "${context.getString(R.string.print_lbl_mid)} ${printData.receipt.paymentResponseData?.additionalData?.merchantID ?: ""}",
                    printData.receipt.paymentResponseData?.timestamp ?: ""
                )
            )
            printBuilder.addRow(
                formatLeftRightAligned(
                    "${context.getString(R.string.print_lbl_tid)} ${printData.receipt.paymentResponseData?.additionalData?.terminalID ?: ""}",
                    printData.receipt.paymentResponseData?.timestamp ?: ""
                )
            )
            // The literal string "null" in any letter case is handled like a missing value, so
            // "NULL" also prints the fallback; these fallbacks are fixed English strings rather
            // than resources, so they are not localized.
            printBuilder.addRow(
                formatLeftRightAligned(
                    printData.receipt.paymentResponseData?.additionalData?.cardType.let {
                        if(it == null || it.equals("null", ignoreCase = true)) "Unknown Card Type" else it
                    },
                    printData.receipt.paymentResponseData?.additionalData?.cardNumber.let {
                        if(it == null || it.equals("null", ignoreCase = true)) "Unavailable Card Number" else it
                    }
                ))
            printBuilder.addRow("${context.getString(R.string.print_lbl_aid)} ${printData.receipt.paymentResponseData?.additionalData?.aid ?: ""}")
            printBuilder.addRow("${context.getString(R.string.print_lbl_approval_num)} ${printData.receipt.paymentResponseData?.additionalData?.authorizationCode ?: ""}")
            printBuilder.newline()
            // A missing currency code uses 978, and unlisted codes also come out as EUR; for
            // example, an amount of 1250 with code 840 prints "12.50 USD".
            printBuilder.addRow(
                "${context.getString(R.string.slip_data_amount)} ${
                    getAmountConverted(printData.receipt.paymentResponseData?.transactionAmount)
                } ${
                    getCurrencyAbbreviationFromCode(printData.receipt.paymentResponseData?.amountCurrency ?: 978)
                }", TextStyle.BOLD, Align.CENTER
            )
            printBuilder.newline()
            printBuilder.addRow(context.getString(R.string.slip_data_approved), TextStyle.BOLD, Align.CENTER)
            // The PIN line is added only when pinAuthentication equals 1; any other value or null
            // leaves it out.
            if (printData.receipt.paymentResponseData?.additionalData?.pinAuthentication == 1)
                printBuilder.addRow(
                    context.getString(R.string.slip_data_authorized_by_pin),
                    TextStyle.NORMAL,
                    Align.CENTER
                )
            printBuilder.newline()
            printBuilder.addRow(printData.receipt.paymentResponseData?.additionalData?.cardApplicationName ?: "")
            printBuilder.addRow("ARQC: ${printData.receipt.paymentResponseData?.additionalData?.transactionCryptogram ?: ""}")
            printBuilder.addRow("TSI: ${printData.receipt.paymentResponseData?.additionalData?.tsi ?: ""}")
            printBuilder.newline()
            printBuilder.addRow(context.getString(R.string.slip_data_keep_receipt),
                align = Align.CENTER)
            printBuilder.addRow(context.getString(R.string.slip_data_footer_message),
                align = Align.CENTER)
        } else {
            // The declined layout always uses the plain title, whatever the transaction type or
            // installment count.
            printBuilder.addRow(
                context.getString(R.string.slip_data_title),
                TextStyle.BOLD,
                Align.CENTER
            )
            printBuilder.newline()
            printBuilder.addRow("${context.getString(R.string.print_lbl_stan)} ${printData.receipt.paymentResponseData?.additionalData?.traceNumber?.toString() ?: ""}")
            printBuilder.addRow(
                formatLeftRightAligned(
                    "${context.getString(R.string.print_lbl_mid)} ${printData.receipt.paymentResponseData?.additionalData?.merchantID ?: ""}",
                    printData.receipt.paymentResponseData?.timestamp ?: ""
                )
            )
            printBuilder.addRow(
                formatLeftRightAligned(
                    "${context.getString(R.string.print_lbl_tid)} ${printData.receipt.paymentResponseData?.additionalData?.terminalID ?: ""}",
                    printData.receipt.paymentResponseData?.timestamp ?: ""
                )
            )
            printBuilder.addRow(
                formatLeftRightAligned(
                    printData.receipt.paymentResponseData?.additionalData?.cardType.let {
                        if(it == null || it.equals("null", ignoreCase = true)) "Unknown Card Type" else it
                    },
                    printData.receipt.paymentResponseData?.additionalData?.cardNumber.let {
                        if(it == null || it.equals("null", ignoreCase = true)) "Unavailable Card Number" else it
                    }
                ))
            printBuilder.addRow("${context.getString(R.string.print_lbl_aid)} ${printData.receipt.paymentResponseData?.additionalData?.aid ?: ""}")
            printBuilder.addRow("${context.getString(R.string.print_lbl_approval_num)} ${printData.receipt.paymentResponseData?.additionalData?.authorizationCode ?: ""}")
            printBuilder.newline()
            printBuilder.addRow(
                "${context.getString(R.string.slip_data_amount)} ${
                    getAmountConverted(printData.receipt.paymentResponseData?.transactionAmount)
                } ${
                    getCurrencyAbbreviationFromCode(printData.receipt.paymentResponseData?.amountCurrency ?: 978)
                }", TextStyle.BOLD, Align.CENTER
            )
            printBuilder.newline()
            printBuilder.addRow(
                context.getString(R.string.slip_data_declined),
                TextStyle.BOLD,
                Align.CENTER
            )
            printBuilder.newline()
            // Codes 104 to 112 each map to their own rejection text, printed as "text : code"; any
            // other non-null code prints the generic declined label followed by the number, and a
            // null code adds no reason row at all.
            val rejectionCodes = mapOf(
                104 to R.string.softpos_rejection_104,
                105 to R.string.softpos_rejection_105,
                106 to R.string.softpos_rejection_106,
                107 to R.string.softpos_rejection_107,
                108 to R.string.softpos_rejection_108,
                109 to R.string.softpos_rejection_109,
                110 to R.string.softpos_rejection_110,
                111 to R.string.softpos_rejection_111,
                112 to R.string.softpos_rejection_112
            )
            val responseCode = printData.receipt.paymentResponseData?.additionalData?.responseCode
            if (responseCode != null) {
                if (rejectionCodes.containsKey(responseCode)) {
                    val stringResId = rejectionCodes[responseCode]
                    stringResId?.let {
                        printBuilder.addRow(
                            "${context.getString(it)} : $responseCode",
                            TextStyle.BOLD,
                            Align.CENTER
                        )
                    }
                } else
                    printBuilder.addRow(
                        context.getString(R.string.slip_data_declined_code) + " $responseCode",
                        TextStyle.BOLD,
                        Align.CENTER
                    )
            }
            printBuilder.newline()
            printBuilder.addRow(printData.receipt.paymentResponseData?.additionalData?.cardApplicationName ?: "")
            printBuilder.addRow("ARQC: ${printData.receipt.paymentResponseData?.additionalData?.transactionCryptogram ?: ""}")
            printBuilder.addRow("TSI: ${printData.receipt.paymentResponseData?.additionalData?.tsi ?: ""}")
            printBuilder.newline()
            printBuilder.addRow(context.getString(R.string.slip_data_keep_receipt),
                align = Align.CENTER)
            printBuilder.addRow(context.getString(R.string.slip_data_footer_message),
                align = Align.CENTER)
        }
        // Trailing blank line that closes the slip in both branches.
        printBuilder.newline()
    }

    /**
     * Any unlisted code, including null, returns "EUR", so an unrecognised currency prints as
     * euros instead of showing its number.
     */
    private fun getCurrencyAbbreviationFromCode(currencyCode: Int?): String {
        return when (currencyCode) {
            978 -> "EUR"
            840 -> "USD"
            826 -> "GBP"
            124 -> "CAD"
            392 -> "JPY"
            156 -> "CNY"
            else -> "EUR"
        }
    }

    /**
     * Treats the amount as minor units: 1234 becomes "12.34", 5 becomes "0.05" and null becomes
     * "0.00". Dividing an integer by 100 is always exact, so setScale only pads to two decimals
     * and HALF_UP never changes a digit.
     */
    private fun getAmountConverted(transactionAmount: Int?): String =
        BigDecimal(transactionAmount ?: 0)
            .divide(BigDecimal(100))
            .setScale(2, RoundingMode.HALF_UP)
            .toPlainString()

    /**
     * Width is counted in characters. For example, a 20-character left part and a 19-character
     * right part get 9 spaces between them, making 48 characters. When the two parts together
     * reach 48 characters or more, they are joined by a single space and the line is longer than
     * 48.
     */
    private fun formatLeftRightAligned(left: String, right: String): String {
        val maxLineWidth = 48
        val spaceBetween = maxLineWidth - (left.length + right.length)
        return if (spaceBetween > 0) {
            left + " ".repeat(spaceBetween) + right
        } else {
            "$left $right"
        }
    }

}
