/*
 * Turns a print intent for an order into one combined receipt job and hands it to the
 * application's print service. print first builds ReceiptPrintData through createPrintData. It
 * then decides whether a QR code belongs on the receipt, using the payments, the company's VAT
 * status, the year and the configuration, and picks one of three branches by printer
 * configuration. Each branch renders its QR bitmap up front, then in a main-thread coroutine lists
 * logo, receipt body, QR, footer and optional 7Pay jobs in that fixed order inside a
 * TotalReceiptPrintJob. The helpers decode the base64 logo, draw QR codes with ZXing and left-pad
 * bitmaps to place them on the paper.
 */
package com.torratix.ecr.cro.printing.receipt

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.util.Base64
import android.util.Log

import com.torratix.ecr.Application
import com.torratix.ecr.print.EmailReceiptPrintout
import com.torratix.ecr.print.PrintTemplate
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.PrinterConfigurations
import com.torratix.ecrmodel.print.jobs.BitmapsJob
import com.torratix.ecrmodel.print.jobs.ESCPosPrintJob
import com.torratix.ecrmodel.print.jobs.ReceiptPrintData
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.io.ByteArrayInputStream
import java.util.Calendar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Implements PrintTemplate for receipts; getEmailPrint yields nothing, so only the paper path
 * produces output.
 */
class ReceiptPrintTemplate : PrintTemplate {

    companion object {
        const val TAG = "ReceiptPrintTemplate"

        const val DEFAULT_IS_COPY = false
        const val DEFAULT_PRINT_SIGNATURE = false
        const val DEFAULT_SLIP_DELAY = 1000L
        const val DEFAULT_PADDING_WIDE_PRINTER = 80
        const val BLUETOOTH_PADDING_NARROW_PRINTER = 80
        const val DEFAULT_PADDING_NARROW_PRINTER = 72
        /**
         * Edge length in pixels of the square logo after scaling; every branch of print scales the
         * company logo to 400 by 400.
         */
        private const val WIDE_PRINTER_LOGO_SIZE = 400 * 1

        const val NARROW_PRINTER_QR_CODE_WIDTH = 256
        const val WIDE_PRINTER_QR_CODE_WIDTH = 400
        /**
         * From this calendar year on, the QR code is no longer dropped for non-VAT, unfiscalized
         * receipts, even when the configuration flag is off.
         */
        const val FISCALIZATION_2_YEAR = 2026
    }

