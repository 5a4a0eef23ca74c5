/*
 * Unchecked exception that carries a message, a cause or both, so callers need not declare it.
 */
package com.torratix.ecrmodel.ecrPki.security

class X509Exception : RuntimeException {
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)

    companion object {
        // Fixed serialization identifier.
        private const val serialVersionUID = -9188923051885159431L
    }
}
