/*
 * Item receipt line with its type fixed to ITEM. It adds a base rate, ingredient quantities keyed
 * by product id, a measuring unit, fee details and a position, and all of these start as null.
 */
package com.torratix.ecrmodel.entity.journalentry

import com.torratix.ecrmodel.EntityId
import java.math.BigDecimal

class ItemJournalEntryEntity() : ReceiptLineJournalEntryEntity() {

    override var type: JournalEntryType = JournalEntryType.ITEM

    var baseRate: BigDecimal? = null

    var ingredients: HashMap<EntityId, BigDecimal>? = null

    var minQuantity: BigDecimal? = null

    var measuringUnitId: String? = null

    var feeName: String? = null

    var fee: BigDecimal? = null

    var isFee: Boolean? = null

    var feeId: EntityId? = null

    var position: Int? = null

    var feeVatCategory: String? = null
}
