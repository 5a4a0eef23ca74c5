package com.torratix.ecrmodel.entity.actions

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.Entity
import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

class ActionEntity (
    override var _id: EntityId? = null,
    var name: String? = null,
    var active: Boolean? = null,
    var amount: BigDecimal? = null,
    var deleted: Boolean? = null,
    var actionEffectiveFrom: Date? = null,
    var actionEffectiveTo: Date? = null,
    var timeFrom: Date? = null,
    var timeTo: Date? = null,
    var actionType: ActionType? = null,
    var createdAt: Date? = null,
    var productId: EntityId? = null,
    var productGroupId: EntityId? = null,
    var partnerId: EntityId? = null,
    var paymentMethodId: String? = null,
    var productFreeId: EntityId? = null,
    var quantityBuy: BigDecimal? = null,
    var quantityFree: BigDecimal? = null,
    var automatic: Boolean? = null

): Entity(), Serializable {

    /**
     * Returns 0 only when ids match and every field below matches; otherwise -1, never a positive
     * value.
     */
    override fun compareTo(other: Entity): Int{
        val res = super.compareTo(other)
        if (res != 0) {
            return res
        }
        // A matching id on a non-ActionEntity already counts as equal.
        if (other !is ActionEntity) {
            return res
        }
        // If any of amount, name, active, automatic or actionType is null on this side, the safe
        // call yields null and the result is -1; a null amount, active, automatic or actionType on
        // the other side returns -1 at once. A null name on the other side is compared as an empty
        // string.
        if (amount?.compareTo(other.amount ?: return -1) == 0 &&
            name?.compareTo(other.name ?: "") == 0 &&
            active?.compareTo(other.active ?: return -1) == 0 &&
            automatic?.compareTo(other.automatic ?: return -1) == 0 &&
            actionType?.compareTo(other.actionType ?: return -1) == 0
        ) {
                if (productId != other.productId) return -1
                if (productGroupId != other.productGroupId) return -1
                if (actionEffectiveFrom != other.actionEffectiveFrom) return -1
                if (timeFrom != other.timeFrom) return -1
                if (timeTo != other.timeTo) return -1
                if (actionEffectiveTo != other.actionEffectiveTo) return -1
                if (partnerId != other.partnerId) return -1
                if (paymentMethodId != other.paymentMethodId) return -1
                if (productFreeId != other.productFreeId) return -1
                // Uses BigDecimal equals, so scale matters: 1.0 and 1.00 differ here, unlike the
                // compareTo used for amount.
                if (quantityBuy != other.quantityBuy) return -1
                if (quantityFree != other.quantityFree) return -1
            return 0
        }
        return -1
    }
}
