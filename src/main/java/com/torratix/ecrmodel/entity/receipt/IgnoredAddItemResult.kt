/*
 * Ignores the result of adding an item.
 */
package com.torratix.ecrmodel.entity.receipt

/**
 * Completion callback that ignores its result, used when no notification is wanted.
 */
internal object IgnoredAddItemResult : (Boolean) -> Unit {
			override fun invoke(success: Boolean) { }
		}
