package com.torratix.ecr.cro.fiscalization

import android.util.Log
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.fiscalization.providers.mer.MerBasicApi
import com.torratix.ecr.cro.fiscalization.providers.mer.MerError
import com.torratix.ecr.cro.fiscalization.providers.mer.MerErrorMapper
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.fiscalizationError.FiscalizationErrorEntity
import com.torratix.ecrmodel.fiscalization.ConnectionWarning
import com.torratix.ecrmodel.fiscalization.FiscalizationError
import com.torratix.ecrmodel.fiscalization.Fiscalizer
import org.bson.Document
import org.json.JSONArray
import org.json.JSONObject
import java.security.cert.X509Certificate
import java.util.Date

class FiscalizerCro(val model: Model, private val id: String) : Fiscalizer() {

    private fun refreshMerStatusFromServer(
        receiptId: EntityId,
        electronicId: Long,
        merBaseUrl: String,
        merAuth: MerBasicApi.Auth,
        tryReceive: Boolean,
        completion: ((Boolean, Error?) -> Unit)?
    ) {
        // Every path calls completion exactly once, including unexpected exceptions in the outer
        // catch. A null completion makes this a status-only refresh that still writes fisc_meta.
        try {
            // 1) Query outbox — try() catches transport exceptions
            val outboxResult = try {
                MerBasicApi.queryOutbox(baseUrl = merBaseUrl, auth = merAuth, electronicId = electronicId)
            } catch (e: Throwable) {
                Log.w("FiscalizerCro", "MER /queryOutbox exception for $electronicId", e)
                completion?.invoke(
                    false,
                    ConnectionWarning(model.getString(R.string.msg_unstable_connection_or_offline))
                )
                return
            }

            if (!outboxResult.ok) {
                val err: MerError = MerErrorMapper.fromResult("/queryOutbox", outboxResult)

                // Log detailed error if enabled
                if (model.configService.getConfig().fiscalization.saveFiscalizationMessages == true) {
                    val fiscError = FiscalizationErrorEntity(
                        unique = EntityId(),
                        receiptId = receiptId,
                        timestamp = Date(),
                        message = "MER /queryOutbox failed (${err::class.simpleName})",
                        exception = null,
                        payload = err.rawMessage
                    )
                    model.fiscalizationErrorProvider.saveFiscalizationError(fiscError)
                }

                // Retryable errors are reported as a connection warning; only non-retryable ones are stamped.
                if (!err.isRetryable()) {
                    // Stamp non-retryable failure + friendly message
                    val stamp = Document()
                        .append("merState", "QUERY_OUTBOX_FAILED_NONRETRYABLE")
                        .append("merLastError", err::class.simpleName)
                    mergeReceiptFiscMeta(receiptId, stamp)

                    completion?.invoke(false, FiscalizationError(buildMerUserMessage(err)))
                    return
                }

                completion?.invoke(
                    false,
                    ConnectionWarning(model.getString(R.string.msg_unstable_connection_or_offline))
                )
                return
            }

            // 2) Parse state
            val outboxState = outboxResult.body?.let { updateMetaWithOutbox(it, receiptId) }

            if (!tryReceive) {
                // complete with "done" only if the outbox state is terminal
                completion?.invoke(outboxState?.isTerminal == true, null)
                return
            }

            // 3) Try to fetch the signed document
            val recvResult = try {
                MerBasicApi.receive(baseUrl = merBaseUrl, auth = merAuth, electronicId = electronicId)
            } catch (e: Throwable) {
                Log.w("FiscalizerCro", "MER /receive exception for $electronicId", e)
                completion?.invoke(
                    false,
                    ConnectionWarning(model.getString(R.string.msg_unstable_connection_or_offline))
                )
                return
            }

            if (recvResult.ok) {
                val bodyText = recvResult.body.orEmpty()
                // A successful HTTP result can still mean "not ready yet". A blank body, or one
                // containing "not found" or "nije spremno" in any case, is not treated as a signed
                // document. The result then follows the outbox state, the same as the no-receive
                // path.
                if (bodyText.isBlank()
                    || bodyText.contains("not found", ignoreCase = true)
                    || bodyText.contains("nije spremno", ignoreCase = true)
                ) {
                    // This returns true only when the outbox already reported DELIVERED, ERROR or
                    // REJECTED.
                    completion?.invoke(outboxState?.isTerminal == true, null)
                    return
                }
                // Signed doc is ready
                saveSignedIntoMeta(receiptId, electronicId, bodyText)
                completion?.invoke(true, null)
                return
            }

            // Receive failed — map and decide based on retryability
            val recvErr: MerError = MerErrorMapper.fromResult("/receive", recvResult)

            // Log detailed error if enabled
            if (model.configService.getConfig().fiscalization.saveFiscalizationMessages == true) {
                val fiscError = FiscalizationErrorEntity(
                    unique = EntityId(),
                    receiptId = receiptId,
                    timestamp = Date(),
                    message = "MER /receive failed (${recvErr::class.simpleName})",
                    exception = null,
                    payload = recvErr.rawMessage
                )
                model.fiscalizationErrorProvider.saveFiscalizationError(fiscError)
            }

            if (!recvErr.isRetryable()) {
                // Non-retryable — stamp failure state + friendly message
                val stamp = Document()
                    .append("merState", "RECEIVE_FAILED_NONRETRYABLE")
                    .append("merLastError", recvErr::class.simpleName)
                mergeReceiptFiscMeta(receiptId, stamp)

                completion?.invoke(false, FiscalizationError(buildMerUserMessage(recvErr)))
                return
            }

            // Retryable failure
            completion?.invoke(
                false,
                ConnectionWarning(model.getString(R.string.msg_unstable_connection_or_offline))
            )
        } catch (e: Throwable) {
            Log.e("FiscalizerCro", "refreshMerStatusFromServer failed for $electronicId", e)
            completion?.invoke(false, FiscalizationError(e.message ?: "MER refresh failed"))
        }
    }

