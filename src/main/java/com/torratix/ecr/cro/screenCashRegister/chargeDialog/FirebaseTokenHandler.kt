/*
 * Takes the token delivered by cro.getFirebaseToken and either aborts the charge or starts the
 * hash check. A non-null token overwrites the one stored on the fragment, and the stored value is
 * what gets checked and sent. An empty stored token clears the receipt flag, shows an error dialog
 * and reports false. Otherwise one timestamp feeds both the payment JSON and the transaction ID,
 * the JSON is hashed, and the ID and hash are posted. HashCheckResponseHandler receives the result
 * along with the same callback.
 */
package com.torratix.ecr.cro.screenCashRegister.chargeDialog

import android.util.Log
import com.torratix.ecr.Application
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.api.VolleyRequestManager
import com.torratix.ecrmodel.api.APIEndpoints
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FirebaseTokenHandler(
    private val cro: ChargeDialogFragmentCro,
    private val callback: (Boolean) -> Unit,
    private val receipt: ReceiptEntity,
    private val softPosSplitAmount: BigDecimal,
    private val paymentMethod: PaymentMethod
) : (String?) -> Unit {
    
    override fun invoke(token: String?) {
        token?.let { cro.firebaseToken = it }

        // A null argument still passes this check when an earlier token is already stored on the
        // fragment.
        if (cro.firebaseToken.isEmpty()) {
            Log.e("ChargeDialogFragmentCro", "Token is null or empty, cannot proceed")
            cro.clearFlagOnMarkedReceipt()
            // The dialog is posted to the UI thread, and callback(false) runs right after without
            // waiting for it.
            cro.requireActivity().runOnUiThread {
                cro.showSoftPosDialog(cro.getString(R.string.error))
            }
            callback(false)
            return
        }

        val url = APIEndpoints.sendHashValue()
        val bearerToken = cro.firebaseToken
        val dateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.getDefault()).format(Date())
        // Generate JSON payload
        val paymentRequestData = cro.createPaymentRequestJson(dateTime, receipt, softPosSplitAmount)
        val transactionID = cro.generateTransactionID(dateTime, receipt)

        // Generate hash of the payload
        val hashValue = cro.generateHashFromRequest(paymentRequestData)

        // Build and send request
        val request = BodyCheckHash(transactionID, hashValue)
        val softPOSBaseUrlCheckHash = (cro.context?.applicationContext as? Application)?.softPOSBaseUrlCheckHash ?: ""
        // Without a context no request is sent, and the callback is never called.
        cro.context?.let {
            VolleyRequestManager.getInstance(it).post(
                baseUrl = softPOSBaseUrlCheckHash,
                path = url,
                body = request,
                apiKey = bearerToken,
                callback = HashCheckResponseHandler(
                    cro = cro,
                    paymentMethod = paymentMethod,
                    paymentRequestData = paymentRequestData,
                    callback = callback
                )
            )
        }
    }
}