    /**
     * Returns as soon as the coroutine is launched; printing happens later on the main dispatcher,
     * so callers get no result or error from the print itself.
     */
    override fun print(printer: PrinterEntity, context: Context, intent: Intent) {
        // Without an order id, a receipt or a currency there is nothing to print, and the method
        // ends without output (createPrintData only logs the reason).
        val printData = createPrintData(context, intent) ?: return

        var shouldPrintQrCode = true

        // Payments are grouped by their description text; "Bank transfer" counts neither as Virman
        // nor as other, so it never changes the QR decision.
        val virmanPayments = printData.payments.filter { it.description == "Virman" }
        // Example: payments described "Virman" and "Bank transfer" leave this list empty, while
        // "Virman" plus "Cash" put "Cash" here.
        val otherPayments = printData.payments.filter { it.description != "Bank transfer" && it.description != "Virman" }

        // A null isVatPayer is treated the same as not being a VAT payer.
        val isVatPayer = printData.company.isVatPayer == true
        val year = Calendar.getInstance().get(Calendar.YEAR)
        val fiscalization2Enabled =
            (context.applicationContext as Application).ecrModel.configService.config.fiscalization.fiscalization2Enabled == true
        // Either the current year reaching FISCALIZATION_2_YEAR or the configuration flag turns
        // this on; a null flag counts as off.
        val fiscalization2Active =
            year >= FISCALIZATION_2_YEAR || fiscalization2Enabled

        // Receipts paid only by Virman, optionally together with bank transfer, never get a QR
        // code, whatever their fiscalization or VAT status.
        if (virmanPayments.isNotEmpty() && otherPayments.isEmpty()) {
            shouldPrintQrCode = false
        } else {
            // Otherwise the QR code is dropped only when all three hold: fiscalization 2 inactive,
            // company not a VAT payer, and the receipt not marked fiscalized (null counts as not
            // fiscalized). Example: year 2025, flag off, non-VAT company and fiscalized null give
            // no QR; the same receipt in 2026 gets one.
            if (!fiscalization2Active && !isVatPayer && printData.receipt.fiscalized != true) {
                shouldPrintQrCode = false
            }
        }

        val formatterRegistry =
            (context.applicationContext as Application).formatterRegistry

        // These jobs are built once here and shared by whichever branch runs; they are placed into
        // the job list later, inside the coroutine.
        val receiptPrintJob = ReceiptPrintJob(context, printData, printer, formatterRegistry, true)
        val footerPrintJob = FooterPrintJob(context, printData, printer, formatterRegistry)
        val additional7Pay = Additional7PayInfoPrintJob(context, printData, printer, formatterRegistry);

        val logoPrintJob = createLogo(context, printer)

        Log.v(TAG, "Trying to print")

        // The service may be null; each branch calls print with ?., so with no service connection
        // the assembled job is simply not sent.
        val printerService =
            (context.applicationContext as Application).ecrModel.printServiceConnection.service

        // Three layouts are chosen by configuration: SWIFT_PRINTER here, the two OCPP_M03 variants
        // next, and every other printer in the last branch.
        if (printer.configuration != null && printer.configuration == PrinterConfigurations.SWIFT_PRINTER) {
            val job = Job()
            // A new Job and scope on Dispatchers.Main are made per call and not kept anywhere, so
            // nothing outside can cancel the launched work.
            val scope = CoroutineScope(job + Dispatchers.Main)
            // createQrCode returns null when the link is empty, which leaves the QR job below with
            // an empty bitmap list.
            var qrString = QRCodeCro().getQrCodeLink(printData.receipt)
            val qrBitmap = createQrCode(qrString, printer)
            scope.launch {

                val bitmaps: ArrayList<Bitmap> = ArrayList()
                val application = context.applicationContext as? Application
                val logo = application?.ecrModel?.configService?.config?.company?.logo
                // Create and print logo if exists
                val logoJob = if (!logo.isNullOrEmpty()) {
                    // In this branch the logo is scaled to 400 by 400 and added without left
                    // padding, both on 576-dot printers and on all others.
                    if (printer.configuration?.width != null && 576L == printer.configuration?.width?.dotsPerLine) {
                        val logoBitmap = getBitmap(logo)
                        val scaledLogo = logoBitmap?.let {
                            Bitmap.createScaledBitmap(
                                it,
                                WIDE_PRINTER_LOGO_SIZE,
                                WIDE_PRINTER_LOGO_SIZE,
                                true
                            )
                        }
                        scaledLogo?.let { bitmaps.add(it) }
                        // The spread into arrayListOf builds a fresh list, so the job does not
                        // hold the local bitmaps list itself.
                        BitmapsJob(printer, arrayListOf(*bitmaps.toTypedArray()), context)
                    } else {
                        val logoBitmap = getBitmap(logo)
                        val scaledLogo = logoBitmap?.let {
                            Bitmap.createScaledBitmap(
                                it,
                                WIDE_PRINTER_LOGO_SIZE,
                                WIDE_PRINTER_LOGO_SIZE,
                                true
                            )
                        }
                        scaledLogo?.let { bitmaps.add(it) }
                        BitmapsJob(printer, arrayListOf(*bitmaps.toTypedArray()), context)
                    }
                } else {
                    null
                }

                // Create and print QR code

                val printListJob: ArrayList<ESCPosPrintJob> = arrayListOf()

                val qrBitmaps: ArrayList<Bitmap> = ArrayList()

                qrBitmap?.let { qrBitmaps.add(it) }

                // The SWIFT branch always builds the QR job, but adds it only when shouldPrintQrCode
                // allows it. This job is also the only one created with isQrCode = true.
                val qrJob =
                    BitmapsJob(printer, arrayListOf(*qrBitmaps.toTypedArray()), context, isQrCode = true)

                // Jobs print in list order: logo if present, receipt body, QR when allowed,
                // footer, then the 7Pay block.
                if (logoJob != null) {
                    printListJob.add(logoJob)
                }
                printListJob.add(receiptPrintJob)
                if (shouldPrintQrCode)
                    printListJob.add(qrJob)
                printListJob.add(footerPrintJob)
                // The 7Pay information block is added only when the receipt carries payment
                // response data.
                printData.receipt.paymentResponseData?.let { printListJob.add(additional7Pay) }

                val totalReceiptPrintJob = TotalReceiptPrintJob(
                    printer, context,
                    printListJob
                )


                // The async is awaited at once, so inside the coroutine it acts like a direct call
                // made after the list is complete.
                val printTask = async { printerService?.print(totalReceiptPrintJob) }
                printTask.await()
            }
        } else {
            // Both OCPP_M03 variants get a fixed 200-pixel QR from createQrCodeBluetooth instead
            // of the width-dependent one.
            if (printer.configuration != null && printer.configuration == PrinterConfigurations.OCPP_M03 ||
                printer.configuration != null && printer.configuration == PrinterConfigurations.OCPP_M03_HHW_UART
            ) {
                val job = Job()
                val scope = CoroutineScope(job + Dispatchers.Main)
                val qrString = QRCodeCro().getQrCodeLink(printData.receipt)
                val qrBitmap = createQrCodeBluetooth(qrString, printer)
                scope.launch {
                    // Create and print logo if exists
                    val printListJob: ArrayList<ESCPosPrintJob> = arrayListOf()
                    val bitmaps: ArrayList<Bitmap> = ArrayList()

                    val application = context.applicationContext as? Application
                    val logo = application?.ecrModel?.configService?.config?.company?.logo
                    if (!logo.isNullOrEmpty()) {
                        // On 576-dot printers the logo is centred with left padding derived from
                        // charsPerLine; otherwise it is added unpadded at its scaled size.
                        if (printer.configuration?.width != null && 576L == printer.configuration?.width?.dotsPerLine) {
                            val logoBitmap = getBitmap(logo)
                            val charsPerLineReal = printer.configuration?.width?.charsPerLine ?: 32L
                            // Approximates paper width as 12 dots per character; charsPerLine 48
                            // gives 576, and 32 is used when charsPerLine is missing.
                            val paperWidth = charsPerLineReal * 1 * 12L
                            val scaledLogo = logoBitmap?.let {
                                Bitmap.createScaledBitmap(
                                    it,
                                    WIDE_PRINTER_LOGO_SIZE,
                                    WIDE_PRINTER_LOGO_SIZE,
                                    true
                                )
                            }
                            // Centres the 400-pixel logo: for a width of 576 the padding is (576 -
                            // 400) / 2 = 88, giving a 488-pixel-wide bitmap.
                            val paddingLeft =
                                ((paperWidth - WIDE_PRINTER_LOGO_SIZE) / 2).toInt()
                            val value = scaledLogo?.let { addPaddingLeftForBitmap(it, paddingLeft) }
                            value?.let { bitmaps.add(it) }
                            printListJob.add(
                                BitmapsJob(
                                    printer,
                                    arrayListOf(*bitmaps.toTypedArray()),
                                    context
                                )
                            )
                        } else {
                            val logoBitmap = getBitmap(logo)
                            val scaledLogo = logoBitmap?.let {
                                Bitmap.createScaledBitmap(
                                    it,
                                    WIDE_PRINTER_LOGO_SIZE,
                                    WIDE_PRINTER_LOGO_SIZE,
                                    true
                                )
                            }
                            scaledLogo?.let { bitmaps.add(it) }
                            printListJob.add(
                                BitmapsJob(
                                    printer,
                                    arrayListOf(*bitmaps.toTypedArray()),
                                    context
                                )
                            )
                        }
                    }
                    // Here the receipt body follows the logo before the QR job is even built, and
                    // unlike the SWIFT branch the QR job is not flagged isQrCode.
                    printListJob.add(receiptPrintJob)
                    // Create and print QR code
                    val qrBitmaps: ArrayList<Bitmap> = ArrayList()

                    qrBitmap?.let { qrBitmaps.add(it) }

                    val qrJob =
                        BitmapsJob(printer, arrayListOf(*qrBitmaps.toTypedArray()), context)

                    if (shouldPrintQrCode)
                        printListJob.add(qrJob)
                    printListJob.add(footerPrintJob)

                    printData.receipt.paymentResponseData?.let { printListJob.add(additional7Pay) }

                    val totalReceiptPrintJob = TotalReceiptPrintJob(
                        printer, context,
                        printListJob
                    )


                    val printTask = async { printerService?.print(totalReceiptPrintJob) }
                    printTask.await()
                }
            } else {
                // Branch for all remaining configurations: same logo centring as the OCPP branch,
                // but the QR comes from createQrCode, whose size and padding depend on dotsPerLine
                // and printer model.
                val job = Job()
                val scope = CoroutineScope(job + Dispatchers.Main)
                val qrString = QRCodeCro().getQrCodeLink(printData.receipt)
                val qrBitmap = createQrCode(qrString, printer)
                scope.launch {
                    // Create and print logo if exists
                    val bitmaps: ArrayList<Bitmap> = ArrayList()

                    val printListJob: ArrayList<ESCPosPrintJob> = arrayListOf()
                    val application = context.applicationContext as? Application
                    val logo = application?.ecrModel?.configService?.config?.company?.logo
                    if (!logo.isNullOrEmpty()) {
                        if (printer.configuration?.width != null && 576L == printer.configuration?.width?.dotsPerLine) {
                            val logoBitmap = getBitmap(logo)
                            val charsPerLineRealLine =
                                printer.configuration?.width?.charsPerLine ?: 32L
                            val paperWidth = charsPerLineRealLine * 1 * 12L
                            val scaledLogo = logoBitmap?.let {
                                Bitmap.createScaledBitmap(
                                    it,
                                    WIDE_PRINTER_LOGO_SIZE,
                                    WIDE_PRINTER_LOGO_SIZE,
                                    true
                                )
                            }
                            val paddingLeft =
                                ((paperWidth - WIDE_PRINTER_LOGO_SIZE) / 2).toInt()
                            val value = scaledLogo?.let { addPaddingLeftForBitmap(it, paddingLeft) }
                            value?.let { bitmaps.add(it) }
                            printListJob.add(
                                BitmapsJob(
                                    printer,
                                    arrayListOf(*bitmaps.toTypedArray()),
                                    context
                                )
                            )
                        } else {
                            val logoBitmap = getBitmap(logo)
                            val scaledLogo = logoBitmap?.let {
                                Bitmap.createScaledBitmap(
                                    it,
                                    WIDE_PRINTER_LOGO_SIZE,
                                    WIDE_PRINTER_LOGO_SIZE,
                                    true
                                )
                            }
                            scaledLogo?.let { bitmaps.add(it) }
                            printListJob.add(
                                BitmapsJob(
                                    printer,
                                    arrayListOf(*bitmaps.toTypedArray()),
                                    context
                                )
                            )
                        }
                    }
                    printListJob.add(receiptPrintJob)
                    // Create and print QR code

                    val qrBitmaps: ArrayList<Bitmap> = ArrayList()

                    qrBitmap?.let { qrBitmaps.add(it) }

                    val qrJob =
                        BitmapsJob(printer, arrayListOf(*qrBitmaps.toTypedArray()), context)

                    if (shouldPrintQrCode)
                        printListJob.add(qrJob)
                    printListJob.add(footerPrintJob)
                    printData.receipt.paymentResponseData?.let { printListJob.add(additional7Pay) }

                    val totalReceiptPrintJob = TotalReceiptPrintJob(
                        printer, context,
                        printListJob
                    )


                    val printTask = async { printerService?.print(totalReceiptPrintJob) }
                    printTask.await()
                }
            }
        }

    }

