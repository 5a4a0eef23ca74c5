/*
 * Builds the closing section of a receipt as printable text. The constructor resolves strings
 * through a context localized to the print data's default locale and writes rows into the
 * inherited printBuilder. It then stores the finalized text, so prepareFooter must run first
 * because finalizeText works on rows already added.
 */
package com.torratix.ecr.cro.printing.receipt

import android.content.Context

import com.torratix.ecr.FormatterRegistry
import com.torratix.ecr.SharedPreferencesUtils
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.printing.PosJobCommon
import com.torratix.ecr.utils.LocalizedContext
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.print.jobs.EscPrintBuilderRow
import com.torratix.ecrmodel.print.jobs.ReceiptPrintData

class FooterPrintJob(context: Context, printData: ReceiptPrintData, printerEntity: PrinterEntity, formatters: FormatterRegistry) :
    PosJobCommon(printerEntity, formatters, context) {

  init {
    prepareFooter(LocalizedContext(context, printData.defaultLocale), printData.receipt)
    text = finalizeText()
  }

  private fun prepareFooter(context: Context, receipt: ReceiptEntity) {
    // Only a cancellation that does not also return goods gets the reason label, two blank lines
    // and a full-width underscore rule, e.g. 32 underscores when charsPerLine is 32.
    if (receipt.cancelsReceiptId != null && receipt.returnsGoodsFromId == null) {
      val canceledReceiptReason = context.getString(R.string.print_lbl_canceled_receipt_reason)
      printBuilder.addRow(canceledReceiptReason)
      printBuilder.newline()
      printBuilder.newline()
      printBuilder.addRow("".padEnd(printBuilder.charsPerLine.toInt(), '_'))
    }
    val footerUrlHr = context.getString(R.string.print_footer_url_hr)
    printBuilder.newline()
    // Configured footer lines print centered, in the order returned, before the localized URL line
    // and three trailing blank lines.
    for (s in SharedPreferencesUtils.getFooters(context)) {
      printBuilder.addRow(s, align = EscPrintBuilderRow.Align.CENTER)
    }
    printBuilder.addRow(footerUrlHr, align = EscPrintBuilderRow.Align.CENTER)
    printBuilder.newline()
    printBuilder.newline()
    printBuilder.newline()
  }
}
