/*
 * Writes a cash withdrawal journal entry through the adapter, mirroring the deposit upsertor. It
 * differs in two ways: the amount is negated and no initial-deposit flag exists. The shift id is
 * added only when sorting shifts by index is on and a current shift id is found.
 */
package com.torratix.ecrmodel.reports

import com.torratix.ecrmodel.entity.eventLog.EventLogAdapter
import com.torratix.ecrmodel.entity.journalentry.JournalEntryType
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor

import java.math.BigDecimal

class CashWithdrawUpsertor(
        private val paymentJournalEntryAdapter: PaymentJournalEntryAdapter,
        private val amount: BigDecimal,
        private val account: String,
        private val provider: ReportProvider,
        private val baseCurrency: String,
        private val training: Boolean?
) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        with(paymentJournalEntryAdapter) {
            // The negation makes withdrawals subtract: an amount of 50.00 is stored as -50.00.
            setRate(upsertor, -amount)
            setAccount(upsertor, account)
            setType(upsertor, JournalEntryType.PAYMENT.value)
            setUsername(upsertor, provider.model.userService.currentUser?.name)
            setDescription(upsertor, "deposit")
            setBaseCurrency(upsertor, baseCurrency)
            if (provider.model.sortShiftByIndex) {
                // A missing shift, or a shift without an _id, leaves the shift id unset.
                EventLogAdapter(provider.model).findCurrentShift()?._id?.let { setShiftId(upsertor, it) }
            }
            setTraining(upsertor, training)
            // This is called after all setters, so the write includes every field above.
            upsertor.execute()
        }
    }
}
