/*
 * Completion handler that forwards the stored journal entry id, ignoring the committed flag, so it
 * reports even when nothing was committed.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId

internal class TipJournalSavedCallback(
    private val completion: (EntityId) -> Unit,
    private val id: EntityId
) : (Boolean) -> Unit {

    override fun invoke(committed: Boolean) =
        completion(id)
}