    // Helper: merge into receipt.fisc_meta without wiping previous/other fields
    private fun mergeReceiptFiscMeta(receiptId: EntityId, patch: Document) {
        val receipt = model.receiptProvider.get(receiptId)
        // A receipt that is missing or has null fisc_meta starts from an empty map, so the merge
        // still stores just the patch.
        val current: Map<String, Any?> = receipt?.fisc_meta ?: Document()
        val merged = Document()
        current.forEach { (k, v) -> merged[k] = v }
        // Patch keys are written after the existing entries, so on a key clash the patch value
        // wins and all other keys are kept. Nothing is ever removed from the map.
        patch.forEach { (k, v) -> merged[k] = v }
        model.receiptProvider.setFiscMeta(receiptId, merged)
    }

    private fun extractKpdCode(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val t = raw.trim()
        // Only the text before the first whitespace is used, e.g. "1.23 Food items" becomes
        // "1.23", then "01.23" after padding.
        val firstToken = t.split(Regex("\\s+")).first()
        val parts = firstToken.split(".")
        if (parts.isEmpty()) return null
        // The first segment is left-padded to two digits. Later segments are not padded, and each
        // must have 1 or 2 digits. "5" gives "05", "01.234" fails the pattern and returns null,
        // and "01." also returns null because of its empty trailing segment.
        val first = parts[0].padStart(2, '0')
        val rest = parts.drop(1)
        val code = if (rest.isEmpty()) first else "$first.${rest.joinToString(".")}"
        val ok = code.matches(Regex("""^\d{2}(?:\.\d{1,2})*$"""))
        return if (ok) code else null
    }

    private fun mapMeasuringUnitIdToUblCode(measuringUnitId: String?): String =
        when (measuringUnitId) {
            "MU2"  -> "H87"      // pcs  → UN/ECE Unit for pieces
            "MU3"  -> "XCU"
            "MU8"  -> "LTR"      // litre
            "MU11" -> "KGM"      // kg
            "MU12" -> "HUR"      // hour
            "MU14" -> "MTR"      // meter
            else   -> "C62"      // fallback: single item
        }

    private fun parseElectronicId(json: String?): Long? {
        return try {
            if (json.isNullOrBlank()) return null
            val obj = JSONObject(json)

            // Top-level keys are checked in this order before the Data array, and the first
            // positive value wins.
            val keys = arrayOf("ElectronicID", "ElectronicId", "electronicId")
            for (k in keys) {
                if (obj.has(k)) {
                    // optLong returns -1 for a non-numeric value, and the string fallback then
                    // covers ids sent as quoted digits. Zero and negative ids are rejected in both
                    // forms.
                    val v = obj.optLong(k, -1L).takeIf { it > 0 }
                    if (v != null) return v
                    obj.optString(k, null)?.toLongOrNull()?.takeIf { it > 0 }?.let { return it }
                }
            }

            // Only the first array element holding a positive id is used. Malformed JSON gives
            // null instead of throwing.
            val arr = obj.optJSONArray("Data") ?: return null
            (0 until arr.length()).forEach { i ->
                val it = arr.optJSONObject(i) ?: return@forEach
                for (k in keys) {
                    val v = it.optLong(k, -1L).takeIf { it > 0 }
                    if (v != null) return v
                    it.optString(k, null)?.toLongOrNull()?.takeIf { it > 0 }?.let { return it }
                }
            }
            null
        } catch (e: Exception) { null }
    }

