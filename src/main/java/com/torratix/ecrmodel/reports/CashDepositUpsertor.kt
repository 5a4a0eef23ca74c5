/*
 * Writes the fields of a cash deposit journal entry through the given adapter and then executes
 * the upsertor. The amount is stored as the rate, the type is PAYMENT and the description is
 * "deposit". The entry is tied to the current shift only when sorting shifts by index is on.
 */
package com.torratix.ecrmodel.reports

import com.torratix.ecrmodel.entity.eventLog.EventLogAdapter
import com.torratix.ecrmodel.entity.journalentry.JournalEntryType
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBUpsertor

import java.math.BigDecimal

class CashDepositUpsertor(
        private val paymentJournalEntryAdapter: PaymentJournalEntryAdapter,
        private val amount: BigDecimal,
        private val account: String,
        private val provider: ReportProvider,
        private val baseCurrency: String,
        private val training: Boolean?,
        private val initialDeposit: Boolean?
) : (MongoDBUpsertor) -> Unit {
    override fun invoke(upsertor: MongoDBUpsertor) {
        with(paymentJournalEntryAdapter) {
            // The amount is kept as given, while the withdraw upsertor negates it: a 20.00 deposit
            // stays 20.00, and a 20.00 withdrawal becomes -20.00.
            setRate(upsertor, amount)
            setAccount(upsertor, account)
            setType(upsertor, JournalEntryType.PAYMENT.value)
            // When there is no current user, a null name is passed.
            setUsername(upsertor, provider.model.userService.currentUser?.name)
            setBaseCurrency(upsertor, baseCurrency)
            setDescription(upsertor, "deposit")
            if (provider.model.sortShiftByIndex) {
                // If no current shift is found, or it has no _id, the shift id is simply left
                // unset.
                EventLogAdapter(provider.model).findCurrentShift()?._id?.let { setShiftId(upsertor, it) }
            }
            setTraining(upsertor, training)
            // This is set only when non-null, unlike training, which is passed even when null.
            initialDeposit?.let { setInitialDeposit(upsertor, initialDeposit) }
            // This runs last, so every setter above is applied before the write.
            upsertor.execute()
        }
    }
}
