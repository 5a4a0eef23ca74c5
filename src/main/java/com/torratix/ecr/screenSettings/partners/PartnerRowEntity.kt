/*
 * Wraps a PartnerEntity as a list row ordered by the base comparison, then by type, then by name,
 * then by company ID.
 */
package com.torratix.ecr.screenSettings.partners

import com.torratix.ecrmodel.entity.Entity
import com.torratix.ecrmodel.entity.partners.PartnerEntity

class PartnerRowEntity(val partnerEntity: PartnerEntity): Entity() {
    /**
     * Each later lambda runs only while the result is still 0, so the casts happen only after the
     * type check passed; a null name or company ID on this row yields -1.
     */
    override fun compareTo(other: Entity): Int = arrayOf(
        { super.compareTo(other) },
        { if (other !is PartnerRowEntity) -1 else 0 },
        { partnerEntity.name?.compareTo(((other as PartnerRowEntity).partnerEntity.name ?: "")) ?: -1 },
        { partnerEntity.companyId?.compareTo(((other as PartnerRowEntity).partnerEntity.companyId ?: "")) ?: -1 }

    ).fold(0) { acc, f -> if(acc != 0 ) acc else f() }
}
