/*
 * Reads and writes one section of stored config items, queried through ConfigItemAdapter with BSON
 * filters. findConfigurables folds items whose keys have the form id:field into objects built by
 * the subclass, one per id. The single-key lookups try a scoped pattern first and then widen the
 * filter until something is found. setValues drops keys missing from validKeys, hands the rest to
 * configService, and posts the final result back to the caller's looper.
 */
package com.torratix.ecrmodel.config

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.user.ConfigSectionError

import org.bson.Document

/**
 * Subclasses supply sectionId, validKeys and the factory used to build each grouped object.
 */
abstract class ConfigSection<T : Configurable> (val configService: ConfigService) {
    abstract val sectionId: String
    abstract fun createConfigurable(): T?
    abstract val validKeys: List<String>

    /**
     * Relies on findConfigItems sorting by key, so all entries of one id arrive together. For
     * example, "a1:name", "a1:rate", "b2:name" yield two objects. Entries with a null key or
     * value, or a key that does not fit RE_KEY, are skipped.
     */
    fun findConfigurables(
        objectId: String? = null
    ): List<T> = sequence {
        var currentId: String? = null
        var current: T? = null

        for (doc in findConfigItems(objectId)) {
            val key = doc.key ?: continue
            val value = doc.value ?: continue
            val match = RE_KEY.matchEntire(key) ?: continue
            val id =    match.groups[1]?.value ?: continue
            val field = match.groups[2]?.value ?: continue

            // A new id emits the object built so far and starts a fresh one. If createConfigurable
            // returns null, that id's fields are silently dropped.
            if (id != currentId) {
                current?.let { yield(it) } // both can be null
                currentId = id
                current = createConfigurable()
                current?.id = currentId
            }

            current?.setAttrByKey(field, value)
        }

        current?.let { yield(it) } // last one
    }.toList()

    /**
     * Matches section and exact key only, with no establishment or company scoping.
     */
    fun findConfigItem(key: String): ConfigItemEntity?  {
        var predicate = Document("section", sectionId)
            .append("key", key)
        val adapter = ConfigItemAdapter()
        return adapter.findOne(predicate)
    }

    /**
     * Returns the first match in this order. With PKI initialized, it first tries an _id
     * containing "establishment<key>20est_<establishmentId>_" followed by 16 hex digits. Next it
     * tries any _id containing "establishment<key>20". Last, it tries any item with this section
     * and key. The regexes are unanchored and case-insensitive, and the key is inserted into them
     * unescaped.
     */
    fun findEstablishmentConfigItem(key: String) : ConfigItemEntity? {
        val predicateDefault = Document("section", sectionId).append("key", key)

        val predicateEstablishmentDefault = Document("section", sectionId)
            .append("key", key)
            .append("\$and", arrayListOf(
                Document("_id", Document("\$regex", "establishment${key}20").append("\$options", "i"))
            ))

        if (configService.model.isPkiInitialized()) {
            val predicateEstablishmentX = Document("section", sectionId)
                .append("key", key)
                .append("_id", Document(
                    "\$regex",
                    "establishment${key}20est_${configService.config.general.establishmentId}_[0-9A-F]{16}"
                ).append("\$options", "i"))

            var adapter = ConfigItemAdapter()
            var configItem = adapter.findOne(predicateEstablishmentX)
            if (configItem == null) {
                adapter = ConfigItemAdapter()
                configItem = adapter.findOne(predicateEstablishmentDefault)

                if (configItem == null) {
                    adapter = ConfigItemAdapter()
                    configItem = adapter.findOne(predicateDefault)
                }
            }

            return configItem
        } else {
            var adapter = ConfigItemAdapter()
            var configItem = adapter.findOne(predicateEstablishmentDefault)
            if (configItem == null) {
                adapter = ConfigItemAdapter()
                configItem = adapter.findOne(predicateDefault)
            }

            return configItem
        }
    }

