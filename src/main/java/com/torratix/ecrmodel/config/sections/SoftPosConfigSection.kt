/*
 * Exposes the soft POS section of the configuration, which holds one terminal ID under the key
 * termminalId. Reads look up the stored item and cast its value to String. Writes go through the
 * config service asynchronously and report back on the caller's looper.
 */
package com.torratix.ecrmodel.config.sections

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.config.Configurable
import com.torratix.ecrmodel.softPos.SoftPosConfigItem

class SoftPosConfigSection(configService: ConfigService): ConfigSection<Configurable>(configService) {

    override val sectionId = SECTION_ID

    override val validKeys = listOf("termminalId")

    override fun createConfigurable(): Configurable {
        return SoftPosConfigItem()
    }

    val terminalId: String?
        @JvmName("terminalIdValue") get() = getTerminalId()

    fun getTerminalId(): String? {
        // Yields null when the item is missing or its value is not a String.
        return findConfigItem("termminalId")?.value as? String
    }

    fun setTerminalId(terminalId: String, completion: (Error?) -> Unit = {}) {
        // Falls back to the main looper on threads without one, so the completion is posted back
        // to the thread that called setTerminalId where possible.
        val origLooper = Looper.myLooper() ?: Looper.getMainLooper()
        val values = mutableMapOf<String, Any>(
            "termminalId" to terminalId,
        )
        configService
            .submitValues(
                configService.config.softpos.sectionId,
                values
            ) { error ->
                Handler(origLooper).post {
                    if (error != null) {
                        completion(error)
                        Log.e(TAG, "Can’t set teriminalId to '${terminalId}': ${error}")
                    } else {
                        completion(null)
                    }
                }
            }
    }

    companion object {
        const val TAG: String = "SoftPosConfigSection"
        const val SECTION_ID: String = "softpos"
    }

}
