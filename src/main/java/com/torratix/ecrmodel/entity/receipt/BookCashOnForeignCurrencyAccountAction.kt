/*
 * Records accepted foreign cash as a cashReconciliation payment journal entry linked to a receipt,
 * holding both the base-currency value and the foreign amount. It runs as a transaction body.
 */
package com.torratix.ecrmodel.entity.receipt

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.entity.journalentry.JournalEntryType
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryAdapter
import com.torratix.ecrmodel.storage.MongoDBTransaction
import java.math.BigDecimal

internal class BookCashOnForeignCurrencyAccountAction(
						private val receiptId: EntityId,
						private val foreignAccount: String,
						private val baseCurrency: String,
						private val acceptedForeignCashInBaseCurrency: BigDecimal,
						private val foreignCurrencyCode: String,
						private val amountInForeignCurrency: BigDecimal
					) : (MongoDBTransaction) -> Unit {
						override fun invoke(transaction: MongoDBTransaction) {
							// Each call adds a separate payment entry with a fresh id.
							val paymentId = EntityId()
							// The adapter is created for the same transaction and payment id that
							// the upsertor then writes.
							val paymentJournalEntryAdapter = PaymentJournalEntryAdapter(transaction, paymentId)
							paymentJournalEntryAdapter.withUpsertor(transaction, paymentId) { upsertor ->
								paymentJournalEntryAdapter.setReceiptId(upsertor, receiptId)
								paymentJournalEntryAdapter.setAccount(upsertor, foreignAccount)
								paymentJournalEntryAdapter.setType(upsertor, JournalEntryType.PAYMENT.value)
								// This description is shared with the base-currency withdrawal
								// entry, which marks both as cash reconciliation entries.
								paymentJournalEntryAdapter.setDescription(upsertor, "cashReconciliation")
								paymentJournalEntryAdapter.setBaseCurrency(upsertor, baseCurrency)
								// The rate holds the accepted cash in base currency, and the rate
								// in payment currency holds the same cash in the foreign currency,
								// so both sides of the conversion are recorded.
								paymentJournalEntryAdapter.setRate(upsertor, acceptedForeignCashInBaseCurrency)
								paymentJournalEntryAdapter.setPaymentCurrency(upsertor, foreignCurrencyCode)
								// For example, accepting 50 in the foreign currency worth 375 in
								// the base currency stores 375 as rate and 50 as the rate in
								// payment currency.
								paymentJournalEntryAdapter.setRateInPaymentCurrency(upsertor, amountInForeignCurrency)
								upsertor.execute()
							}
						}
					}
