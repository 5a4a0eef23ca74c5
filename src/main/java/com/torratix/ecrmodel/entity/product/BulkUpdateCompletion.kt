package com.torratix.ecrmodel.entity.product

import android.os.Handler
import android.os.Looper

import com.torratix.ecrmodel.ECRError

internal class BulkUpdateCompletion(
	private val origLooper: Looper,
	private val completion: (error: ECRError?) -> Unit
): (Boolean) -> Unit {
	/**
	 * Posts the callback to the caller's looper, so it runs on the thread that started the update.
	 */
	override fun invoke(success: Boolean) {
		val handler = Handler(origLooper)
		handler.post { completion(null) }
	}
}
