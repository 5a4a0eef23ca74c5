package com.torratix.ecrmodel.entity.receipt

/**
 * Completion callback that ignores its result, used when no notification is wanted.
 */
internal object ReceiptProviderAddItem1 : (Boolean) -> Unit {
			override fun invoke(p1: Boolean) { }
		}
