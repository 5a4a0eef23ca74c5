/*
 * Acts as a per-payment callback that writes any reported error into a shared reference and resets
 * the shared amount to the full price. Calls without an error leave both references unchanged, and
 * a later error overwrites an earlier one.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import java.math.BigDecimal
import kotlin.jvm.internal.Ref

internal class MultiPaymentErrorCollector(
    private val multiPaymentError: Ref.ObjectRef<Error?>,
    private val amount: Ref.ObjectRef<BigDecimal?>,
    private val price: BigDecimal
) : (EntityId?, Error?) -> Unit {
    override fun invoke(id: EntityId?, error: Error?) {
        error?.let {
            multiPaymentError.element = it
            amount.element = price // on failure, fall back to the full price
        }
    }
}
