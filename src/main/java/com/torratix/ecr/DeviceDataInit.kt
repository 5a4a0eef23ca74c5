/*
 * Copies device facts into the device section of the config service, retrying each write on a
 * Handler until it succeeds. It also runs a background pass that rewrites company and
 * establishment settings once the PKI identity exists. The facts written are the serial number,
 * device model, app version code, version name and variant. Constructing the class starts the
 * whole pass immediately, and each device write is queued on the supplied handler. The company and
 * establishment checks run in a coroutine, so they can overlap with those queued writes.
 */
package com.torratix.ecr

import android.content.Context
import android.os.Build
import android.os.Handler
import android.util.Log
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.ConfigItemEntity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The handler is the thread on which every device write runs and from which every retry is
 * re-posted. The variant may be null and is then written as null.
 */
class DeviceDataInit(
    private val ecrModel: Model,
    private val deviceModel: String,
    private val context: Context,
    private val handler: Handler,
    private val variant: String? = null
) {

    init {
        // Because saving starts here, building an instance is enough to queue all writes; calling
        // saveAllData again later queues them again.
        saveAllData()
    }

    /**
     * The five device saves only post runnables, so they return at once in this order. The
     * coroutine is then launched without waiting for any of those writes to finish.
     */
    fun saveAllData() {
        saveSerialNumber()
        saveDeviceModel()
        saveVersionCode()
        saveVersionName()
        saveVariant()

        // GlobalScope.launch with no dispatcher runs on Dispatchers.Default, so the company and
        // establishment checks run off the handler thread and are not tied to this object's
        // lifetime.
        GlobalScope.launch {
            checkAndSaveCompanyData()
            checkAndSaveEstablishmentData()
        }
    }

    /**
     * Gathers the company config item for each valid key, keeping non-string values and non-empty
     * strings. When the PKI identity is set, it writes back every gathered item whose id does not
     * contain that identity. Nothing is retried; the callback only logs.
     */
    private fun checkAndSaveCompanyData() {
        val validKeys = ecrModel.configService.config.company.companyValidKeys

        val notFoundValidKeys = mutableListOf<ConfigItemEntity>()
        validKeys.forEach { k ->
            // Only collect config items once pki is initialized
            if (ecrModel.isPkiInitialized()) {
                val configItem = ecrModel.configService.config?.company?.findCompanyConfigItem(k)
                if (configItem != null) {
                    //if configItem.value is String check if it is !=null and not empty
                    if (configItem.value is String) {
                        val value = configItem.value as? String
                        if (value != null && value.length > 0) {
                            notFoundValidKeys.add(configItem)
                        }
                    } else {
                        notFoundValidKeys.add(configItem)
                    }
                }
            }
        }
        // The write phase needs an initialized PKI and a non-empty identityId; otherwise no
        // company item is rewritten.
        if (ecrModel.isPkiInitialized() &&
            ecrModel.ecrPki.identityId != null && ecrModel.ecrPki.identityId!!.isNotEmpty() &&
            ecrModel.ecrPki.identityId != null) {
            notFoundValidKeys.forEach { configItem ->
                // Items whose id doesn't carry the identityId are written again
                if (configItem.id == null || !configItem.id!!.contains(ecrModel.ecrPki.identityId!!)) {
                    configItem.key?.let { key ->
                        // get the config item value if it exists
                        val foundConfigItem = ecrModel.configService.config?.company?.findCompanyConfigItem(key)
                        val value = foundConfigItem?.value
                        if (value != null) {
                            // The callback ignores its error argument and only logs, so a failed
                            // company write is not repeated within this pass.
                            ecrModel.configService.config?.company?.setValues(
                                "WRITE_ESTABLISHMENT",
                                mapOf(key to value)
                            ) { e ->
                                Log.d("DeviceDataInit", "config updated ${configItem.id}")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the same two phases as checkAndSaveCompanyData, but reads and writes the
     * establishment section with its own valid keys.
     */
    private fun checkAndSaveEstablishmentData() {
        val validKeys = ecrModel.configService.config.establishment.validEstablishmentKeys

        val notFoundEstabValidKeys = mutableListOf<ConfigItemEntity>()
        validKeys.forEach { k ->
            // Only collect config items once pki is initialized
            if (ecrModel.isPkiInitialized()) {
                val configItem = ecrModel.configService.config?.establishment?.findEstablishmentConfigItem(k)
                if (configItem != null) {
                    //if configItem.value is String check if it is !=null and not empty
                    if (configItem.value is String) {
                        val value = configItem.value as? String
                        if (value != null && value.length > 0) {
                            notFoundEstabValidKeys.add(configItem)
                        }
                    } else {
                        notFoundEstabValidKeys.add(configItem)
                    }
                }
            }
        }
        if (ecrModel.isPkiInitialized() &&
            ecrModel.ecrPki.identityId != null && ecrModel.ecrPki.identityId!!.isNotEmpty() &&
            ecrModel.ecrPki.identityId != null) {
            notFoundEstabValidKeys.forEach { configItem ->
                // Items whose id doesn't carry the identityId are written again
                if (configItem.id == null || !configItem.id!!.contains(ecrModel.ecrPki.identityId!!)) {
                    configItem.key?.let { key ->
                        // get the config item value if it exists
                        val foundConfigItem = ecrModel.configService.config?.establishment?.findEstablishmentConfigItem(key)
                        val value = foundConfigItem?.value
                        if (value != null) {
                            ecrModel.configService.config?.establishment?.setValues(
                                "WRITE_ESTABLISHMENT",
                                mapOf(key to value)
                            ) { e ->
                                Log.d("DeviceDataInit", "config updated est${configItem.id}")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts a write of the device serial only when the stored serial is null or differs from what
     * getSerialNumberFromDevice returns now.
     */
    private fun saveSerialNumber() {
        val setSerialNumberRunnable = object : Runnable {
            override fun run() {
                ecrModel.configService.config.device.setValues(mapOf("serialNumber" to getSerialNumberFromDevice())) { e: Any? ->
                        if (e != null) {
                            // The runnable re-posts itself through this, so a failing write is
                            // retried every 30 seconds with no retry limit.
                            handler.postDelayed(this, 30000) // Retry after 30 second
                        }
                    }
            }
        }

        // On a model with no serial source the device value is "". A stored "" therefore skips the
        // write, while a stored null still posts a write of "".
        if (ecrModel.configService.config?.device?.serialNumber == null || ecrModel.configService.config?.device?.serialNumber != getSerialNumberFromDevice()) {
            handler.post(setSerialNumberRunnable)
        }
    }

    /**
     * Writes deviceModel when the stored model is null or different, retrying every 30 seconds on
     * error just like the serial save.
     */
    private fun saveDeviceModel() {
        val setModelRunnable = object : Runnable {
            override fun run() {
                deviceModel.let {
                    ecrModel.configService.config.device.setValues(mapOf("deviceModel" to it)) { e: Any? ->
                            if (e != null) {
                                handler.postDelayed(this, 30000) // Retry after 30 second
                            }
                        }
                }
            }
        }

        if (ecrModel.configService.config?.device?.deviceModel == null || ecrModel.configService.config?.device?.deviceModel != deviceModel) {
            handler.post(setModelRunnable)
        }
    }

    /**
     * Picks a version code, preferring the model's value and falling back to PackageManager. It
     * posts a write only when the result is positive and differs from the stored code.
     */
    private fun saveVersionCode() {
        // Log ecrModel.versionCode for debugging
        Log.d("DeviceDataInit", "saveVersionCode: ecrModel.versionCode = ${ecrModel.versionCode}")
        
        // Also log PackageManager value for comparison (for debugging)
        try {
            // This lookup only feeds the comparison log; its result is not used for the value that
            // is saved.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val pmVersionCode = packageInfo.versionCode
            Log.d("DeviceDataInit", "saveVersionCode: from packageManager versionCode = $pmVersionCode")
        } catch (e: Exception) {
            Log.w("DeviceDataInit", "saveVersionCode: Could not get versionCode from PackageManager for logging: ${e.message}")
        }
        
        // Try to use ecrModel.versionCode first
        val versionCodeToSave = if (ecrModel.versionCode > 0) {
            // For example, a model versionCode of 12 is saved as 12. A value of 0 switches to
            // PackageManager, and if that throws, the result is -1 and nothing is saved.
            Log.d("DeviceDataInit", "saveVersionCode: Using ecrModel.versionCode = ${ecrModel.versionCode}")
            ecrModel.versionCode
        } else {
            // Fallback to PackageManager if ecrModel.versionCode is not available
            Log.w("DeviceDataInit", "saveVersionCode: ecrModel.versionCode is invalid (${ecrModel.versionCode}), trying PackageManager fallback")
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val pmVersionCode = packageInfo.versionCode
                Log.d("DeviceDataInit", "saveVersionCode: PackageManager returned versionCode = $pmVersionCode")
                pmVersionCode
            } catch (e: Exception) {
                Log.e("DeviceDataInit", "Failed to get versionCode from PackageManager", e)
                -1
            }
        }

        if (versionCodeToSave > 0) {
            Log.d("DeviceDataInit", "saveVersionCode: Will save versionCode = $versionCodeToSave")
            val setVersionCodeRunnable = object : Runnable {
                override fun run() {
                    if (versionCodeToSave <= 0) {
                        Log.e("DeviceDataInit", "saveVersionCode: versionCodeToSave is invalid ($versionCodeToSave) before save, aborting")
                        return
                    }

                    // The stored value is read only for logging; the write below goes ahead
                    // whatever it is.
                    val currentStoredValue = ecrModel.configService.config?.device?.versionCode
                    Log.d("DeviceDataInit", "saveVersionCode: Saving versionCode = $versionCodeToSave (current stored: $currentStoredValue)")
                    ecrModel.configService.config.device.setValues(
                        mapOf("versionCode" to versionCodeToSave)
                    ) { e: Any? ->
                        if (e != null) {
                            Log.e("DeviceDataInit", "Error saving versionCode: $e")
                            // Retries after 10 seconds and keeps doing so while the save keeps
                            // returning an error.
                            handler.postDelayed(this, 10000) // Retry after 10 seconds
                        } else {
                            Log.d("DeviceDataInit", "saveVersionCode: Successfully saved versionCode = $versionCodeToSave")
                        }
                    }
                }
            }

            val storedVersionCode = ecrModel.configService.config?.device?.versionCode
            // A stored null or a different number triggers the save. An equal number skips it, so
            // repeated starts of the same build write nothing.
            if (storedVersionCode == null || storedVersionCode != versionCodeToSave) {
                handler.post(setVersionCodeRunnable)
            } else {
                Log.d("DeviceDataInit", "saveVersionCode: versionCode already matches stored value ($versionCodeToSave), skipping save")
            }
        } else {
            Log.e("DeviceDataInit", "Invalid versionCode: $versionCodeToSave (from ecrModel: ${ecrModel.versionCode}), skipping save")
        }
    }

    /**
     * Picks a version name, preferring the model's value and falling back to PackageManager. It
     * stores the name under appVersion when the stored value is empty or different.
     */
    private fun saveVersionName() {
        // Log ecrModel.versionName for debugging
        Log.d("DeviceDataInit", "saveVersionName: ecrModel.versionName = '${ecrModel.versionName}'")
        
        // Try to use ecrModel.versionName first
        val versionNameToSave = if (ecrModel.versionName.isNotEmpty()) {
            Log.d("DeviceDataInit", "saveVersionName: Using ecrModel.versionName = '${ecrModel.versionName}'")
            ecrModel.versionName
        } else {
            // Fallback to PackageManager if ecrModel.versionName is not available
            Log.w("DeviceDataInit", "saveVersionName: ecrModel.versionName is empty, trying PackageManager fallback")
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // A null name or a thrown exception yields "unknown", so the empty-name branch
                // below is reached only when PackageManager returns an empty string.
                val pmVersionName = packageInfo.versionName ?: "unknown"
                Log.d("DeviceDataInit", "saveVersionName: PackageManager returned versionName = '$pmVersionName'")
                pmVersionName
            } catch (e: Exception) {
                Log.e("DeviceDataInit", "Failed to get versionName from PackageManager", e)
                "unknown"
            }
        }

        if (versionNameToSave.isNotEmpty()) {
            Log.d("DeviceDataInit", "saveVersionName: Will save versionName = '$versionNameToSave'")
            val setVersionNameRunnable = object : Runnable {
                override fun run() {
                    if (versionNameToSave.isEmpty()) {
                        Log.e("DeviceDataInit", "saveVersionName: versionNameToSave is empty before save, aborting")
                        return
                    }

                    val currentStoredValue = ecrModel.configService.config?.device?.appVersion
                    Log.d("DeviceDataInit", "saveVersionName: Saving versionName = '$versionNameToSave' (current stored: '$currentStoredValue')")
                    ecrModel.configService.config.device.setValues(
                        mapOf("appVersion" to versionNameToSave)
                    ) { e: Any? ->
                        if (e != null) {
                            Log.e("DeviceDataInit", "Error saving versionName: $e")
                            handler.postDelayed(this, 10000) // Retry after 10 seconds
                        } else {
                            Log.d("DeviceDataInit", "saveVersionName: Successfully saved versionName = '$versionNameToSave'")
                        }
                    }
                }
            }

            val storedVersionName = ecrModel.configService.config?.device?.appVersion
            // An empty stored name counts as missing, so it is overwritten even though the chosen
            // name is never empty at this point.
            if (storedVersionName.isNullOrEmpty() || storedVersionName != versionNameToSave) {
                handler.post(setVersionNameRunnable)
            } else {
                Log.d("DeviceDataInit", "saveVersionName: versionName already matches stored value ('$versionNameToSave'), skipping save")
            }
        } else {
            Log.e("DeviceDataInit", "Invalid versionName: empty (from ecrModel: '${ecrModel.versionName}'), skipping save")
        }
    }

    /**
     * Saves the variant to the device configuration unless the stored variant
     * is non-empty and already equal to it.
     *
     * A failed save is retried up to 5 times. The pending runnable is kept in
     * variantRetryRunnable so it can be cancelled before a new save starts.
     */
    private var variantRetryRunnable: Runnable? = null
    
    /**
     * The early return needs a non-empty stored variant equal to the new one. A stored "" or null
     * always leads to a write, even when the new variant is also null or "".
     */
    private fun saveVariant() {
        val variantValue = variant
        val currentVariant = ecrModel.configService.config?.device?.variant

        // Only proceed if the stored variant is missing or different
        if (!currentVariant.isNullOrEmpty() && currentVariant == variantValue) {
            return // Already set to the same value, nothing to do
        }

        // Track retry attempts
        val maxRetries = 5
        // retryCount is captured by the runnable and shared across its re-posts. Five failures
        // re-post it, and a sixth failure clears variantRetryRunnable, so there are at most six
        // attempts in total.
        var retryCount = 0

        val setVariantRunnable = object : Runnable {
            override fun run() {
                ecrModel.configService.config?.device?.setValues(
                    mapOf("variant" to variantValue)
                ) { error: Any? ->
                    if (error != null && retryCount < maxRetries) {
                        handler.postDelayed(this, 10000) // Retry after 10 seconds
                        // The count rises after the re-post is queued, and the 10-second delay
                        // gives this callback time to finish before the next run.
                        retryCount++
                    } else {
                        // Success or max retries reached - clean up retry runnable
                        variantRetryRunnable = null
                    }
                }
            }
        }

        // Clean up any existing retry runnable before starting a new one
        variantRetryRunnable?.let { handler.removeCallbacks(it) }
        // The runnable is stored before it is posted, so a later saveVariant call can remove it
        // from the handler queue through removeCallbacks.
        variantRetryRunnable = setVariantRunnable

        handler.post(setVariantRunnable)
    }

    /**
     * Only a model string matching T412_MODEL somewhere reads a hardware serial. CB1004 and every
     * other model return "".
     */
    private fun getSerialNumberFromDevice(): String {

        var serialNumber = ""
        // String.contains with a Regex looks for a match anywhere in the string, so a model such
        // as "Acme T-412 Pro" also counts.
        if (deviceModel.contains(T412_MODEL)) {
            serialNumber = getSerialNumberT412() ?: ""
            Log.d(TAG, "T412 serial $serialNumber")
        } else if (deviceModel.contains(CB1004_MODEL)) {
            Log.d(TAG, "no sn")
        } else {
            Log.d(TAG, "unknown device model")
        }
        return serialNumber
    }

    private fun getSerialNumberT412(): String? {
        var serialNumber: String? = null

        try {
            // Any exception is printed and the null initial value is returned, which the caller
            // turns into "".
            serialNumber = Build.SERIAL

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return serialNumber
    }


    /**
     * The model patterns are Regex objects because getSerialNumberFromDevice matches them with
     * contains; TAG is the log tag for serial lookups.
     */
    companion object {
        const val TAG = "DeviceDataInit"
        val T412_MODEL = "T-412".toRegex()
        val CB1004_MODEL = "CB1004".toRegex()
    }
}
