/*
 * Base error type; it extends Error, so it is unchecked in Kotlin and Java.
 */
package com.torratix.ecrmodel.fiscalization

open class FiscalizationError(message: String? = null) : Error(message)
