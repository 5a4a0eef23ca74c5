/*
 * Posts the transaction's success flag to the optional callback on the originating looper's
 * thread; a null callback does nothing.
 */
package com.torratix.ecrmodel.entity.receipt

import android.os.Handler
import android.os.Looper

internal class BulkDeleteReceiptsComplete internal constructor(
    val origLooper: Looper,
    val completion: ((Boolean) -> Unit)?

) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        Handler(origLooper).post { completion?.invoke(success) }
    }
}
