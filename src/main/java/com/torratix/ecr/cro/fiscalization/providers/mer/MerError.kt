/*
 * Models MER request failures as a closed set of data-class cases, so callers can match on the
 * kind exhaustively and read one shared flag to decide whether to send the request again.
 */
package com.torratix.ecr.cro.fiscalization.providers.mer

/**
 * Error kinds reported for MER requests, each carrying the raw message
 * and the endpoint it came from. Only [General] and [Unknown] are retryable.
 */
sealed class MerError(open val rawMessage: String, open val endpoint: String) {
    /**
     * Computed on each read by matching the runtime subclass; any case added later falls into else
     * and is not retryable unless it is listed here.
     */
    val isRetryable: Boolean
        get() = when (this) {
            is General,
            is Unknown,
            -> true
            else -> false
        }

    /**
     * Each case overrides both base properties, so data-class equality compares kind, message and
     * endpoint; two errors of one kind with equal strings are equal.
     */
    data class Credentials(override val rawMessage: String, override val endpoint: String) : MerError(rawMessage, endpoint)
    data class SoftwareId(override val rawMessage: String, override val endpoint: String) : MerError(rawMessage, endpoint)
    data class CompanyId(override val rawMessage: String, override val endpoint: String) : MerError(rawMessage, endpoint)
    data class CompanyBu(override val rawMessage: String, override val endpoint: String) : MerError(rawMessage, endpoint)
    data class XmlEncoding(override val rawMessage: String, override val endpoint: String) : MerError(rawMessage, endpoint)
    data class InvalidJson(override val rawMessage: String, override val endpoint: String) : MerError(rawMessage, endpoint)
    data class Recipient(override val rawMessage: String, override val endpoint: String) : MerError(rawMessage, endpoint)
    data class Subscription(override val rawMessage: String, override val endpoint: String) : MerError(rawMessage, endpoint)
    data class General(override val rawMessage: String, override val endpoint: String) : MerError(rawMessage, endpoint)
    data class Unknown(override val rawMessage: String, override val endpoint: String) : MerError(rawMessage, endpoint)
}
