/*
 * Warning subtype whose message may be omitted, defaulting to null.
 */
package com.torratix.ecrmodel.fiscalization

class FiscalizationTestModeWarning(message: String? = null) : FiscalizationWarning(message)
