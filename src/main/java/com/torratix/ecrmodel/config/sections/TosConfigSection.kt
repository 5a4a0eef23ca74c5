/*
 * Exposes the terms-of-service config section as TosVersion entities and writes acceptance records
 * back through ConfigService. Writes use keys of the form "<hexId>:<key>" and are submitted
 * asynchronously. Each completion is re-posted to the calling thread's looper, or to the main
 * looper if that thread has none.
 */
package com.torratix.ecrmodel.config.sections

import android.os.Handler
import android.os.Looper
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.entities.TosVersion

class TosConfigSection(
    configService: ConfigService,
    val ecrModel: Model
) : ConfigSection<TosVersion>(configService) {

    companion object {
        const val KEY_TOS_USER = "tosUser"
        const val KEY_ACCEPTED = "accepted"
        const val KEY_VERSION = "tosVersionName"
    }

    override val validKeys = listOf(KEY_TOS_USER, KEY_ACCEPTED, KEY_VERSION)

    override val sectionId = "termsOfService"

    override fun createConfigurable(): TosVersion {
        return TosVersion()
    }

    val tosUser: Boolean
        get() {
            // A missing item or a null value both yield false; a stored value that is not a
            // Boolean makes the cast throw.
            val isTosUser: Boolean? = findConfigItem(KEY_TOS_USER)?.value as Boolean?
            return isTosUser ?: false
        }

    val allTosVersions: List<TosVersion>
        get() {
            // Entries without a version name are dropped, so they never appear here or in name
            // lookups.
            val tosVersions = mutableListOf<TosVersion>()
            findConfigurables().forEach({ tos ->
                if (tos.tosVersionName != null) tosVersions.add(tos)
            })

            return tosVersions
        }

    fun addTosVersion(version: String,  accepted: Boolean, completion: (id: EntityId?, e: ECRError?) -> Unit = {_,_ ->}) {
        // A fresh id groups the version and accepted keys into one new entity; the completion gets
        // this id on success and null on failure.
        val itemId = EntityId()
        // Captured before the submit, so the callback runs on the caller's looper thread rather
        // than on whichever thread ConfigService completes on.
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        val configItemValues = mapOf(
            "${itemId.toHexString()}:$KEY_VERSION" to version,
            "${itemId.toHexString()}:$KEY_ACCEPTED" to accepted
        )
        configService.submitValues(sectionId, configItemValues) { e ->
            handler.post {
                if (e != null) {
                    completion(null, e)
                } else {
                    completion(itemId, null)
                }
            }
        }
    }

    fun updateTosVersion(
        id: String,
        accepted: Boolean,
        completion: (id: String?, e: ECRError?) -> Unit = {_,_ ->}
    ) {
        val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
        // Only the accepted key is written, so the stored version name stays unchanged; id is used
        // as the key prefix exactly as given.
        val values = mapOf(
            "$id:$KEY_ACCEPTED" to accepted
        )
        configService.submitValues(sectionId, values) { e ->
            handler.post {
                if (e != null) {
                    completion(null, e)
                } else {
                    completion(id, null)
                }
            }
        }
    }

    fun getTosVersionById(id: String): TosVersion? {
        return findConfigurables(id).firstOrNull()
    }

    fun getTosVersionByName(name: String): TosVersion? {
        // On duplicate names the first match in allTosVersions is returned.
        return allTosVersions.find { tosVersion -> tosVersion.tosVersionName == name }
    }
}