    /**
     * Strips a PNG or JPEG data-URL prefix so only the base64 payload remains; any other prefix is
     * left in and passed to the decoder as is.
     */
    fun getBitmap(image: String): Bitmap? {
        var logo = image.replace("data:image/png;base64,", "")
        logo = logo.replace("data:image/jpeg;base64,", "")
        return base64ToBitMap(logo)
    }

    /**
     * Yields null either when decoding throws, for example on malformed base64, or when
     * BitmapFactory cannot read the bytes as an image, which it reports by returning null rather
     * than throwing.
     */
    private fun base64ToBitMap(image: String): Bitmap? {
        return try {
            val imageAsBytes: ByteArray = Base64.decode(image, Base64.DEFAULT)
            BitmapFactory.decodeStream(ByteArrayInputStream(imageAsBytes))
        } catch (e: java.lang.Exception) {
            // Logs under the tag "LogoPrintJob" rather than TAG, so these errors appear under that
            // tag.
            Log.e("LogoPrintJob", "Can't covert string to bitmap " + e.message)
            null
        }
    }

    /**
     * Creates a logo print job from the company's logo in the application configuration.
     * If the logo is not found, the job is created with a null logo string.
     *
     * @param context The context from which the application is accessed to retrieve the company's logo configuration.
     * @param printer The printer the logo job is created for.
     * @return The job created by LogoPrintJob.createLogoJob.
     */
    private fun createLogo(context: Context, printer: PrinterEntity): BitmapsJob {
        val application = context.applicationContext as? Application
        val logo = application?.ecrModel?.configService?.config?.company?.logo
        return LogoPrintJob.createLogoJob(printer, logo, context)
    }

