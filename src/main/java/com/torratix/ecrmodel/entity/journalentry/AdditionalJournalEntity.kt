/*
 * Holds three optional flags (training, proforma, e-invoice) for a journal entry; the companion
 * constants give a string name for each flag.
 */
package com.torratix.ecrmodel.entity.journalentry

import java.io.Serializable

class AdditionalJournalEntity(
        var training: Boolean? = null,
        var isProforma: Boolean? = null,
        var isEInvoice: Boolean? = null
) : Serializable {

        companion object {
                const val FNTraining = "training"
                const val FNIsProforma = "proforma"
                const val FNIsEInvoice = "isEInvoice"
        }
}
