/*
 * Maps partner entities to and from documents in the partners MongoDB collection. save copies each
 * non-null entity field into an upsertor and stamps the deleted flag and source tag. load rebuilds
 * an entity from a stored document. The finders build query documents that hide soft-deleted
 * partners before passing them to the inherited find and findOne. Each set method writes one field
 * into a caller-supplied upsertor, so a caller can build a partial update field by field; unlike
 * save, these pass null values through instead of skipping them.
 */
package com.torratix.ecrmodel.entity.partners

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.storage.MongoDBEntityAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor
import org.bson.Document
import org.bson.types.Binary
import java.util.Date

open class PartnerAdapter : MongoDBEntityAdapter<PartnerEntity>() {

    companion object {
        const val COLLECTION = "partners"
        /**
         * Source tag written on every document that goes through save or updateSource.
         */
        const val ANDROID_SOURCE = "android-source-partner-add-provider"

        // field names
        const val FNId = "_id"
        const val FNCreatedAt = "createdAt"
        const val FNName = "name"
        const val FNCompanyId = "companyId"
        const val FNCompanyInformation = "companyInformation"
        const val FNIsClient = "isClient"
        const val FNIsSupplier = "isSupplier"
        const val FNVatId = "vatId"
        const val FNFirstName = "firstName"
        const val FNLastName = "lastName"
        const val FNBirthDate = "birthDate"
        const val FNEmail = "email"
        const val FNPhone = "phone"
        const val FNAddressLine1 = "addressLine1"
        const val FNCity = "city"
        const val FNZipCode = "zipCode"
        const val FNIsVatPayer = "isVatPayer"
        const val FNSource = "source"
        const val FNIdentityId = "identityId"
        const val FNClientType = "clientType"
        const val FNCompanyType = "companyType"
        const val FNDeleted = "deleted"
    }

    override val collection = COLLECTION

    /**
     * Adds no key for a null property, so only populated fields are written. deleted is always set
     * to false and source is always set, so saving an entity whose stored document was
     * soft-deleted makes it visible to the finders again.
     */
    override fun save(upsertor: MongoDBUpsertor, entity: PartnerEntity) {
        entity.name?.let { upsertor[FNName] = it }
        entity.createdAt?.let { upsertor[FNCreatedAt] = it }
        entity.companyId?.let { upsertor[FNCompanyId] = it }
        entity.companyInformation?.let { upsertor[FNCompanyInformation] = it }
        entity.isClient?.let { upsertor[FNIsClient] = it }
        entity.isSupplier?.let { upsertor[FNIsSupplier] = it }
        entity.vatId?.let { upsertor[FNVatId] = it }
        entity.firstName?.let { upsertor[FNFirstName] = it }
        entity.lastName?.let { upsertor[FNLastName] = it }
        entity.birthDate?.let { upsertor[FNBirthDate] = it }
        entity.email?.let { upsertor[FNEmail] = it }
        entity.phone?.let { upsertor[FNPhone] = it }
        entity.addressLine1?.let { upsertor[FNAddressLine1] = it }
        entity.city?.let { upsertor[FNCity] = it }
        entity.zipCode?.let { upsertor[FNZipCode] = it }
        entity.isVatPayer?.let { upsertor[FNIsVatPayer] = it }
        entity.identityId?.let { upsertor[FNIdentityId] = it }
        // Enums are stored by constant name (for example BUSINESS), not by displayName, because
        // load parses them back with valueOf.
        entity.clientType?.let { upsertor[FNClientType] = it.name }
        entity.companyType?.let { upsertor[FNCompanyType] = it.name }
        upsertor[FNDeleted] = false
        upsertor[FNSource] = ANDROID_SOURCE
    }

    override fun load(document: Document): PartnerEntity {
        val entity = PartnerEntity()
        // _id must be present and stored as BSON Binary; its bytes become the EntityId, and the
        // cast throws otherwise.
        entity._id = EntityId((document[FNId] as Binary).data)
        // Nullable casts turn a missing key into null, but a stored value of a different type,
        // such as a number in name, makes the cast throw.
        entity.name = document[FNName] as String?
        entity.createdAt = document[FNCreatedAt] as Date?
        entity.companyId = document[FNCompanyId] as String?
        entity.companyInformation = document[FNCompanyInformation] as String?
        entity.isClient = document[FNIsClient] as Boolean?
        entity.isSupplier = document[FNIsSupplier] as Boolean?
        entity.vatId = document[FNVatId] as String?
        entity.firstName = document[FNFirstName] as String?
        entity.lastName = document[FNLastName] as String?
        entity.birthDate = document[FNBirthDate] as Date?
        entity.email = document[FNEmail] as String?
        entity.phone = document[FNPhone] as String?
        entity.addressLine1 = document[FNAddressLine1] as String?
        entity.city = document[FNCity] as String?
        entity.zipCode = document[FNZipCode] as String?
        entity.isVatPayer = document[FNIsVatPayer] as Boolean?
        entity.identityId = document[FNIdentityId] as String?
        entity.clientType = (document[FNClientType] as? String)?.let {
            // An unrecognised constant name yields null instead of throwing, and a non-string
            // value is already turned into null by the as? cast.
            runCatching { ClientType.valueOf(it) }.getOrNull()
        }
        entity.companyType = (document[FNCompanyType] as? String)?.let {
            runCatching { CompanyType.valueOf(it) }.getOrNull()
        }
        return entity
    }