    /**
     * Encodes the given link into a QR code bitmap using the QRCodeWriter.
     * The size depends on the printer width, and for most printers padding is added
     * to the left of the QR code bitmap to adjust the print layout.
     *
     * @return A Bitmap object representing the generated QR code, or null if the link is empty.
     */
    private fun createQrCode(qrCodeUrl: String, printerEntity: PrinterEntity): Bitmap? {
        if (qrCodeUrl.isNotEmpty()) {
            // 400 pixels for 576-dot printers, 256 for all others, including when configuration is
            // null.
            val size: Int = (if (printerEntity.configuration != null && 576L == printerEntity.configuration?.width?.dotsPerLine) WIDE_PRINTER_QR_CODE_WIDTH else NARROW_PRINTER_QR_CODE_WIDTH)
            val errorCorrectionLevelMapForQrCode: HashMap<EncodeHintType, Any?> = HashMap()
            // Low error correction needs fewer modules for the same text, so each module is larger
            // at a fixed pixel size.
            errorCorrectionLevelMapForQrCode[EncodeHintType.ERROR_CORRECTION] =
                ErrorCorrectionLevel.L
            // Only the 256-pixel code drops ZXing's default quiet zone; the 400-pixel code keeps
            // its margin inside the bitmap.
            if (size == NARROW_PRINTER_QR_CODE_WIDTH) {
                errorCorrectionLevelMapForQrCode[EncodeHintType.MARGIN] = 0
            }
            val bitmap: BitMatrix =
                QRCodeWriter().encode(qrCodeUrl,
                    BarcodeFormat.QR_CODE,
                    size, size,
                    errorCorrectionLevelMapForQrCode
                )

            var qrcode =
                Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

            // Copies the BitMatrix cell by cell into an ARGB bitmap, set cells black and the rest
            // white, with i as x and j as y.
            for (i in 0 until size) {
                for (j in 0 until size) {
                    qrcode.setPixel(i, j, if (bitmap.get(i, j)) Color.BLACK else Color.WHITE)
                }
            }
            // 576-dot printers get 80 pixels of left padding, 480 wide in total; others get 72,
            // 328 wide, except OCOM_OCPP582, RONTGA_RPP02 and SWIFT_PRINTER, which keep the
            // unpadded 256-pixel code.
            if ((printerEntity.configuration != null && 576L == printerEntity.configuration?.width?.dotsPerLine)) {
                qrcode = addPaddingLeftForBitmap(qrcode, DEFAULT_PADDING_WIDE_PRINTER)
            } else {
                if (printerEntity.configuration != null && printerEntity.configuration == PrinterConfigurations.OCOM_OCPP582 || printerEntity.configuration != null && printerEntity.configuration == PrinterConfigurations.RONTGA_RPP02 || printerEntity.configuration != null && printerEntity.configuration == PrinterConfigurations.SWIFT_PRINTER
                ) {

                } else {
                    qrcode = addPaddingLeftForBitmap(qrcode, DEFAULT_PADDING_NARROW_PRINTER)
                }
            }
            return qrcode
        } else {
            return null
        }
    }

