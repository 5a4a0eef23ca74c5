package com.torratix.ecrmodel.entity.receipt

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.ECRModel
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Provider
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.cashRegister.PaymentResponseData
import com.torratix.ecrmodel.entity.journalentry.PaymentJournalEntryEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.paymentMethods.types.CashPaymentType
import com.torratix.ecrmodel.user.CurrencyError
import com.torratix.ecrmodel.utils.MasterKey
import java.math.BigDecimal
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Date
import org.bson.Document

class ReceiptProvider(model: ECRModel) : Provider(model) {
    fun initialize() {

    }

    fun publishReceiptViaEmail(receiptId: EntityId,
                               recipientEmail: String,
                               usePersonalizedTextBlocks: Boolean,
                               personalizedTextBlocksHeader: String,
                               personalizedTextBlocksFooter: String,
                               personalizedTextBlocksThankYou: String?,
                               personalizedTextBlocksV1: String?,
                               personalizedTextBlocksV2: String?,
                               personalizedTextBlocksV3: String?,
                               completion: (Error?) -> Unit) {
        // The caller's looper is captured before the work moves to model.handler, so every
        // completion callback runs on the calling thread. Threads without a looper fall back to
        // the main looper.
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post {
            val ecrPublisherPubkey = model.configService.config.general.ecrPublisherPubkey
            // Without a configured publisher key, the recipient's address cannot be encrypted, so
            // the request stops here and only the error callback runs.
            if(ecrPublisherPubkey == null){
                Handler(looper).post {
                    completion(Error(model.applicationContext.getString(R.string.error_publish_receipt_email_missing_pubkey)))
                }
                return@post
            }
            // The key is expected to be Base64 text without line breaks. It decodes to an X.509
            // encoded RSA public key.
            val publicBytes = try {
                Base64.decode(ecrPublisherPubkey.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            } catch (e: Exception) {
                Log.e("ReceiptProvider", "Can't decode ECR Publisher's public key: $e")
                Handler(looper).post {
                    completion(Error(model.applicationContext.getString(R.string.error_publish_receipt_email_invalid_pubkey)))
                }
                return@post
            }
            // The recipient's address is only handed on in encrypted form
            val encryptedEmail = try {
                val keySpec = X509EncodedKeySpec(publicBytes)
                val keyFactory  = KeyFactory.getInstance("RSA")
                val rsaPublicKey = keyFactory.generatePublic(keySpec)
                // The ciphertext is Base64 encoded without wrapping, so it can be passed on as a
                // single-line string.
                val encryptedEmailBytes = Base64.encode(MasterKey.encrypt(recipientEmail.toByteArray(Charsets.UTF_8), rsaPublicKey), Base64.NO_WRAP)
                String(encryptedEmailBytes, Charsets.UTF_8);
            } catch (e: Exception) {
                Log.e("ReceiptProvider", "Can't encrypt email using ECR Publisher's public key: $e")
                Handler(looper).post {
                    completion(Error(model.applicationContext.getString(R.string.error_publish_receipt_email_invalid_pubkey)))
                }
                return@post
            }

            val sourceReceipt = this.get(receiptId)
            // The company name is taken from the receipt's fisc_meta first, then from the
            // configured company name, and is "-" when both are absent.
            val companyName : Any = sourceReceipt?.fisc_meta?.get("companyName") ?: model.configService.config.company.name ?: "-"
            val adapter = ReceiptAdapter()

            // When usePersonalizedTextBlocks is false, every text block is passed as an empty
            // string, so none of the caller's values reach the adapter.
            model.ledgerSyncService.withTransaction { transaction ->
                adapter.publishReceiptViaEmail(
                    transaction,
                    receiptId,
                    sourceReceipt,
                    companyName,
                    encryptedEmail,
                    if (usePersonalizedTextBlocks) personalizedTextBlocksHeader else "",
                    if (usePersonalizedTextBlocks) personalizedTextBlocksFooter else "",
                    if (usePersonalizedTextBlocks) personalizedTextBlocksThankYou else "",
                    if (usePersonalizedTextBlocks) personalizedTextBlocksV1 else "",
                    if (usePersonalizedTextBlocks) personalizedTextBlocksV2 else "",
                    if (usePersonalizedTextBlocks) personalizedTextBlocksV3 else "")
            }
            // Success is reported once the transaction block has returned.
            Handler(looper).post {
                completion(null)
            }
        }
    }

    fun createSplitBillOrderWithItems(selectedGoods: List<ReceiptLineEntity>,
                                      percentDiscount: BigDecimal?,
                                      completion: (receiptId: EntityId?, Error?) -> Unit) {
        val looper = Looper.myLooper() ?: Looper.getMainLooper()
        model.handler.post {
            // A split bill is only created while the current shift is open. The shift check comes
            // before the empty-selection check, so a closed shift is reported even when nothing is
            // selected.
            if (model.cashRegisterService.isCurrentShiftOpen()) {
                // An empty selection is rejected with the split-bill error and no transaction is
                // opened.
                if (selectedGoods.isNotEmpty()) {
                    model.ledgerSyncService.withTransaction { transaction ->
                        createReceiptFromSelectedItemsDispatch(transaction, selectedGoods, percentDiscount) { receipt, error ->
                            if(error == null){
                                 Handler(looper).post {
                                     completion((receipt?._id) ,null)
                                 }
                            }else{
                                Handler(looper).post {
                                    completion(null,error)
                                }
                            }
                        }
                    }
                }
                else{
                    Handler(looper).post {
                        completion(null,
                                Error(model.baseContext.resources.getString(R.string.error_split_bill_has_failed)))
                    }
                }
            } else {
                Handler(looper).post {
                    completion(null,
                            Error(model.baseContext.resources.getString(R.string.error_cannot_do_because_shift_is_closed)))
                }
            }
        }
    }


    /**
     * Runs on the calling thread and calls completion synchronously, unlike the other methods
     * here, which post their work to model.handler.
     */
    fun addForeignCurrencyCashTransactions(receiptId: EntityId, acceptedCash: BigDecimal, amountInForeignCurrency: BigDecimal, foreignCurrencyCode:String, returnAmountInBaseCurrency: BigDecimal, completion: (ECRError?) -> Unit) {
        val baseCurrencyCode = model.configService.config.currency.baseCurrencyCode
        if (!baseCurrencyCode.isNullOrBlank()) {
            val cashPaymentType = CashPaymentType(model)
            val accountFromCashPayment = PaymentJournalEntryEntity.getAccountFromPaymentTypeId(cashPaymentType.id)
            // The foreign currency account is the cash account with the currency code appended
            // after a colon. For example, a code of EUR yields "<cash account>:EUR".
            val accountWithFCCode  = "$accountFromCashPayment:$foreignCurrencyCode"
            val negAmount = acceptedCash + returnAmountInBaseCurrency;
            // The cash account is credited with the accepted cash plus the change returned in base
            // currency, negated. For example, 20 accepted and 5 returned books -25 on the cash
            // account.
            val negAmount1 = - (negAmount);
            val looper = Looper.myLooper() ?: Looper.getMainLooper()
            // This base currency entry is committed in its own transaction before the foreign
            // amount is converted. If that conversion then fails, the negative entry stays booked
            // and the error is only reported through completion.
            model.ledgerSyncService.withTransaction { transaction ->
                // take the accepted cash off the cash account in base currency
                ReceiptAdapter().addCashJournalEntry(transaction, receiptId, accountFromCashPayment, baseCurrencyCode, negAmount1)
            }
            // A null result means no conversion is available for foreignCurrencyCode. It is
            // reported as a CurrencyError and no foreign currency entry is written.
            val acceptedCashInForeignCurrency = model.currenciesManager.calculateAmountInBaseCurrency(amountInForeignCurrency, foreignCurrencyCode)
            if(acceptedCashInForeignCurrency == null){
                Log.e("ReportProvider", "Accepted cash in foreign currency was null")
                completion(CurrencyError(model.baseContext.resources.getString(R.string.error_foreign_currency_amount_unavailable)))
            }
            else{
                model.ledgerSyncService.withTransaction { transaction ->
                    // book the cash on the foreign currency account
                    ReceiptAdapter().addForeignCurrencyCashJournalEntry(transaction, receiptId, accountWithFCCode,
                        baseCurrencyCode, acceptedCashInForeignCurrency, foreignCurrencyCode, amountInForeignCurrency)
                }
                completion(null)
            }
        }
        else{
            Log.e("ReportProvider", "base currency code was not available")
            completion(CurrencyError(model.baseContext.resources.getString(R.string.error_base_currency_code_unavailable)))
        }
    }

    /**
     * Adds creation time constraints between startDate and endDate to the proforma filter.
     */
    fun getProformaInvoicesTimeRangeFilter(startDate: Date, endDate: Date, showClosedReceiptsOnly: Boolean): Document {
        val adapter = ReceiptAdapter()
        return adapter.appendCreationTimeConstraints(adapter.getProformaInvoicesFilter(showClosedReceiptsOnly),
            startDate, endDate)
    }

    /**
     * A null or empty partnerName leaves the proforma filter without a client constraint.
     */
    fun getProformaInvoicesPartnersFilter(partnerName: String?, showClosedReceiptsOnly: Boolean): Document {
        val adapter = ReceiptAdapter()
        val pipeline = adapter.getProformaInvoicesFilter(showClosedReceiptsOnly);
        // Add constraint on partner name
        return if (partnerName != null && partnerName.isNotEmpty()) {
            adapter.appendClientConstraint(pipeline, partnerName)
        } else {
            pipeline
        }
    }

    fun createOrderFromProforma(proformaInvoice: ReceiptEntity, completion: (EntityId) -> Unit) {
        model.ledgerSyncService.withTransaction { transaction ->
            val receiptSn = nextOpenReceiptSequenceNumber()
            val receipt = ReceiptEntity()
            val receiptId = EntityId()
            receipt._id = receiptId
            receipt.receiptType = ReceiptEntity.Companion.ReceiptType.ORDER
            receipt.openReceiptNumber = receiptSn.toString()
            receipt.openReceiptSequenceNumber = receiptSn
            receipt.description = proformaInvoice.description
            receipt.closed = false
            receipt.discarded = false
            receipt.price = proformaInvoice.price
            receipt.discounts = proformaInvoice.discounts
            receipt.vat = proformaInvoice.vat
            receipt.createdAt = Date()
            receipt.baseCurrency = model.configService.config.currency.baseCurrencyCode
            // proformaId links the order back to the proforma it was copied from.
            receipt.proformaId = proformaInvoice._id
            receipt.hasPartner = proformaInvoice.hasPartner
            receipt.partnerAddrress = proformaInvoice.partnerAddrress
            receipt.partnerCity = proformaInvoice.partnerCity
            receipt.partnerCompanyId = proformaInvoice.partnerCompanyId
            receipt.partnerId = proformaInvoice.partnerId
            receipt.partnerName = proformaInvoice.partnerName
            receipt.partnerVatId = proformaInvoice.partnerVatId
            receipt.partnerZipCode = proformaInvoice.partnerZipCode
            receipt.name = model.userService.currentUser?.name
            ReceiptAdapter().withUpsertor(transaction, receiptId) { upsertor ->
                upsertor.upsertOrderFromProforma(receipt, proformaInvoice)
            }
            // A proforma without an _id produces the order header but no lines, and completion is
            // never called.
            if (proformaInvoice._id != null) {
                val proformaLines = model.receiptLineProvider.find(proformaInvoice._id!!)
                // counts down the lines still being copied
                var pendingLines = proformaLines.size;
                proformaLines.forEach { proformaLine: ReceiptLineEntity ->
                    val receiptLine = ReceiptLineEntity(receiptId = receiptId)
                    receiptLine._id = EntityId()
                    model.receiptLineProvider.updateLine(receiptLine,
                        description = proformaLine.description,
                        quantity = proformaLine.quantity,
                        grossUnitPrice = proformaLine.grossUnitPrice,
                        vats = model.receiptLineProvider.getReceiptLineVats(proformaLine),
                        amountDiscount = proformaLine.journalEntryAmountDiscount?.grossAmount?.let { -it },
                        percentDiscount = proformaLine.journalEntryPercentDiscount?.let { it.percentage },
                        productId = proformaLine.journalEntryItem?.let { it.productId },
                        proformaLine.weightProductDecimalCount,
                        journalEntryIngredient = proformaLine.journalEntryItem?.ingredients,
                        completion = {
                            pendingLines--
                            if (pendingLines == 0) {
                                completion(receiptId)
                            }
                        })
                }
            }
        }
    }

    fun setPaymentResponseData(receipt: ReceiptEntity, paymentResponse: PaymentResponseData?, completion: (EntityId) -> Unit) {
        model.ledgerSyncService.withTransaction { transaction ->
            receipt.paymentResponse = paymentResponse
            val receiptId = receipt._id
            // A receipt without an _id is given the response in memory only: nothing is written
            // and completion is not called.
            if (receiptId != null) {
                ReceiptAdapter().withUpsertor(transaction, receiptId) { upsertor ->
                    upsertor.setPaymentResponse(paymentResponse)
                }
                completion(receiptId)
            }
        }
    }

    interface RecomputeListener {
        fun onReceiptRecompute()
    }

    data class Response<T>(val result: T, val error: Error?)

    companion object {
        /**
         * This only sets a flag in private shared preferences. The counter itself is reset
         * wherever that flag is read.
         */
        fun resetReceiptCounter(context: Context){
            context.getSharedPreferences("reset_receipt_counter", Context.MODE_PRIVATE).edit()
                .putBoolean("reset_receipt_counter", true).apply()
        }
    }
}
