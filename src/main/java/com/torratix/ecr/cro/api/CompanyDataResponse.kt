/*
 * Turns a company-data JSON reply into a CompanyDataResponse that holds a ResultCompanyData and
 * its licence list. The single entry point, parseFromJsonObj, first reads the top-level company
 * fields. It then walks the licences array, building one LicenseEntityCro per element, attaching
 * an Additional built from its nested flags and parsing three UTC timestamps. Missing optional
 * keys fall back to empty strings or leave licence fields unassigned, while missing structural
 * keys throw JSONException to the caller. Every access to dateFormat creates a new formatter, and
 * each parse step sets UTC on its own instance before using it.
 */
package com.torratix.ecr.cro.api

import android.util.Log
import com.torratix.ecrmodel.entity.license.Additional
import com.torratix.ecrmodel.entity.license.LicenseDuration
import com.torratix.ecrmodel.entity.license.LicenseEntityCro
import com.torratix.ecrmodel.entity.license.LicenseStatus
import com.torratix.ecrmodel.entity.license.MigrationState
import org.json.JSONException
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Pairs the reply's status message and numeric code with the parsed company result.
 */
data class CompanyDataResponse(
    val message: String?,
    val code: Int?,
    val result: ResultCompanyData
) {
    companion object {
        /**
         * The layout has no zone part, which is why every timestamp parse below sets UTC on its
         * formatter before parsing.
         */
        const val DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS"

        @Throws(JSONException::class)
        fun parseFromJsonObj(jsonObject: JSONObject): CompanyDataResponse {
            val licences: MutableList<LicenseEntityCro> = ArrayList()
            val jsonResult = jsonObject.getJSONObject("result")
            // Absent company keys become empty strings rather than null, so ResultCompanyData
            // receives non-null text for each of them.
            val id = if (jsonResult.has("id")) jsonResult.getString("id") else ""
            val tenantId = if (jsonResult.has("tenantId")) jsonResult.getString("tenantId") else ""
            // The VAT id is uppercased and cut after the first HR, so "hr12345678901" becomes
            // "12345678901"; text without HR comes back whole, because substringAfter returns the
            // original string when the delimiter is missing.
            val companyVatId = if (jsonResult.has("vatId")) jsonResult.getString("vatId").uppercase(Locale.getDefault())
                    .substringAfter("HR") else ""
            val companyName =
                if (jsonResult.has("companyName")) jsonResult.getString("companyName") else ""
            val addressCity =
                if (jsonResult.has("addressCity")) jsonResult.getString("addressCity") else ""
            val addressZip =
                if (jsonResult.has("addressZip")) jsonResult.getString("addressZip") else ""
            val addressNumber =
                if (jsonResult.has("addressNumber")) jsonResult.getString("addressNumber") else ""
            val contactPhoneNumber =
                if (jsonResult.has("contactPhoneNumber")) jsonResult.getString("contactPhoneNumber") else ""
            val addressStreet =
                if (jsonResult.has("addressStreet")) jsonResult.getString("addressStreet") else ""
            val contactEmail =
                if (jsonResult.has("contactEmail")) jsonResult.getString("contactEmail") else ""
            val contactGivenName =
                if (jsonResult.has("contactGivenName")) jsonResult.getString("contactGivenName") else ""
            val contactFamilyName =
                if (jsonResult.has("contactFamilyName")) jsonResult.getString("contactFamilyName") else ""
            // An empty array gives an empty licence list; every element must be an object, or
            // getJSONObject throws and the whole parse fails.
            val licencesJsonArray = jsonResult.getJSONArray("licences")
            for (i in 0 until licencesJsonArray.length()) {
                val licenceJsonObject = licencesJsonArray.getJSONObject(i)
                val licenceToRead = LicenseEntityCro()
                // Each licence field is assigned only when its key exists, so an absent key leaves
                // the field as the fresh LicenseEntityCro has it.
                if (licenceJsonObject.has("id")) licenceToRead.id =
                    licenceJsonObject.getString("id")
                if (licenceJsonObject.has(LicenseEntityCro.FIELD_STATUS)) licenceToRead.status =
                    LicenseStatus.getByString(licenceJsonObject.getString(LicenseEntityCro.FIELD_STATUS))
                if (licenceJsonObject.has(LicenseEntityCro.FIELD_DURATION)) licenceToRead.duration =
                    LicenseDuration.getByString(licenceJsonObject.getString(LicenseEntityCro.FIELD_DURATION))
                if (licenceJsonObject.has("deviceId")) licenceToRead.deviceId =
                    licenceJsonObject.getString("deviceId")
                if (licenceJsonObject.has("code")) licenceToRead.code =
                    licenceJsonObject.getString("code")
                if (licenceJsonObject.has("deviceLocation")) licenceToRead.deviceLocation =
                    licenceJsonObject.getString("deviceLocation")
                if (licenceJsonObject.has("tenantLicenseId")) licenceToRead.tenantLicenseId =
                    licenceJsonObject.getString("tenantLicenseId")
                if (licenceJsonObject.has(LicenseEntityCro.FIELD_ADDITIONAL)) {
                    // null flags in the additional JSON are read as false
                    val correctJsonData = licenceJsonObject
                        .getString(LicenseEntityCro.FIELD_ADDITIONAL)
                        .replace("null", "false")
                    // The additional value is parsed again as its own JSONObject; a malformed
                    // value throws JSONException here, which nothing catches, so it aborts the
                    // whole response.
                    val additionalObj = JSONObject(correctJsonData)
                    val additional = Additional()
                    if (additionalObj.has("barring")) additional.barring =
                        additionalObj.getBoolean("barring")
                    if (additionalObj.has("expired")) additional.expired =
                        additionalObj.getBoolean("expired")
                    if (additionalObj.has("sleep")) additional.sleep =
                        additionalObj.getBoolean("sleep")
                    if (additionalObj.has("suspended")) additional.suspended =
                        additionalObj.getBoolean("suspended")
                    if (additionalObj.has("fourteenDaysWarning")) additional.fourteenDaysWarning =
                        additionalObj.getBoolean("fourteenDaysWarning")
                    if (additionalObj.has("establishmentMark")) {
                        additional.establishmentMark =
                            additionalObj.getString("establishmentMark")
                    }
                    if (additionalObj.has("posMark")) additional.posMark =
                        additionalObj.getString("posMark")
                    if (additionalObj.has("messageId")) additional.messageId =
                        additionalObj.getString("messageId")
                    if (additionalObj.has("migratedFrom")) additional.migratedFrom =
                        additionalObj.getString("migratedFrom")
                    if (additionalObj.has(Additional.FIELD_MIGRATION_STATE)) additional.migrationState =
                        MigrationState.getByString(additionalObj.getString(Additional.FIELD_MIGRATION_STATE))
                    // When the additional key is missing, nothing is assigned to the licence's
                    // additional field.
                    licenceToRead.additional = additional
                }
                // Each timestamp has its own try, so a missing or malformed value is only logged
                // and the licence is still added with that date unassigned. getString throws
                // JSONException for a missing key, and parse throws ParseException for text that
                // does not match DATE_PATTERN.
                try {
                    // dateFormat builds a new formatter on every read, so setting its zone here
                    // changes no shared instance.
                    val licenceDateFormat = dateFormat
                    licenceDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                    licenceToRead.validFrom =
                        licenceDateFormat.parse(
                            licenceJsonObject.getString(
                                "validFrom"
                            )
                        )
                } catch (e: JSONException) {
                    Log.e(
                        TAG,
                        "Error reading '${LicenseEntityCro.FIELD_VALID_FROM}' from receivedDataJson: $e"
                    )
                } catch (e: ParseException) {
                    Log.e(
                        TAG,
                        "Error parsing '${LicenseEntityCro.FIELD_VALID_FROM}' from receivedDataJson: $e"
                    )
                }
                try {
                    val licenceDateFormat = dateFormat
                    licenceDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                    licenceToRead.createdAt =
                        licenceDateFormat.parse(
                            licenceJsonObject.getString(
                                "createdAt"
                            )
                        )
                } catch (e: JSONException) {
                    Log.e(
                        TAG,
                        "Error reading '${LicenseEntityCro.FIELD_CREATED_AT}' from receivedDataJson: $e"
                    )
                } catch (e: ParseException) {
                    Log.e(
                        TAG,
                        "Error parsing '${LicenseEntityCro.FIELD_CREATED_AT}' from receivedDataJson: $e"
                    )
                }
                try {
                    val licenceDateFormat = dateFormat
                    licenceDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                    // expiryDate follows the same missing-key and parse-failure handling as
                    // validFrom and createdAt.
                    licenceToRead.expiryDate =
                        licenceDateFormat.parse(
                            licenceJsonObject.getString(
                                "expiryDate"
                            )
                        )
                } catch (e: JSONException) {
                    Log.e(
                        TAG,
                        "Error reading '${LicenseEntityCro.FIELD_EXPIRY_DATE}' from receivedDataJson: $e"
                    )
                } catch (e: ParseException) {
                    Log.e(
                        TAG,
                        "Error parsing '${LicenseEntityCro.FIELD_EXPIRY_DATE}' from receivedDataJson: $e"
                    )
                }
                licences.add(licenceToRead)
            }
            // message and code are read only after all licences are parsed, so a missing key here
            // throws and discards the list already built. ResultCompanyData takes positional
            // arguments, so the two empty-string slots and the argument order, with addressStreet
            // before addressNumber, must match its constructor.
            return CompanyDataResponse(
                message = jsonObject.getString("message"),
                code = jsonObject.getInt("code"),
                result = ResultCompanyData(
                    "",
                    id,
                    tenantId,
                    "",
                    companyVatId,
                    companyName,
                    addressCity,
                    addressStreet,
                    addressNumber,
                    addressZip,
                    contactPhoneNumber,
                    contactEmail,
                    contactGivenName,
                    contactFamilyName,
                    licences
                )
            )
        }

        const val TAG = "CompanyDataResponse"
        /**
         * This is a getter, not a stored value: each access returns a new SimpleDateFormat with
         * the default locale, so separate parse calls never share formatter state.
         */
        private val dateFormat: SimpleDateFormat
            get() = SimpleDateFormat(DATE_PATTERN, Locale.getDefault())
    }
}
