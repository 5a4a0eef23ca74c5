/*
 * Manages product groups stored as catalog items: it lists and looks them up, creates, renames or
 * re-parents them, soft-deletes them and checks their names. Each asynchronous method captures the
 * caller's looper, or the main looper if the caller has none, does its work on a background looper
 * and posts the completion back to the captured one. Writes run inside
 * model.catalogSyncService.withTransaction through CatalogItemAdapter upsertors, and success is
 * reported only from the transaction's onComplete callback. Permission checks run on the calling
 * thread before anything is queued, so a denied call gets its completion at once, on the caller's
 * thread.
 */
package com.torratix.ecrmodel.entity.productgroup

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.entity.actions.ActionAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.storage.MongoDBManager
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.GroupError
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import org.bson.Document

/**
 * Provides access and update of product group data with persistence
 */
class ProductGroupProvider(model: Model) : Provider(model) {

    companion object {
        const val TAG = "ProductGroupProvider"
        /**
         * Upper bound used by validateName: a 40-character name passes, a 41-character name fails
         * with this number put into the message.
         */
        const val PRODUCT_GROUP_MAX_LENGTH = 40
    }

    /**
     * Started once in init, so getAll, getGroupByGroupId, add and update all queue their work on
     * this one looper and it runs one task at a time, in posted order.
     */
    private val handlerThread =  HandlerThread("PRODUCT_GROUP_PROVIDER_HANDLER_THREAD")
    init {
        handlerThread.start()
    }

