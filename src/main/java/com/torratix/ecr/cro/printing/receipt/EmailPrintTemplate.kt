/*
 * Only e-mail printouts are built here, and print does nothing. getEmailPrint turns the intent's
 * order id, copy flag, signature flag and currency into ReceiptPrintData. It renders the receipt
 * body and footer text through two print jobs and takes the company logo from config. It adds a QR
 * link unless bank transfer is the only payment kind. A missing order id, a missing receipt or a
 * blank currency makes it return null.
 */
package com.torratix.ecr.cro.printing.receipt

import android.content.Context
import android.content.Intent
import android.util.Log

import com.torratix.ecr.Application
import com.torratix.ecr.print.EmailReceiptPrintout
import com.torratix.ecr.print.PrintTemplate
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryEntity
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.jobs.ReceiptPrintData

class EmailPrintTemplate : PrintTemplate {

    override fun print(printer: PrinterEntity, context: Context, intent: Intent) {
        // Printing is not supported; this template only builds e-mail printouts
    }

    override fun getEmailPrint(printer: PrinterEntity, context: Context, intent: Intent): EmailReceiptPrintout? {
        val printType = createPrintData(context, intent) ?: return null

        // These are the payments labelled as bank transfer under either name. With payments
        // [Virman], this list has one entry and the next one is empty, so the QR link becomes
        // null. With [Virman, Cash], the next list holds Cash, so the link is kept.
        val referenceText: List<PaymentJournalEntryEntity> = printType.payments.filter { it.description == "Bank transfer" || it.description == "Virman" }
        // Both "Bank transfer" and "Virman" are excluded here, so neither counts as a
        // non-bank-transfer payment.
        val paymentsWithoutBankTransfer: List<PaymentJournalEntryEntity> = printType.payments.filter { it.description != "Bank transfer" && it.description != "Virman" }

        // The unchecked cast throws ClassCastException if the application is not an Application.
        // The logo lookup below uses a safe cast instead.
        val receiptJob = ReceiptPrintJob(context, printType, printer, (context.applicationContext as Application).formatterRegistry).text
        val footerJob = FooterPrintJob(context, printType, printer, (context.applicationContext as Application).formatterRegistry).text
        // No QR code when the receipt is paid by bank transfer only
        val qrCodeLink: String? = QRCodeCro().getQrCodeLink(printType.receipt).let { if (referenceText.isNotEmpty() && paymentsWithoutBankTransfer.isEmpty()) null else it }
        // The logo may be null if any part of the config chain is missing.
        val logo = (context.applicationContext as? Application)?.ecrModel?.configService?.config?.company?.logo
        return EmailReceiptPrintout(logo, receiptJob, footerJob, qrCodeLink)
    }

    private fun createPrintData(context: Context, intent: Intent): ReceiptPrintData? {
        val orderIdExtra = intent.getSerializableExtra("com.torratix.ecr.ExtraOrderId")
        val isCopy = intent.getBooleanExtra("com.torratix.ecr.ExtraIsCopy", false)
        val printSignature = intent.getBooleanExtra("com.torratix.ecr.ExtraPrintSignature", false)
        // The currency is required here. A null or blank value ends the build at the check below.
        val currency = intent.getStringExtra("com.torratix.ecr.PaidWithCurrency")

        if (orderIdExtra !is EntityId) {
            Log.i("ReceiptPrintTemplate", "Intent is missing order id")
            return null
        }

        val receipt = (context.applicationContext as Application).ecrModel.receiptProvider.get(orderIdExtra)
        if (receipt == null) {
            Log.d("ReceiptPrintTemplate", "Missing receipt")
            return null
        }
        if (currency.isNullOrBlank()) {
            Log.d("ReceiptPrintTemplate", "Missing currency")
            return null
        }

        val model = (context.applicationContext as Application).ecrModel
        return ReceiptPrintData.create(model, receipt, orderIdExtra, isCopy, printSignature, currency)
    }

    companion object {
        private const val TAG = "EmailPrintTemplate"
    }
}
