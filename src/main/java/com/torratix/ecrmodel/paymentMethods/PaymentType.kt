/*
 * Base class for a payment type, which supplies an id and two name string resources. Its pricing
 * and payment hooks default to passing the price through unchanged, reporting a zero error, and
 * having pay report success at once with completion(null). Subclasses override only what differs.
 */
package com.torratix.ecrmodel.paymentMethods

import androidx.annotation.StringRes
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import java.math.BigDecimal

abstract class PaymentType(protected val model: Model) {

    abstract val id: String

    @get:StringRes
    abstract val nameResourceId: Int

    @get:StringRes
    abstract val localizedNameResourceId: Int

    open fun getPaymentPrice(price: BigDecimal): BigDecimal {
        return price
    }

    open fun getPaymentPriceError(price: BigDecimal): BigDecimal {
        return BigDecimal.ZERO
    }

    open fun pay(receipt: ReceiptEntity,
                 price: BigDecimal,
                 paymentCurrencyCode: String?,
                 completion: (Error?) -> Unit) {

        completion.invoke(null)
    }

    override fun toString(): String {
        // Displays the name from localizedNameResourceId, not from nameResourceId, resolved
        // through the model.
        return model.getString(localizedNameResourceId)
    }
}
