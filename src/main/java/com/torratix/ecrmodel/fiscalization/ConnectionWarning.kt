/*
 * Warning subtype whose message may be omitted, defaulting to null.
 */
package com.torratix.ecrmodel.fiscalization

class ConnectionWarning(message: String? = null) : FiscalizationWarning(message)
