/*
 * Stores a returned id and error into shared refs so the caller holding those refs can read the
 * result afterwards.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import kotlin.jvm.internal.Ref

internal class StoreResponseCallback(
    private val paymentId: Ref.ObjectRef<EntityId?>,
    private val errorResult: Ref.ObjectRef<Error?>
) : (EntityId?, Error?) -> Unit {

    override fun invoke(resultId: EntityId?, error: Error?) {
        // Each call overwrites both refs, including with nulls.
        paymentId.element = resultId
        errorResult.element = error
    }
}
