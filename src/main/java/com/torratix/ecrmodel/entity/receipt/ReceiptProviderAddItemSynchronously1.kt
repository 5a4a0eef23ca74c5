package com.torratix.ecrmodel.entity.receipt

/**
 * Completion callback that ignores its result, for callers that need no notification.
 */
internal object ReceiptProviderAddItemSynchronously1 : (Boolean) -> Unit {
        override fun invoke(p1: Boolean) { }
    }
