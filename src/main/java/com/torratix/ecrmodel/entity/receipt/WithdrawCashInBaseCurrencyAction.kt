/*
 * Records cash withdrawn from an account in the base currency as a cashReconciliation payment
 * journal entry linked to a receipt. It runs as a transaction body.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.JournalEntryType
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBTransaction
import java.math.BigDecimal

internal class WithdrawCashInBaseCurrencyAction(
					private val receiptId: EntityId,
					private val account: String,
					private val baseCurrency: String,
					private val amountToWithdrawFromAccount: BigDecimal
				) : (MongoDBTransaction) -> Unit {
					override fun invoke(transaction: MongoDBTransaction) {
						// Each call creates a new payment journal entry with a fresh id, so
						// repeating it adds another entry rather than updating one.
						val paymentId = EntityId()
						// The adapter is created for the same transaction and payment id that the
						// upsertor writes.
						val paymentJournalEntryAdapter = PaymentJournalEntryAdapter(transaction, paymentId)
						paymentJournalEntryAdapter.withUpsertor(transaction, paymentId) { upsertor ->
							paymentJournalEntryAdapter.setReceiptId(upsertor, receiptId)
							paymentJournalEntryAdapter.setAccount(upsertor, account)
							paymentJournalEntryAdapter.setType(upsertor, JournalEntryType.PAYMENT.value)
							// The "cashReconciliation" description ties this entry to the cash
							// reconciliation payments written alongside it.
							paymentJournalEntryAdapter.setDescription(upsertor, "cashReconciliation")
							// The entry carries the base currency only; no payment currency or
							// payment-currency rate is set.
							paymentJournalEntryAdapter.setBaseCurrency(upsertor, baseCurrency)
							// The withdrawn amount goes into the rate field, and the entry is
							// marked as not training, as it records a real payment.
							paymentJournalEntryAdapter.setRate(upsertor, amountToWithdrawFromAccount)
							paymentJournalEntryAdapter.setTraining(upsertor, false)
							upsertor.execute()
						}
					}
				}