    fun getAll(completion: (List<GroupCatalogItemEntity>) -> Unit) {
        // Captured before posting so the completion returns to the thread that made the call
        // rather than running on the background thread.
        val completionThread = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            val allOfThem = CatalogItemAdapter().findAllGroups()
            Handler(completionThread).post {
                completion(allOfThem.toList())
            }
        }
    }

    /**
     * Runs on the caller's thread. Compares every group with every action, so the cost is groups
     * times actions; the set keeps a group only once even when several actions point to it, and a
     * group with no matching action is left out.
     */
    fun findAllGroupsWithAction(): List<GroupCatalogItemEntity> {
        val allProductGroupActions = mutableSetOf<GroupCatalogItemEntity>()
        val allActions = ActionAdapter().findAllProductGroupActions()
        val allGroups = CatalogItemAdapter().findAllGroups()

        allGroups.forEach { productGroup ->
            allActions.forEach { action ->
                if (productGroup._id == action.productGroupId) {
                    allProductGroupActions.add(productGroup)
                }
            }
        }
        return allProductGroupActions.toList()
    }

    /**
     * Synchronous pass-through to the adapter; isDuplicateName relies on it with only a filter.
     */
    fun find(filter: Document? = null, sort: Document? = null, skip: Int? = null, limit: Int? = null) =  CatalogItemAdapter().find(filter, sort, skip, limit).toList()

    fun getGroupByGroupId(groupId: EntityId, completion: (GroupCatalogItemEntity?) -> Unit) {
        val completionThread = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            val group = getGroupById(groupId)
            Handler(completionThread).post {
                completion(group)
            }
        }
    }

    fun getProductGroupById(productId: EntityId): GroupCatalogItemEntity? {
         // Looks the id up as bytes among all catalog items; the safe cast yields null both when
         // nothing is found and when the item is not a group.
         return CatalogItemAdapter().findOne(productId.toByteArray()) as? GroupCatalogItemEntity
    }

    fun getGroupById(groupId: EntityId): GroupCatalogItemEntity? {
        return CatalogItemAdapter().findGroupById(groupId)
    }

    /**
     * The lock covers only the synchronous part: permission check, default-group lookup and
     * building the entity. Validation and saving are posted and run after the lock is released.
     */
    @Synchronized
    fun add(
        name: String,
        parentGroup: GroupCatalogItemEntity,
        printerId: EntityId?,
        hexColorCode: String? = null,
        iconId: Int? = null,
        completion: (GroupCatalogItemEntity?, ECRError?) -> Unit
    ) {
        val parentGroupId = parentGroup._id

        if (!model.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_PRODUCT_GROUP)) {
            val message = model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)
            completion(null, GroupError(message))
            return
        }

        // The default group becomes rootId of every new group, so creation is refused outright
        // when it cannot be found.
        val rootGroup = CatalogItemAdapter().findDefaultGroup()
        if (rootGroup == null) {
            val message = model.baseContext.resources.getString(R.string.error_product_default_group)
            completion(null, GroupError(message))
            return
        }

        // Built before the name is validated, with a fresh EntityId; if validation fails this
        // object is simply dropped.
        val newProductGroup = GroupCatalogItemEntity().apply {
            _id = EntityId()
            source = "android-group-product group provider"
            this.name = name
            deleted = false
            createdAt = Date()
            this.printerId = printerId
            this.hexColorCode = hexColorCode
            groupId = parentGroupId
            rootId = rootGroup._id
        }

        val completionThread = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            // Validation queries the database for duplicates, so it runs here on the background
            // thread; on failure the error is posted and the transaction is never opened.
            val resultEcrError = validateName(name)
            if (resultEcrError != null) {
                Handler(completionThread).post {
                    completion(null, resultEcrError)
                }
                return@post
            }

            model.catalogSyncService.withTransaction {
                // _id was assigned just above, so this block always runs for a new group.
                newProductGroup._id?.let { _id ->
                    CatalogItemAdapter().withUpsertor(it, _id) {
                        MongoDBManager.awaitNoReaders()
                        CatalogItemAdapter().save(it, newProductGroup)
                        it.execute()
                    }
                }

                // The completion receives the in-memory object built above, not a copy re-read
                // from storage.
                it.onComplete {
                    Handler(completionThread).post {
                        completion(newProductGroup, null)
                    }
                }
            }
        }
    }

    /**
     * printerId defaults to the entity's current printer, so leaving it out keeps the printer,
     * while passing null explicitly removes it.
     */
    fun update(
        entity: CatalogItemEntity,
        name: String? = null,
        parentGroup: GroupCatalogItemEntity,
        printerId: EntityId? = entity.printerId,
        hexColorCode: String? = null,
        completion: (GroupCatalogItemEntity?, ECRError?) -> Unit
    ) {
        val parentGroupId = parentGroup._id

        if (!model.userService.currentUserHasPermission(AppPermission.CREATE_EDIT_PRODUCT_GROUP)) {
            val message = model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)
            completion(null, GroupError(message))
            return
        }

        val completionThread = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            try {
                // Only the default-label and duplicate checks apply here; GroupError is an
                // ECRError, so the thrown error is caught and posted back.
                validateEditedGroupName(name, entity)
            } catch (e: ECRError) {
                Handler(completionThread).post {
                    completion(null, e)
                }
                return@post
            }

            model.catalogSyncService.withTransaction {
                entity._id?.let { _id ->
                    CatalogItemAdapter().withUpsertor(it, _id) {
                        CatalogItemAdapter().setName(it, name)
                        CatalogItemAdapter().setHexColorCode(it, hexColorCode)
                        CatalogItemAdapter().setGroupId(it, parentGroupId)

                        // A non-null printer id is written; null takes the run branch and removes
                        // the field.
                        printerId?.let { printerId ->
                            CatalogItemAdapter().setPrinterId(it, printerId)
                        } ?: run {
                            CatalogItemAdapter().unsetPrinterId(it)
                        }

                        CatalogItemAdapter().updateSource(it, "android-group-product group provider")
                        it.execute()
                    }
                }

                it.onComplete {
                    Handler(completionThread).post {
                        // Hands back the same entity object passed in; the fields written above
                        // are not copied onto it.
                        completion(entity as GroupCatalogItemEntity?, null)
                    }
                }
            }
        }
    }

    /**
     * Unlike add and update, the transaction is opened on the calling thread, with no post to a
     * background looper. On success the completion receives null for both arguments.
     */
    fun delete(_id: EntityId, newParentGroup: GroupCatalogItemEntity, completion: ((GroupCatalogItemEntity?,
                                                                                    ECRError?) -> Unit)?) {

        if (!model.userService.currentUserHasPermission(AppPermission.DELETE_PRODUCT_GROUP)) {
            completion?.invoke(null, GroupError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission)))
            return
        }
        val completionThread = Looper.myLooper() ?: Looper.getMainLooper()

        model.catalogSyncService.withTransaction {
            // Soft delete: the group is only flagged deleted. If the id matches no group this step
            // is skipped, but the move below still runs.
            CatalogItemAdapter().findGroupById(_id)?._id?.let { productGroupId ->
                CatalogItemAdapter().withUpsertor(it, productGroupId) {
                    CatalogItemAdapter().setDeleted(it, true)
                    CatalogItemAdapter().updateSource(it,"android-group-product group provider")
                    it.execute()
                }
            }

            /** This will move all catalog items of the deleted group to newParentGroup **/
            val matchBson = Document().apply {
                // Ids are matched in their byte-array form, the same form getProductGroupById
                // uses.
                put("groupId", _id.toByteArray())
            }

            val newGroupId = newParentGroup._id

            // Re-parents every catalog item, product or subgroup, whose groupId is the deleted id;
            // items deeper down keep their own parents.
            CatalogItemAdapter().withUpsertorFilter(it, matchBson) {
                CatalogItemAdapter().setGroupId(it, newGroupId)
                CatalogItemAdapter().updateSource(it, "android-group-product group provider")
                it.execute()
            }

            it.onComplete {
                Handler(completionThread).post {
                    completion?.invoke(null, null)
                }
            }
        }
    }

    /**
     * The regex is anchored at both ends and uses the i option, so it is a whole-name,
     * case-insensitive match; Pattern.quote makes the name literal, so "A.B" does not match "AxB".
     * Groups already flagged deleted are ignored.
     */
    private fun isDuplicateName(name: String): Boolean {
        val duplicateFilter = Document()
            .append("deleted", false)
            .append("type", 1)
            .append("name", Document()
                .append("\$regex", "^${Pattern.quote(name)}$")
                .append("\$options", "i"))


        return find(duplicateFilter).isNotEmpty()
    }

    /**
     * Runs on model.handler, not this provider's thread, and always reports a null error.
     */
    fun getDefaultGroup(completion: ((CatalogItemEntity?, ECRError?) -> Unit)?) {
        val completionThread = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post({
            val defaultGroup = CatalogItemAdapter().findDefaultGroup()
            Handler(completionThread).post {
                completion?.invoke(defaultGroup, null)
            }
        })
    }

    /**
     * Also runs on model.handler; the list is materialised there so the completion never touches
     * the adapter's result.
     */
    fun findAllCatalogItemsInBackgroundByGroupId(currentGroupId: EntityId, completion: ((List<CatalogItemEntity>, ECRError?) -> Unit)?) {
        val completionThread = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post({
            val allCatalogItems = CatalogItemAdapter().findAllCatalogItemsByGroupId(currentGroupId).toList()
            Handler(completionThread).post {
                completion?.invoke(allCatalogItems, null)
            }
        })
    }

    /**
     * Synchronous; returns an empty list when the group has no _id.
     */
    fun getAllGroupFirstLevelChildren(productGroup: CatalogItemEntity): List<CatalogItemEntity> {
        val products = productGroup._id?.let {
            CatalogItemAdapter().findAllCatalogItemsByGroupId(it)
        }?.toList()
        return products ?: listOf()
    }

    /**
     * Checks run in this order and the first one that fails wins. "" fails as blank before any
     * query; a name equal to the default label is compared case-sensitively, after the database
     * duplicate check.
     */
    private fun validateName(name: String): ECRError? {
        val defaultCategoryLabel = model.baseContext.resources.getString(R.string.default_product_group)

        when {
            name.isBlank() -> {
                val message = model.baseContext.resources.getString(R.string.error_product_group_name_empty)
                return GroupError(message)
            }
            isDuplicateName(name) -> {
                val message = model.baseContext.resources.getString(R.string.error_product_group_exists)
                return GroupError(message)
            }
            name == defaultCategoryLabel -> {
                val message = model.baseContext.resources.getString(R.string.error_product_group_exists)
                return GroupError(message)
            }
            name.length > PRODUCT_GROUP_MAX_LENGTH -> {
                val message = model.baseContext.resources.getString(R.string.error_product_group_name_too_long, PRODUCT_GROUP_MAX_LENGTH)
                return GroupError(message)
            }
        }
        return null
    }

    /**
     * Reports a failure by throwing rather than returning, which is why update wraps the call in
     * try/catch.
     */
    private fun validateEditedGroupName(name: String?, currentGroup: CatalogItemEntity) {
        if (isEditedProductGroupNameDuplicated(name, currentGroup)) {
            val message = model.baseContext.resources.getString(R.string.error_product_group_exists)
            throw GroupError(message)
        }
    }

    private fun isEditedProductGroupNameDuplicated(name: String?, currentGroup: CatalogItemEntity): Boolean {
        val defaultCategoryLabel = model.baseContext.resources.getString(R.string.default_product_group)
        // Compared with equals, so a null name is never taken as the default label.
        var isNameDuplicated = name.equals(defaultCategoryLabel)

        /** Remove currently edited group from list and search for duplicate names between other groups **/
        val allGroupEntities = mutableListOf<CatalogItemEntity>()
        CatalogItemAdapter().findAllGroups().toCollection(allGroupEntities)
        // Removing the edited group keeps it from clashing with its own current name, so saving an
        // unchanged name passes.
        allGroupEntities.remove(currentGroup)
        allGroupEntities.forEach {
            // Upper-cases both sides with the default locale: with an existing group named
            // "Drinks", the name "DRINKS" counts as a duplicate.
            if (it.name?.toUpperCase(Locale.getDefault()) == name?.toUpperCase(Locale.getDefault())) isNameDuplicated = true
        }

        return isNameDuplicated
    }

}