    /**
     * Fixed 200-pixel QR for the OCPP_M03 branch, with no quiet zone and the link encoded as
     * UTF-8.
     */
    private fun createQrCodeBluetooth(qrCodeUrl: String, printer: PrinterEntity): Bitmap? {
        if ( qrCodeUrl.isNotEmpty()) {
            val size: Int = 200
            val errorCorrectionLevelMapForQrCode: HashMap<EncodeHintType, Any?> = HashMap()
            errorCorrectionLevelMapForQrCode[EncodeHintType.ERROR_CORRECTION] =
                ErrorCorrectionLevel.L
            errorCorrectionLevelMapForQrCode[EncodeHintType.MARGIN] = 0
            errorCorrectionLevelMapForQrCode[EncodeHintType.CHARACTER_SET] = "UTF-8"
            val bitmap: BitMatrix =
                QRCodeWriter().encode(qrCodeUrl,
                    BarcodeFormat.QR_CODE,
                    size, size,
                    errorCorrectionLevelMapForQrCode
                )

            var qrcode =
                Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

            for (i in 0 until size) {
                for (j in 0 until size) {
                    qrcode.setPixel(i, j, if (bitmap.get(i, j)) Color.BLACK else Color.WHITE)
                }
            }

            // OCPP_M03_HHW_UART still passes through addPaddingLeftForBitmap with zero padding,
            // giving a same-size copy; the other variant gets 80 pixels, 280 wide in total.
            if (printer.configuration == PrinterConfigurations.OCPP_M03_HHW_UART) {
                qrcode = addPaddingLeftForBitmap(qrcode, 0)
            } else {
                qrcode = addPaddingLeftForBitmap(qrcode, BLUETOOTH_PADDING_NARROW_PRINTER)
            }

            return qrcode
        }
        else {
            return null
        }

    }


