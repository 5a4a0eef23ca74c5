package com.torratix.ecr.cro.printing.receipt

import com.torratix.ecrmodel.entity.receipt.ReceiptEntity

import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Builds the tax-authority verification link for a receipt QR code from the receipt's close time,
 * total and fiscal metadata.
 */
class QRCodeCro {

    private var link : String = ""

    fun getQrCodeLink(receipt : ReceiptEntity) : String {
        try {
            val sdf = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault())
            val datv = sdf.format(receipt.closedAt)
            val finalAmount = receipt.total.setScale(2, RoundingMode.HALF_EVEN)
            // Rounds to cents with HALF_EVEN and keeps the digits only, e.g. 12.345 becomes 12.34
            // and then "1234".
            val finalAmountString = finalAmount.unscaledValue().toString()
            var param = ""
            var value: String
            with(receipt.fisc_meta) {
                // A non-empty fik selects jir=fik; otherwise zki=issuerProtectionCode is used.
                if ((this?.get("fik") as String? ?: "").isEmpty()) {
                    param = "zki="
                    value = (this?.get("issuerProtectionCode") as String? ?: "")
                } else {
                    param = "jir="
                    value = (this?.get("fik") as String? ?: "")
                }
            }
            // With an empty value the link field is returned unchanged: empty on a new instance,
            // else an earlier call's link.
            if (value.isNotEmpty()) link = "https://porezna.gov.hr/rn?$param$value&datv=$datv&izn=$finalAmountString"
            return link
        } catch (e: NullPointerException) {
            e.printStackTrace()
            return ""
        }
    }
}
