/*
 * Forwards parsing completion to parsingDone, giving it read and write access to the shared
 * completed flag.
 */
package com.torratix.ecrmodel.sync

import kotlin.jvm.internal.Ref

internal class ParsingDoneCallback(
    private val completed: Ref.BooleanRef,
    private val completion: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        InboundHttpSyncService.parsingDone({ completed.element }, { completed.element = it }, completion)
    }
}
