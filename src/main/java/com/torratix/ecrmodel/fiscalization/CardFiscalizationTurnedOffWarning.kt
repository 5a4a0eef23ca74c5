/*
 * Warning subtype; callers must pass a message argument, though it may be null.
 */
package com.torratix.ecrmodel.fiscalization

class CardFiscalizationTurnedOffWarning(message: String?) : FiscalizationWarning(message)