    // ---- MER helpers ----

    private fun updateMetaWithOutbox(outboxJson: String, receiptId: EntityId): MerOutboxState {
        return try {
            val arr = JSONArray(outboxJson)
            // Only the first element of the outbox array is read. An empty array leaves every
            // field null, so the state becomes "OUTBOX_UPDATED" and is not terminal.
            val item = arr.optJSONObject(0)

            val electronicId: Long? =
                item?.takeIf { !it.isNull("ElectronicId") }?.optLong("ElectronicId")

            val statusId: Int? =
                item?.takeIf { !it.isNull("StatusId") }?.optInt("StatusId")
            val statusName: String? =
                item?.optString("StatusName", null)?.takeIf { it.isNotBlank() }

            // timestamps from service (strings as-is)
            val updated: String? = item?.optString("Updated", null)?.takeIf { it.isNotBlank() }
            val delivered: String? = item?.optString("Delivered", null)?.takeIf { it.isNotBlank() }
            val sent: String? = item?.optString("Sent", null)?.takeIf { it.isNotBlank() }
            val created: String? = item?.optString("Created", null)?.takeIf { it.isNotBlank() }
            val docNumber: String? = item?.optString("DocumentNr", null)?.takeIf { it.isNotBlank() }

            // Map IDs to friendly names when we can
            val mappedName = when (statusId) {
                // Numeric StatusId takes precedence over the server's StatusName. StatusName is
                // used only for unlisted ids, and "OUTBOX_UPDATED" only when both are absent.
                10, 20, 30 -> "SENT"
                40         -> "DELIVERED"
                45         -> "REJECTED"
                50, 60     -> "ERROR"
                else       -> statusName ?: "OUTBOX_UPDATED"
            }

            // Only these three states end polling. "SENT" and any unmapped name count as still in
            // progress.
            val isTerminal =
                mappedName == "DELIVERED" || mappedName == "ERROR" || mappedName == "REJECTED"

            val patch = Document()
                .append("merStatusId", statusId)
                .append("merStatusName", statusName)
                .append("merUpdatedAt", updated)            // last status update
                .append("merCreatedAtServer", created)
                .append("merDeliveredAtServer", delivered)
                .append("merSentAtServer", sent)
                .append("merDocumentNumber", docNumber)
                .append("merState", mappedName)
                .append("merOutboxRaw", outboxJson.take(8_000))

            // A zero or negative ElectronicId is not written, so an earlier valid merElectronicId
            // survives the merge.
            electronicId?.takeIf { it > 0L }?.let { patch.append("merElectronicId", it) }

            mergeReceiptFiscMeta(receiptId, patch)

            MerOutboxState(statusId, statusName, updated, isTerminal)
        } catch (e: Exception) {
            Log.e("FiscalizerCro", "Failed to parse MER queryOutbox response", e)
            // On a parse failure only the raw text is stored. The previous merState is kept, and
            // the state is reported as non-terminal.
            val patch = Document().append("merOutboxRaw", outboxJson.take(8_000))
            mergeReceiptFiscMeta(receiptId, patch)
            MerOutboxState(null, null, null, false)
        }
    }

    private fun saveSignedIntoMeta(receiptId: EntityId, eid: Long, body: String) {
        val patch = Document()
            .append("merDeliveredAt", Date())   // stamp now
            .append("merState", "DELIVERED")
        // setFiscMeta is passed the patch itself rather than going through mergeReceiptFiscMeta,
        // so this call stores only merDeliveredAt and merState. The eid and body parameters are
        // not stored.
        model.receiptProvider.setFiscMeta(receiptId, patch)
    }

    private fun isCertificateExpired(certificate: X509Certificate): Boolean {
        try {
            val expirationDate = certificate.notAfter
            val currentDate = Date()

            // Log for debugging purposes
            Log.d(TAG, "Certificate Expiry Date: $expirationDate")
            Log.d(TAG, "Current Date: $currentDate")

            // Compare current date with certificate's expiration date
            return expirationDate.before(currentDate)
        } catch (e: Exception) {
            Log.d(TAG, "Error processing certificate: ${e.message}")
            // An unreadable certificate is treated as expired, so callers fail closed.
            return true // Assume expired in case of an error
        }
    }

    companion object {
        private const val TAG = "FiscalizerCro"
    }
}
