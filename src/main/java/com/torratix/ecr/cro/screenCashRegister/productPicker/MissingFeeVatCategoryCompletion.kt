/*
 * Wraps a no-argument callback; invoking this object simply runs it.
 */
package com.torratix.ecr.cro.screenCashRegister.productPicker

private class MissingFeeVatCategoryCompletion(private val completion: () -> Unit): () -> Unit {

    override fun invoke() {
        completion.invoke()
    }
}
