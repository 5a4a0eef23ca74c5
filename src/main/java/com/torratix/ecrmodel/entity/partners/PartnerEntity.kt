/*
 * Holds a business partner as mutable, all-nullable fields and builds display labels from them.
 * getPartnerNameAndVatId joins name, VAT id and address when a VAT id is present, and otherwise
 * falls back to toString, which gives only the name.
 */
package com.torratix.ecrmodel.entity.partners

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.Entity
import java.io.Serializable
import java.util.Date

class PartnerEntity(
    override var _id: EntityId? = null,
    var createdAt: Date? = null,
    var name: String? = null,
    var companyId: String? = null,
    var isClient: Boolean? = null,
    var isSupplier: Boolean? = null,
    var vatId: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var email: String? = null,
    var addressLine1: String? = null,
    var city: String? = null,
    var zipCode: String? = null,
    var isVatPayer: Boolean? = null,
    var deleted: Boolean? = null,
    var birthDate: Date? = null,
    var phone: String? = null,
    var companyInformation: String? = null,
    var identityId: String? = null,
    var clientType: ClientType? = null,
    var companyType: CompanyType? = null
) : Entity(), Serializable {


    fun getPartnerNameAndVatId(): String {
        // A vatId of null, the literal text "null" or "" all count as absent, so vatId "null"
        // yields just the name. A null name or address still prints as "null" here.
        return if (vatId != null && vatId != "null" && vatId != "") {
            "$name - $vatId - $addressLine1"
        } else {
            toString()
        }
    }

    override fun toString(): String {
        // A null name gives "" rather than "null".
        return if (name == null) ""
        else name!!
    }
}
