/*
 * Warnings extend Error directly, not FiscalizationError, so catching one kind misses the other.
 */
package com.torratix.ecrmodel.fiscalization

open class FiscalizationWarning(message: String? = null) : Error(message)
