/*
 * Callback through which a closing compound product dialog returns its ingredient quantities,
 * keyed by entity id.
 */
package com.torratix.ecr.screenWarehouse.products

import com.torratix.ecrmodel.EntityId
import java.math.BigDecimal
import java.util.HashMap

interface CompoundProductDialogFragmentDelegate {
    fun onCompoundDialogClosed(ingredients: HashMap<EntityId, BigDecimal>)
}
