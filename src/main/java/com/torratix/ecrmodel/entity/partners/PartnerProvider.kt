/*
 * Validates and stores partner records. Every write first checks the current user's permission,
 * then runs inside a partnerSyncService transaction on one background HandlerThread, and posts the
 * completion back to the caller's looper. Permission and validation errors go to the completion at
 * once, on the caller's thread, and nothing is queued. The write methods and the find and getAll
 * reads all share the single handlerThread, so their jobs run one at a time in the order they were
 * posted. getPartnerById is the exception and reads on the caller's thread.
 */
package com.torratix.ecrmodel.entity.partners

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.PartnersError
import java.util.Date
import org.bson.Document

class PartnerProvider(model: Model) : Provider(model) {

    /**
     * The thread is started during construction so its looper exists before any Handler is built
     * on it. Because there is only one thread, jobs posted by different methods never overlap.
     */
    private val handlerThread = HandlerThread("PARTNER_PROVIDER_HANDLER_THREAD").apply {
        start()
    }

    companion object {
        /**
         * This is compared with String.length, which counts UTF-16 chars. A 40-char name passes
         * and a 41-char name is rejected.
         */
        const val PARTNER_NAME_MAX_LENGTH = 40
    }

    /**
     * The checks run in a fixed order: permission, empty name, name length, then supplier
     * companyId. The first check that fails calls the completion with a PartnersError and returns.
     * On success the completion receives the newly built entity and a null error.
     */
    fun add(name: String,
            isSupplier: Boolean,
            isClient: Boolean,
            companyId: String? = null,
            vatId: String? = null,
            firstName: String? = null,
            lastName: String? = null,
            email: String? = null,
            addressLine1: String? = null,
            city: String? = null,
            zipCode: String? = null,
            isVatPayer: Boolean = false,
            birthDate: Date? = null,
            phone: String? = null,
            companyInformation: String? = null,
            clientType: ClientType? = null,
            companyType: CompanyType? = null,
            completion: (PartnerEntity?, ECRError?) -> Unit
    ) {
        // The permission check comes first, so a user without permission gets the permission error
        // even when the name is also invalid.
        if (!model.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_PARTNER)) {
            val errorMessage = model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)
            completion(null, PartnersError(errorMessage))
            return
        }

        if (name.isEmpty()) {
            val errorMessage = model.baseContext.resources.getString(R.string.error_partner_field_empty)
            completion(null, PartnersError(errorMessage))
            return
        } else if (name.length > PARTNER_NAME_MAX_LENGTH) {
            val errorMessage = model.baseContext.resources.getString(R.string.error_partner_field_too_long, PARTNER_NAME_MAX_LENGTH)
            completion(null, PartnersError(errorMessage))
            return
        } else if (isSupplier && companyId.isNullOrEmpty()) {
            val errorMessage = model.baseContext.resources.getString(R.string.error_partner_field_empty)
            completion(null, PartnersError(errorMessage))
            return
        }

        // The identityId is read now on the caller's thread, not later on the handler thread.
        val identityId = model.ecrPki.identityId.toString()
        val partner = PartnerEntity().apply {
            this.name = name
            this.isSupplier = isSupplier
            this.isClient = isClient
            this.companyId = companyId
            this.companyInformation = companyInformation
            this.vatId = vatId
            this.firstName = firstName
            this.lastName = lastName
            // createdAt and _id are set here, before posting, so the object handed to the
            // completion already carries both.
            this.createdAt = Date()
            this.email = email
            this.phone = phone
            this.addressLine1 = addressLine1
            this.city = city
            this.zipCode = zipCode
            this.isVatPayer = isVatPayer
            this._id = EntityId()
            this.birthDate = birthDate
            this.identityId = identityId
            this.clientType = clientType
            this.companyType = companyType
        }

        // The caller's looper is captured before posting. A thread without a looper falls back to
        // the main looper, so its completion runs on the main thread.
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)
        handler.post {
            // In add, _id was just assigned, so the let below always runs the upsert.
            model.partnerSyncService.withTransaction { transaction ->
                partner._id?.let { id ->
                    PartnerAdapter().withUpsertor(transaction, id) { upsertor ->
                        MongoDBManager.awaitNoReaders()
                        PartnerAdapter().save(upsertor, partner)
                        upsertor.execute()
                    }
                }

                // The callback is registered on the transaction, so the completion fires only
                // after the transaction reports completion, not right after execute.
                transaction.onComplete {
                    Handler(looper).post {
                        completion(partner, null)
                    }
                }
            }
        }
    }

    /**
     * A null argument means "leave this field unchanged", so this method cannot set a field to
     * null. Only the permission is checked here; the name and companyId rules from add are not
     * re-applied.
     */
    fun update(entity: PartnerEntity,
               name: String? = null,
               isSupplier: Boolean? = null,
               isClient: Boolean? = null,
               companyId: String? = null,
               vatId: String? = null,
               firstName: String? = null,
               lastName: String? = null,
               email: String? = null,
               addressLine1: String? = null,
               city: String? = null,
               zipCode: String? = null,
               isVatPayer: Boolean? = null,
               birthDate: Date? = null,
               companyInformation: String? = null,
               phone: String? = null,
               clientType: ClientType? = null,
               companyType: CompanyType? = null,
               completion: (PartnerEntity?, ECRError?) -> Unit
    ) {
        if (!model.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_PARTNER)) {
            completion(null, PartnersError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
            return
        }

        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)
        handler.post {
            model.partnerSyncService.withTransaction { transaction ->
                entity._id?.let { id ->
                    PartnerAdapter().withUpsertor(transaction, id) { upsertor ->
                        if (name != null) PartnerAdapter().setName(upsertor, name)
                        // Each setter is called only for a non-null argument, so the upsertor
                        // touches only the fields the caller supplied.
                        if (isSupplier != null) PartnerAdapter().setIsSupplier(upsertor, isSupplier)
                        if (isClient != null) PartnerAdapter().setIsClient(upsertor, isClient)
                        if (companyId != null) PartnerAdapter().setCompanyId(upsertor, companyId)
                        if (companyInformation != null) PartnerAdapter().setCompanyInformation(upsertor, companyInformation)
                        if (vatId != null) PartnerAdapter().setVatId(upsertor, vatId)
                        if (firstName != null) PartnerAdapter().setFirstName(upsertor, firstName)
                        if (lastName != null) PartnerAdapter().setLastName(upsertor, lastName)
                        if (email != null) PartnerAdapter().setEmail(upsertor, email)
                        if (phone != null) PartnerAdapter().setPhone(upsertor, phone)
                        if (addressLine1 != null) PartnerAdapter().setAddressLine1(upsertor, addressLine1)
                        if (city != null) PartnerAdapter().setCity(upsertor, city)
                        if (zipCode != null) PartnerAdapter().setZipCode(upsertor, zipCode)
                        if (isVatPayer != null) PartnerAdapter().setIsVatPayer(upsertor, isVatPayer)
                        if (birthDate != null) PartnerAdapter().setBirthDate(upsertor, birthDate)
                        if (clientType != null) PartnerAdapter().setClientType(upsertor, clientType)
                        if (companyType != null) PartnerAdapter().setCompanyType(upsertor, companyType)
                        // updateSource is called on every update, even when all the optional
                        // arguments are null.
                        PartnerAdapter().updateSource(upsertor)
                        upsertor.execute()
                    }

                    // This registration sits inside entity._id?.let. With a null id nothing is
                    // upserted and no completion callback is registered.
                    transaction.onComplete {
                        Handler(looper).post {
                            // The completion receives the same instance that was passed in. The
                            // new values were written only through the upsertor.
                            completion(entity, null)
                        }
                    }
                }
            }
        }
    }

    /**
     * With a null clientType the upsertor still executes, but no field is set. Unlike update, this
     * method does not call updateSource.
     */
    fun updateClientType(entity: PartnerEntity,
                         clientType: ClientType? = null,
                         completion: (PartnerEntity?, ECRError?) -> Unit
    ) {
        if (!model.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_PARTNER)) {
            completion(null, PartnersError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
            return
        }

        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)
        handler.post {
            model.partnerSyncService.withTransaction { transaction ->
                entity._id?.let { id ->
                    PartnerAdapter().withUpsertor(transaction, id) { upsertor ->
                        if (clientType != null) PartnerAdapter().setClientType(upsertor, clientType)
                        upsertor.execute()
                    }

                    transaction.onComplete {
                        Handler(looper).post {
                            completion(entity, null)
                        }
                    }
                }
            }
        }
    }

    /**
     * Either field can be set alone or both together. A null companyType or vatId leaves that
     * field as it is, and updateSource is not called.
     */
    fun updateCompanyType(entity: PartnerEntity,
                          companyType: CompanyType? = null,
                          vatId: String? = null,
                          completion: (PartnerEntity?, ECRError?) -> Unit
    ) {
        if (!model.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_PARTNER)) {
            completion(null, PartnersError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
            return
        }

        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)
        handler.post {
            model.partnerSyncService.withTransaction { transaction ->
                entity._id?.let { id ->
                    PartnerAdapter().withUpsertor(transaction, id) { upsertor ->
                        if (companyType != null) PartnerAdapter().setCompanyType(upsertor, companyType)
                        if (vatId != null) PartnerAdapter().setVatId(upsertor, vatId)
                        upsertor.execute()
                    }

                    transaction.onComplete {
                        Handler(looper).post {
                            completion(entity, null)
                        }
                    }
                }
            }
        }
    }

    /**
     * This is a soft delete: the record is flagged as deleted and its source is updated, not
     * removed. It needs DELETE_PARTNER, a separate permission from create/edit.
     */
    fun delete(_id: EntityId, completion: (PartnerEntity?, ECRError?) -> Unit) {
        if (!model.userService.currentUserHasPermission(AppPermission.DELETE_PARTNER)) {
            completion(null, PartnersError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
            return
        }

        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)
        handler.post {
            model.partnerSyncService.withTransaction { transaction ->
                PartnerAdapter().withUpsertor(transaction, _id) { upsertor ->
                    PartnerAdapter().setDeleted(upsertor, true)
                    PartnerAdapter().updateSource(upsertor)
                    upsertor.execute()
                }

                // On success the completion gets (null, null), because no entity is loaded or
                // returned here.
                transaction.onComplete {
                    Handler(looper).post {
                        completion(null, null)
                    }
                }
            }
        }
    }

    /**
     * The filter and sort documents are passed unchanged to PartnerAdapter.find. No permission
     * check runs, and null arguments are forwarded as they are.
     */
    fun find(filter: Document? = null,
             sort: Document? = null,
             skip: Int? = null,
             limit: Int? = null,
             completion: (Sequence<PartnerEntity>) -> Unit) {
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)
        handler.post {
            // The query runs on handlerThread, so it waits behind any writes posted earlier.
            val partners = PartnerAdapter().find(filter, sort, skip, limit)
            Handler(looper).post {
                completion(partners)
            }
        }
    }

    /**
     * This runs synchronously on the calling thread and bypasses handlerThread. The id is
     * converted to its byte form for the lookup.
     */
    fun getPartnerById(partnerId: EntityId): PartnerEntity? {
        return PartnerAdapter().findOne(partnerId.toByteArray())
    }

    fun getAll(completion: (List<PartnerEntity>) -> Unit) {
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        val handler = Handler(handlerThread.looper)
        handler.post {
            val partners = PartnerAdapter().findAllPartners()
            Handler(looper).post {
                // toList runs inside the runnable posted to the caller's looper. Any iteration it
                // needs therefore happens on the caller's thread, not on handlerThread.
                completion(partners.toList())
            }
        }
    }
}
