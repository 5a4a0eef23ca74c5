package com.torratix.ecrmodel.sync

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

/** Records the parsing result and releases the waiting latch. */
internal class ParsingSuccessRecorder(
    private val success: Ref.BooleanRef,
    private val latch: CountDownLatch,
) : (Boolean) -> Unit {
    /**
     * The result must be stored before countDown, so the thread released by the latch reads the
     * final value.
     */
    override fun invoke(ok: Boolean) {
        success.element = ok
        latch.countDown()
    }
}
