/*
 * Passes a Boolean result through to another completion callback.
 */
package com.torratix.ecrmodel.entity.receipt

/**
 * Forwards the result unchanged to the wrapped completion.
 */
internal class ForwardAddItemResult(private val completion: (Boolean) -> Unit) : (Boolean) -> Unit {
				override fun invoke(value: Boolean) { completion(value) }
			}
