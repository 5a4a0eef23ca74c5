/*
 * Callback contract for handing a selected receipt line to a listener.
 */
package com.torratix.ecr.listeners

import com.torratix.ecr.screenCashRegister.model.ReceiptLineSelection

interface AddReceiptLineSelectionListener {
    fun addSelectedReceiptLine(selectedReceiptLine: ReceiptLineSelection)
}