    /**
     * Returns a new bitmap widened by paddingLeft and leaves the source untouched; the added strip
     * is white and the source is drawn starting at x = paddingLeft.
     */
    fun addPaddingLeftForBitmap(bitmap: Bitmap, paddingLeft: Int): Bitmap {
        val newImg =
            Bitmap.createBitmap(bitmap.width + paddingLeft, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(newImg)
        // Fills white first so the padding prints blank; a newly created ARGB bitmap otherwise
        // starts transparent.
        canvas.drawColor(Color.WHITE)

        canvas.drawBitmap(
            bitmap,
            paddingLeft.toFloat(),
            0f,
            null
        )
        return newImg
    }

    /**
     * Generates a ReceiptPrintData object from the provided context and intent.
     * This method extracts necessary information from the Intent to construct an object
     * that encapsulates all the data required for printing a receipt, including order details,
     * copy status, and signature inclusion. It also checks for the presence of a currency identifier.
     *
     * @param context The context used here to access ECR (Electronic Cash Register) model elements such as the receipt provider.
     * @param intent The intent from which the data required for creating print data is extracted. It should contain the order ID,
     *               copy status, signature inclusion flag, and currency details.
     * @return A ReceiptPrintData object containing all the necessary information for the receipt,
     *         or null if the order ID, the receipt or the currency is missing or invalid.
    */
    private fun createPrintData(context: Context, intent: Intent) : ReceiptPrintData? {
        // Only an EntityId passes the check below; a missing extra or any other serializable type
        // ends the method with null.
        val orderId = intent.getSerializableExtra("com.torratix.ecr.ExtraOrderId")
        val isReceiptCopy = intent.getBooleanExtra("com.torratix.ecr.ExtraIsCopy", DEFAULT_IS_COPY)
        val printSignature = intent.getBooleanExtra("com.torratix.ecr.ExtraPrintSignature", DEFAULT_PRINT_SIGNATURE)
        val currencyId = intent.getStringExtra("com.torratix.ecr.PaidWithCurrency")

        if (orderId !is EntityId) {
            Log.i(TAG, "Intent is missing order id")
            return null
        }

        // Checks run in order: order id, then receipt lookup, then currency, so a missing receipt
        // is logged even when the currency is also missing.
        val receipt = (context.applicationContext as Application).ecrModel.receiptProvider.get(orderId)
        if (receipt != null) {
            // A blank currency string is rejected just like a null one.
            return if (!currencyId.isNullOrBlank()) {
                ReceiptPrintData.create(
                    (context.applicationContext as Application).ecrModel,
                    receipt,
                    orderId,
                    isReceiptCopy,
                    printSignature,
                    currencyId)
            } else {
                Log.d(TAG, "Missing currency")
                null
            }

        } else {
            Log.d(TAG, "Missing receipt")
            return null
        }
    }

    /**
     * Always returns null, so this template offers no email version of the receipt.
     */
    override fun getEmailPrint(
        printer: PrinterEntity,
        context: Context,
        intent: Intent)
        : EmailReceiptPrintout? = null
}
