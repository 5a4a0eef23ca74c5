package com.torratix.ecr.cro.fiscalization.providers.mer

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps raw error bodies or throwable messages from [MerBasicApi] into [MerError] instances.
 *
 * The MER error body can take one of several JSON shapes (FILE wrapper,
 * ModelState errors map, or a plain `message` string). The extracted message
 * is then classified by a flat substring-match cascade over known Croatian
 * and English service messages.
 *
 * Anything not matching surfaces as [MerError.Unknown] with the raw message.
 */
internal object MerErrorMapper {

    /**
     * Build a [MerError] from an error-bearing [MerBasicApi.Result].
     * Prefers the non-blank error text, otherwise tries to extract a structured
     * message from the non-blank body before classifying.
     */
    fun fromResult(endpoint: String, result: MerBasicApi.Result): MerError {
        // The error text wins over the body even when both are present. A blank error falls
        // through to the body, and a blank body falls through to the fixed message naming the
        // endpoint. So raw is never blank and classify always gets text.
        val raw = result.error?.takeIf { it.isNotBlank() }
            ?: result.body?.takeIf { it.isNotBlank() }?.let { extractMessageFromBody(it) }
            ?: "Prazan odgovor s MER servisa ($endpoint)."
        return classify(endpoint, raw)
    }

    /**
     * Classify a response body. Returns null for a null or blank body; otherwise
     * extracts the embedded message (or the trimmed body) and classifies it.
     */
    fun fromBody(endpoint: String, body: String?): MerError? {
        // A null result means "no error". Callers can pass every body here and treat null as
        // success.
        if (body.isNullOrBlank()) return null
        return classify(endpoint, extractMessageFromBody(body))
    }

    /**
     * Pull the embedded message out of the various MER error-shape JSON bodies.
     * Returns the original trimmed body if no recognised shape matches.
     */
    private fun extractMessageFromBody(body: String): String {
        val trimmed = body.trim()
        // Non-object bodies, such as plain text, HTML or a JSON array, skip parsing and are
        // classified as they are.
        if (!trimmed.startsWith("{")) return trimmed

        return try {
            val root = JSONObject(trimmed)

            // Shape 1: {"File": {"Messages": ["..."], "Value": "..."}}
            if (root.has("File")) {
                val file = root.getJSONObject("File")
                if (file.has("Messages")) {
                    val msgs = file.getJSONArray("Messages")
                    // Only the first message is used. An empty Messages array falls back to Value
                    // when it is present.
                    if (msgs.length() > 0) return msgs.getString(0)
                }
                if (file.has("Value")) return file.getString("Value")
            }

            // Shape 2: {"errors": {"key": ["..."]}}  — ModelState
            if (root.has("errors")) {
                val errs = root.getJSONObject("errors")
                val iter = errs.keys()
                while (iter.hasNext()) {
                    // Key order follows JSONObject iteration, which is not guaranteed to match the
                    // body. With several failing fields, any one of them may be reported.
                    // Non-array values are skipped.
                    val arr = errs.optJSONArray(iter.next())
                    if (arr != null && arr.length() > 0) return arr.getString(0)
                }
            }

            // Shape 3: {"message": "..."}
            if (root.has("message")) return root.getString("message")

            // No known shape — return original so caller can classify by substring.
            trimmed
        } catch (e: Exception) {
            // Malformed JSON, or a shape with the wrong types (for example File not being an
            // object), falls back to the raw trimmed body instead of throwing.
            trimmed
        }
    }

    /**
     * Substring-match the extracted message to a [MerError] subtype.
     * Earliest hit wins.
     */
    private fun classify(endpoint: String, raw: String): MerError {
        // Lowercasing here means every pattern below must be written in lowercase. Croatian
        // letters such as č and ć lowercase correctly in the default locale, so no Locale argument
        // is passed.
        val s = raw.lowercase()
        return when {
            // Provisioning failures.
            "korisničko ime i lozinka nisu ispravni" in s ->
                MerError.Credentials(raw, endpoint)
            "softver nije pronađen po danom nazivu" in s ->
                MerError.SoftwareId(raw, endpoint)

            // companyId / companyBu field problems.
            "companyid field is required" in s || "\"companyid\"" in s ->
                MerError.CompanyId(raw, endpoint)
            "companybu field is required" in s || "\"companybu\"" in s ->
                MerError.CompanyBu(raw, endpoint)

            // JSON / XML / parser errors.
            "neispravni podaci" in s ||
                ("the supplied value is invalid" in s &&
                    ("file" in s || "document" in s)) ->
                MerError.InvalidJson(raw, endpoint)
            "after parsing a value an unexpected character was encountered" in s ||
                "unexpected character encountered while parsing value" in s ->
                MerError.XmlEncoding(raw, endpoint)

            // Server-side recipient registry.
            "nije moguće naći primatelja dokumenta" in s ||
                "nije upisan u bazu aktivnih primatelja" in s ->
                MerError.Recipient(raw, endpoint)

            // Organization not subscribed to the service.
            "nije pretplaćena na uslugu moj-bi" in s ||
                "informacija o organizaciji s oib-om" in s ->
                MerError.Subscription(raw, endpoint)

            // Generic server error.
            "dogodila se generalna greška" in s ->
                MerError.General(raw, endpoint)

            else -> MerError.Unknown(raw, endpoint)
        }
    }
}