    override fun delete(entity: PartnerEntity, upsertor: MongoDBUpsertor) {
        TODO("Not yet implemented")
    }

    override fun update(entity: PartnerEntity, upsertor: MongoDBUpsertor, data: Document) {
        TODO("Not yet implemented")
    }

    /**
     * Matches documents whose deleted flag is false or absent entirely, so a partner with no flag
     * still counts as live; here the $and wrapper holds a single clause.
     */
    fun findAllPartners(): Sequence<PartnerEntity> {
        // The backslash stops Kotlin from reading $exists as a string template; the same pair of
        // conditions is repeated in every finder.
        val deletedQuery =
            arrayListOf(Document(FNDeleted, false), Document(FNDeleted, Document("\$exists", false)))
        val query = Document(
            "\$and",
            arrayListOf(
                Document("\$or", deletedQuery)
            )
        )
        return find(query)
    }

    /**
     * Live-partner filter plus isSupplier equal to true, so partners whose isSupplier is null or
     * missing are left out.
     */
    fun findAllSuppliers(): Sequence<PartnerEntity> {
        val deletedQuery =
            arrayListOf(Document(FNDeleted, false), Document(FNDeleted, Document("\$exists", false)))
        val query = Document(
            "\$and",
            arrayListOf(Document("\$or", deletedQuery), Document(FNIsSupplier, true))
        )
        return find(query)
    }

    /**
     * Same as findAllSuppliers, but keyed on isClient.
     */
    fun findAllClients(): Sequence<PartnerEntity> {
        val deletedQuery =
            arrayListOf(Document(FNDeleted, false), Document(FNDeleted, Document("\$exists", false)))
        val query = Document(
            "\$and",
            arrayListOf(Document("\$or", deletedQuery), Document(FNIsClient, true))
        )
        return find(query)
    }

    /**
     * Queries _id by the raw id bytes, matching how load reads _id as Binary; a soft-deleted
     * partner with this id is filtered out, which gives the nullable result.
     */
    fun findPartnerById(partnerId: EntityId): PartnerEntity? {
        val deletedQuery =
            arrayListOf(Document(FNDeleted, false), Document(FNDeleted, Document("\$exists", false)))
        val query = Document(
            "\$and",
            arrayListOf(
                Document("\$or", deletedQuery),
                Document(FNId, partnerId.toByteArray() as Any)
            )
        )
        return findOne(query)
    }

    /**
     * true hides the partner from all four finders above; false makes it visible again.
     */
    fun setDeleted(upsertor: MongoDBUpsertor, deleted: Boolean) {
        upsertor[FNDeleted] = deleted
    }

    fun setName(upsertor: MongoDBUpsertor, name: String) {
        upsertor[FNName] = name
    }

    /**
     * This and the later setters hand null straight to the upsertor rather than omitting the key
     * as save does.
     */
    fun setIsSupplier(upsertor: MongoDBUpsertor, isSupplier: Boolean?) {
        upsertor[FNIsSupplier] = isSupplier
    }

    fun setIsClient(upsertor: MongoDBUpsertor, isClient: Boolean?) {
        upsertor[FNIsClient] = isClient
    }

    fun setCompanyId(upsertor: MongoDBUpsertor, companyId: String?) {
        upsertor[FNCompanyId] = companyId
    }

    fun setCompanyInformation(upsertor: MongoDBUpsertor, companyInformation: String?) {
        upsertor[FNCompanyInformation] = companyInformation
    }

    fun setVatId(upsertor: MongoDBUpsertor, vatId: String?) {
        upsertor[FNVatId] = vatId
    }

    fun setFirstName(upsertor: MongoDBUpsertor, firstName: String?) {
        upsertor[FNFirstName] = firstName
    }

    fun setLastName(upsertor: MongoDBUpsertor, lastName: String?) {
        upsertor[FNLastName] = lastName
    }

    fun setBirthDate(upsertor: MongoDBUpsertor, birthDate: Date?) {
        upsertor[FNBirthDate] = birthDate
    }

    fun setEmail(upsertor: MongoDBUpsertor, email: String?) {
        upsertor[FNEmail] = email
    }

    fun setPhone(upsertor: MongoDBUpsertor, phone: String?) {
        upsertor[FNPhone] = phone
    }

    fun setAddressLine1(upsertor: MongoDBUpsertor, addressLine1: String?) {
        upsertor[FNAddressLine1] = addressLine1
    }

    fun setCity(upsertor: MongoDBUpsertor, city: String?) {
        upsertor[FNCity] = city
    }

    fun setZipCode(upsertor: MongoDBUpsertor, zipCode: String?) {
        upsertor[FNZipCode] = zipCode
    }

    fun setIsVatPayer(upsertor: MongoDBUpsertor, isVatPayer: Boolean?) {
        upsertor[FNIsVatPayer] = isVatPayer
    }

    /**
     * Writes the same source tag that save stamps, for updates built from the individual setters.
     */
    fun updateSource(upsertor: MongoDBUpsertor) {
        upsertor[FNSource] = ANDROID_SOURCE
    }

    /**
     * Stores the constant name, consistent with save and with the valueOf parsing in load.
     */
    fun setClientType(upsertor: MongoDBUpsertor, clientType: ClientType?) {
        upsertor[FNClientType] = clientType?.name
    }

    fun setCompanyType(upsertor: MongoDBUpsertor, companyType: CompanyType?) {
        upsertor[FNCompanyType] = companyType?.name
    }
}
