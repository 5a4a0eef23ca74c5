/*
 * Builds a LoginAuthResponse from a login reply, copying the status message and code plus the
 * token type and token from its result object.
 */
package com.torratix.ecr.cro.api

import org.json.JSONException
import org.json.JSONObject

data class LoginAuthResponse(
    val message: String?,
    val code: Int?,
    val result: ResultLoginAuth?,
) {
    companion object {
        /**
         * Static factory method for creating LoginAuthResponse entities.
         *
         * @param jsonObject JSONObject
         * @return LoginAuthResponse if success, throws JSONException if unable to build the object
         */
        @Throws(JSONException::class)
        fun parseFromJsonObj(jsonObject: JSONObject): LoginAuthResponse {
            // type and token are null when result or either key is absent, yet a ResultLoginAuth
            // is always built. message and code must exist, otherwise getString or getInt throws
            // JSONException.
            val type = if (jsonObject.has("result") && jsonObject.getJSONObject("result")
                    .has("type")
            ) jsonObject.getJSONObject("result").getString("type") else null
            val token = if (jsonObject.has("result") && jsonObject.getJSONObject("result")
                    .has("token")
            ) jsonObject.getJSONObject("result").getString("token") else null
            return LoginAuthResponse(
                message = jsonObject.getString("message"),
                code = jsonObject.getInt("code"),
                result = ResultLoginAuth(
                    type = type,
                    token = token
                )
            )
        }
    }
}
