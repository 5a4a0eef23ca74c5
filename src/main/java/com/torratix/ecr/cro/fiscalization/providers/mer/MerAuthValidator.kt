/*
 * Checks credentials by posting them to a remote outbox query endpoint and sorting the outcome
 * into Valid, Invalid or Unknown. Error text from MerRestService.postJson is examined before the
 * response body, which is read only when no error was reported.
 */
package com.torratix.ecr.cro.fiscalization.providers.mer

import org.json.JSONObject

object MerAuthValidator {

    data class Auth(
        val username: String,
        val password: String,
        val companyId: String,
        val softwareId: String
    )

    sealed class Result {
        object Valid : Result()
        data class Invalid(val reason: String) : Result()
        data class Unknown(val error: String) : Result()
    }

    /**
     * Adds surrounding quotes and escapes the value, keeping the body valid JSON when credentials
     * contain quotes or backslashes.
     */
    private fun quoteJson(s: String): String = JSONObject.quote(s)

    /**
     * Validates auth by calling /queryOutbox.
     * A future date range is used so no documents are expected in the response.
     */
    fun validate(baseUrl: String, auth: Auth): Result {
        val url = baseUrl.trimEnd('/') + "/queryOutbox"

        val body = """
            {
              "Username": ${quoteJson(auth.username)},
              "Password": ${quoteJson(auth.password)},
              "CompanyId": ${quoteJson(auth.companyId)},
              "SoftwareId": ${quoteJson(auth.softwareId)},
              "From": "2100-01-01",
              "To":   "2100-01-01"
            }
        """.trimIndent()

        // postJson reports failures by appending here; any non-blank text decides the result.
        val err = StringBuilder()
        val response = MerRestService.postJson(url, body, err)

        val e = err.toString().trim()
        if (e.isNotEmpty()) {
            val el = e.lowercase()
            return when {
                // Substring match on lowercased text, so an error containing "401" anywhere, even
                // inside a longer number, counts as Invalid.
                el.contains("korisnički podaci nisu ispravni") ||
                        el.contains("korisnicki podaci nisu ispravni") ||
                        el.contains("unauthorized") ||
                        el.contains("401") -> Result.Invalid(e)
                else -> Result.Unknown(e)
            }
        }

        // A successful query returns a JSON array (possibly empty).
        val resp = response.trim()
        if (resp.startsWith("[")) return Result.Valid

        return Result.Unknown("Unexpected error: ${resp.take(200)}")
    }
}
