/*
 * Builds JSON request bodies for the REST endpoints at baseUrl, posts them through MerRestService
 * and turns each reply into a Result. Every public method starts from the same credentials, adds
 * its own fields through buildBasicAuthJson, and posts to baseUrl plus a fixed path segment.
 * Errors come back in a StringBuilder that postJson fills. The object holds no state, so calls can
 * be made in any order.
 */
package com.torratix.ecr.cro.fiscalization.providers.mer

object MerBasicApi {

  /**
   * Credentials copied into every request body. companyBu is written as CompanyBU only when it is
   * non-null.
   */
  data class Auth(
    val username: String,
    val password: String,
    val companyId: String,
    val softwareId: String,
    val companyBu: String? = null
  )

  /**
   * ok is true only when no error text came back and the trimmed reply is non-empty. Empty strings
   * are stored as null.
   */
  data class Result(val ok: Boolean, val body: String? = null, val error: String? = null)

  // Escapes backslashes, quotes and control characters, line breaks and tabs among them.
  private fun quoteJson(text: String): String {
    val escaped = text
      .replace("\\", "\\\\")
      .replace("\"", "\\\"")
      .replace("\r", "\\r")
      .replace("\n", "\\n")
      .replace("\t", "\\t")
      .replace(Regex("[\\u0000-\\u001f]")) { "\\u%04x".format(it.value[0].code) }
    return "\"$escaped\""
  }

  private fun buildBasicAuthJson(auth: Auth, extra: String? = null): String {
    // Each optional piece carries its own leading comma and line break, so an absent piece still
    // leaves the object well formed.
    val companyBU = auth.companyBu?.let { ",\n  \"CompanyBU\": ${quoteJson(it)}" } ?: ""
    // extra is inserted raw. Callers must pass ready key-value lines with their text values
    // already passed through quoteJson.
    val extraFields = extra?.let { ",\n$it" } ?: ""
    return """
          {
            "Username": ${quoteJson(auth.username)},
            "Password": ${quoteJson(auth.password)},
            "CompanyId": ${quoteJson(auth.companyId)},
            "SoftwareId": ${quoteJson(auth.softwareId)}$companyBU$extraFields
          }
        """.trimIndent()
  }

  fun send(baseUrl: String, auth: Auth, ublXml: String): Result {
    // The XML is trimmed, then embedded as one JSON string under File, so its line breaks travel
    // as \n escapes.
    val json = buildBasicAuthJson(auth, extra = "\"File\": ${quoteJson(ublXml.trim())}")
    val errorBuilder = StringBuilder()
    // postJson returns the reply text and appends any failure text to errorBuilder. Both are
    // trimmed, so whitespace alone counts as empty.
    val response = MerRestService.postJson("$baseUrl/send", json, errorBuilder).trim()
    val error = errorBuilder.toString().trim()
    return Result(
      ok = error.isEmpty() && response.isNotEmpty(),
      body = response.ifEmpty { null },
      error = error.ifEmpty { null }
    )
  }

  fun queryOutbox(
    baseUrl: String,
    auth: Auth,
    electronicId: Long? = null,
    statusId: Int? = null,
    invoiceYear: String? = null,
    invoiceNumber: String? = null,
    from: String? = null,
    to: String? = null
  ): Result {
    val extras = mutableListOf<String>()
    // Numeric IDs are written unquoted and text filters are quoted. Each filter is added only when
    // it is given.
    electronicId?.let { extras += "\"ElectronicID\": $it" }
    statusId?.let { extras += "\"StatusID\": $it" }
    invoiceYear?.let { extras += "\"InvoiceYear\": ${quoteJson(it)}" }
    invoiceNumber?.let { extras += "\"InvoiceNumber\": ${quoteJson(it)}" }
    from?.let { extras += "\"From\": ${quoteJson(it)}" }
    to?.let { extras += "\"To\": ${quoteJson(it)}" }
    // With no filters the joined string is blank and becomes null, so only credentials are sent.
    // For example, statusId 3 alone adds "StatusID": 3.
    val json = buildBasicAuthJson(auth, extras.joinToString(",\n").ifBlank { null })
    val errorBuilder = StringBuilder()
    val response = MerRestService.postJson("$baseUrl/queryOutbox", json, errorBuilder).trim()
    val error = errorBuilder.toString().trim()
    return Result(
      ok = error.isEmpty() && response.isNotEmpty(),
      body = response.ifEmpty { null },
      error = error.ifEmpty { null }
    )
  }

  fun queryDocumentProcessStatusOutbox(
    baseUrl: String,
    auth: Auth,
    electronicId: Long? = null,
    statusId: Int? = null,
    invoiceYear: String? = null,
    invoiceNumber: String? = null,
    from: String? = null,
    to: String? = null,
    byUpdateDate: String? = null
  ): Result {
    val extras = mutableListOf<String>()
    electronicId?.let { extras += "\"ElectronicID\": $it" }
    statusId?.let { extras += "\"StatusID\": $it" }
    invoiceYear?.let { extras += "\"InvoiceYear\": ${quoteJson(it)}" }
    invoiceNumber?.let { extras += "\"InvoiceNumber\": ${quoteJson(it)}" }
    from?.let { extras += "\"From\": ${quoteJson(it)}" }
    to?.let { extras += "\"To\": ${quoteJson(it)}" }
    // Only this query adds ByUpdateDate. The other fields are built the same way as in
    // queryOutbox.
    byUpdateDate?.let { extras += "\"ByUpdateDate\": ${quoteJson(it)}" }
    val json = buildBasicAuthJson(auth, extras.joinToString(",\n").ifBlank { null })
    val errorBuilder = StringBuilder()
    val response = MerRestService.postJson(
      "$baseUrl/queryDocumentProcessStatusOutbox",
      json,
      errorBuilder
    ).trim()
    val error = errorBuilder.toString().trim()
    return Result(
      ok = error.isEmpty() && response.isNotEmpty(),
      body = response.ifEmpty { null },
      error = error.ifEmpty { null }
    )
  }

  /**
   * Works like queryOutbox but has no invoice year or number filters.
   */
  fun queryInbox(
    baseUrl: String,
    auth: Auth,
    electronicId: Long? = null,
    statusId: Int? = null,
    from: String? = null,
    to: String? = null
  ): Result {
    val extras = mutableListOf<String>()
    electronicId?.let { extras += "\"ElectronicID\": $it" }
    statusId?.let { extras += "\"StatusID\": $it" }
    from?.let { extras += "\"From\": ${quoteJson(it)}" }
    to?.let { extras += "\"To\": ${quoteJson(it)}" }
    val json = buildBasicAuthJson(auth, extras.joinToString(",\n").ifBlank { null })
    val errorBuilder = StringBuilder()
    val response = MerRestService.postJson("$baseUrl/queryInbox", json, errorBuilder).trim()
    val error = errorBuilder.toString().trim()
    return Result(
      ok = error.isEmpty() && response.isNotEmpty(),
      body = response.ifEmpty { null },
      error = error.ifEmpty { null }
    )
  }

  fun receive(baseUrl: String, auth: Auth, electronicId: Long): Result {
    // electronicId is required here, so the body always carries ElectronicID.
    val json = buildBasicAuthJson(auth, extra = "\"ElectronicID\": $electronicId")
    val errorBuilder = StringBuilder()
    val response = MerRestService.postJson("$baseUrl/receive", json, errorBuilder).trim()
    val error = errorBuilder.toString().trim()
    return Result(
      ok = error.isEmpty() && response.isNotEmpty(),
      body = response.ifEmpty { null },
      error = error.ifEmpty { null }
    )
  }
}
