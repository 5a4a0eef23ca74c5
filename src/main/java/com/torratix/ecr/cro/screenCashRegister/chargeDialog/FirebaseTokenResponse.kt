package com.torratix.ecr.cro.screenCashRegister.chargeDialog

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the parse result, but parseFromJsonObj never copies JSON values into it; tokenId is
 * non-null while message and code may be null.
 */
data class FirebaseTokenResponse(
    val message: String?,
    val code: Int?,
    val tokenId: String
) {

    companion object {
        const val TAG = "FirebaseTokenResponse"

        /**
         * Throws JSONException when "idToken" is missing or is not a JSON object.
         */
        @Throws(JSONException::class)
        fun parseFromJsonObj(jsonObject: JSONObject): FirebaseTokenResponse {
            // Only checks that "idToken" is present; the returned response is always empty
            jsonObject.getJSONObject("idToken")

            return FirebaseTokenResponse(message = "", code = 0, tokenId = "")
        }
    }
}