    /**
     * Same fallback chain as the establishment lookup, but it uses "company<key>40" and companyId
     * in place of the establishment values.
     */
    fun findCompanyConfigItem(key: String) : ConfigItemEntity? {
        val predicateDefault = Document("section", sectionId).append("key", key)

        val predicateCompanyDefault = Document("section", sectionId)
            .append("key", key)
            .append("\$and", arrayListOf(
                Document("_id", Document("\$regex", "company${key}40").append("\$options", "i"))
            ))

        if (configService.model.isPkiInitialized()) {
            val predicateCompanyX= Document("section", sectionId)
                .append("key", key)
                .append("_id", Document(
                    "\$regex",
                    "company${key}40company_${configService.config.general.companyId}_[0-9A-F]{16}"
                ).append("\$options", "i"))

            var adapter = ConfigItemAdapter()
            var configItem = adapter.findOne(predicateCompanyX)
            if (configItem == null) {
                adapter = ConfigItemAdapter()
                configItem = adapter.findOne(predicateCompanyDefault)

                if (configItem == null) {
                    adapter = ConfigItemAdapter()
                    configItem = adapter.findOne(predicateDefault)
                }
            }

            return configItem
        } else {
            var adapter = ConfigItemAdapter()
            var configItem = adapter.findOne(predicateCompanyDefault)
            if (configItem == null) {
                adapter = ConfigItemAdapter()
                configItem = adapter.findOne(predicateDefault)
            }

            return configItem
        }
    }

    /**
     * Without an id, returns the whole section. With an id, returns only keys of the form
     * id:alphanumeric. Results are sorted ascending by key.
     */
    private fun findConfigItems(configObjectId: String? = null): Sequence<ConfigItemEntity> {
        val predicate = Document("section", sectionId)
        configObjectId?.let { predicate.append("key", Document("\$regex", "^$configObjectId:[A-Za-z0-9]+\$"))  }
        val sortBy = Document("key", 1)
        return ConfigItemAdapter().find(predicate, sortBy)
    }


    /**
     * The permission check goes through the user service before the unchecked overload runs.
     */
    fun setValues(
        permission: String,
        mapOfValues: Map<String, Any?>,
        completion: (ECRError?) -> Unit = {}
    ) {

        // Without the permission nothing is saved and the completion is called with an error.
        if (configService.model.userService.currentUserHasPermission(permission)) {
            setValues(mapOfValues, completion)
        } else {
            completion(ConfigSectionError("Missing permission: $permission"))
        }
    }

    fun setValues(
        mapOfValues: Map<String, Any?>,
        completion: (ECRError?) -> Unit = {}
    ) {
        val filteredMap = LinkedHashMap<String, Any?>()

        val keys = mapOfValues.keys
        // Every invalid key triggers its own synchronous error callback, and the loop keeps going.
        // As a result, completion can run several times, and the valid keys are still submitted.
        for (k in keys) {
            if (!validKeys.contains(k)) {
                completion(ConfigSectionError("Invalid key: $k"))
                continue
            }

            filteredMap[k] = mapOfValues[k]
        }

        // The looper is captured now, before the asynchronous submit. A thread without a looper
        // falls back to the main looper.
        val myLooper = Looper.myLooper() ?: Looper.getMainLooper()

        // the completion is delivered on the caller's looper
        configService.submitValues(sectionId, filteredMap) { ecrError ->
            val handler = Handler(myLooper)
            handler.post {
                if (ecrError != null) {
                    completion(ecrError)

                    Log.e(this.javaClass.simpleName, "Error saving config data $ecrError")
                } else {
                    completion(null)
                }
            }
        }
    }

    companion object {
        /**
         * Group 1 is the id and group 2 is the field, and both must be alphanumeric. For example,
         * "a1:name" gives id "a1" and field "name", while "a:b:c" does not match.
         */
        val RE_KEY = Regex("^([A-Za-z0-9]+):([A-Za-z0-9]+)$")
    }
}
