package com.torratix.ecr.cro.fiscalization

import android.content.Context
import com.torratix.ecr.Application
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.fiscalization.providers.mer.MerBasicApi
import com.torratix.ecr.cro.fiscalization.providers.mer.MerError
import com.torratix.ecr.cro.screenSettings.fiscalization2.Fiscalization2Prefs
import com.torratix.ecr.utils.NetworkConnection
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.partners.ClientType
import com.torratix.ecrmodel.entity.partners.CompanyType
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineEntity
import com.torratix.ecrmodel.fiscalization.FiscalizationError
import com.torratix.ecrmodel.fiscalization.Fiscalizer
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.UnrecoverableKeyException
import java.security.cert.X509Certificate
import java.util.Calendar
import kotlin.concurrent.thread

class FiscalizerCro(
        private val model: Model
): Fiscalizer() {

  private fun getCompanyId(receipt: ReceiptEntity): Any? {
    return receipt.fisc_meta?.get("companyVATId") ?: model.configService.config.company.vatId
  }

  private fun getCertificate(certBytes: ByteArray, pass: CharArray): X509Certificate? {
    val keystore = getKeystore(certBytes, pass)
    var cert: X509Certificate? = null
    val aliases = keystore.aliases()
    // The loop stops at the first alias that yields a certificate. A KeyStoreException on one
    // alias only skips that alias.
    while (cert == null && aliases.hasMoreElements()) {
      val alias = aliases.nextElement()
      try {
        cert = keystore.getCertificate(alias) as X509Certificate?
      } catch (e: KeyStoreException) {
      }
    }
    return cert
  }

  override fun getPrivateKey(certBytes: ByteArray, pass: CharArray): PrivateKey? {
    val keystore = getKeystore(certBytes, pass)
    var key: PrivateKey? = null
    val aliases = keystore.aliases()
    // The key password is the same as the store password. Keys that are unrecoverable or use an
    // unsupported algorithm are skipped in favour of later aliases.
    while (key == null && aliases.hasMoreElements()) {
      val alias = aliases.nextElement()
      try {
        key = keystore.getKey(alias, pass) as PrivateKey?
      } catch (e: KeyStoreException) {
      } catch (e: NoSuchAlgorithmException) {
      } catch (e: UnrecoverableKeyException) {
      }
    }
    return key
  }

  @Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
  override fun getPrivateKeyAlias(certBytes: ByteArray, pass: CharArray): String? {
    val keystore = getKeystore(certBytes, pass)
    val aliases = keystore.aliases()
    while (aliases.hasMoreElements()) {
      val alias = aliases.nextElement()
      try {
        val entry = keystore.getKey(alias, pass)
        // An entry that is a key but not a PrivateKey is passed over. Null means no alias holds a
        // private key readable with this password.
        if (entry is PrivateKey) return alias
      } catch (e: UnrecoverableKeyException) {
        e.printStackTrace()
      }
    }
    return null
  }

  override fun refreshExistingMerReceiptStatus(
          receipt: ReceiptEntity,
          completion: (Boolean, Error?) -> Unit
  ) {
    val receiptId = receipt._id
    if (receiptId == null) {
      completion(false, getErrorNotifications(R.string.error_receipt_missing_id))
      return
    }

    val meta = receipt.fisc_meta
    // The stored id may arrive as a Number or a String, so both are accepted. Any other type, an
    // unparsable string, or a value of zero or less is rejected before any network call.
    val electronicId = when (val raw = meta?.get("merElectronicId")) {
      is Number -> raw.toLong()
      is String -> raw.toLongOrNull()
      else -> null
    }

    if (electronicId == null || electronicId <= 0L) {
      completion(
              false,
              FiscalizationError("Missing or invalid merElectronicId")
      )
      return
    }

    val appContext = model.applicationContext
    val app = appContext as? Application

    // A non-blank merEnv stored on the receipt wins over the application's configured URL, so a
    // receipt is rechecked against the environment it was sent to.
    val merBaseUrl = (meta?.get("merEnv") as? String)?.takeIf { it.isNotBlank() }
            ?: app?.merBaseUrl ?: "https://www.moj-eracun.hr/apis/v2"
    val (username, password) = Fiscalization2Prefs.getMerCredentials(model.applicationContext)

    if (username.isNullOrBlank() || password.isNullOrBlank()) {
      completion(
              false,
              getErrorNotifications(
                      app?.getString(R.string.eracun_fill_all)
              )
      )
      return
    }
    val companyId = model.configService.config.company.vatId ?: ""
    val softwareId = app?.merSoftwareId ?: "YOUR_MER_SOFTWARE_ID"

    val merAuth = MerBasicApi.Auth(
            username,
            password,
            companyId,
            softwareId,
            null
    )

    // The refresh runs on its own thread, so the completion is called off the caller's thread,
    // except on the early validation failures above, which call it synchronously.
    thread(name = "MER-Refresh-$electronicId") {
      refreshMerStatusFromServer(receiptId, electronicId, merBaseUrl, merAuth, true, completion)
    }
  }

  private fun startMerPollingAfterSend(
          receiptId: EntityId,
          electronicId: Long,
          merBaseUrl: String,
          merAuth: MerBasicApi.Auth
  ) {
    thread(name = "MER-Tech-Poll-$electronicId") {
      try {
        Thread.sleep(2500)
      } catch (_: InterruptedException) {
        return@thread
      }

      var delayMs = 25_000L
      // At most 8 status checks follow the 2.5 s initial wait, so a status that never turns final
      // stops being polled after roughly two minutes.
      repeat(8) {
        // The completion is read straight after the call returns, so this only works if
        // refreshMerStatusFromServer calls it on this same thread before returning.
        val done = kotlin.run {
          var isDone = false
          var hasError = false
          refreshMerStatusFromServer(receiptId, electronicId, merBaseUrl, merAuth, true) { d, err ->
            isDone = d
            if (err != null) hasError = true
          }
          // Stop polling once the status is final or the refresh failed
          isDone || hasError
        }
        if (done) return@thread

        try {
          Thread.sleep(delayMs)
        } catch (_: InterruptedException) {
          return@thread
        }
        // Growing the delay by 1.7x and capping it at 15 s means every wait after the first is
        // shorter than the 25 s start. For example, 25000 * 1.7 = 42500 is capped to 15000, so the
        // waits run 25 s, then 15 s each time after that.
        delayMs = (delayMs * 1.7).toLong().coerceAtMost(15_000)
      }
    }
  }

  @Throws(KeyStoreException::class)
  private fun parseVatIdFromPKCS12(certBytes: ByteArray, pass: CharArray): String? {
    val ks = getKeystore(certBytes, pass)
    return parseVatIdFromKeyStore(ks)
  }

  @Throws(KeyStoreException::class)
  private fun parseVatIdFromKeyStore(ks: KeyStore): String? {
    var result: String? = null
    val aliases = ks.aliases()
    while (aliases.hasMoreElements()) {
      val alias = aliases.nextElement()
      val cert = ks.getCertificate(alias) as X509Certificate?

      // Get certificate subject which contains VAT number info
      val subject = cert?.subjectDN.toString()
      // Parse the subject string to extract CN (Common Name)
      val subjectParts = subject.split(',')
      for (part in subjectParts) {
        val keyValue = part.split("=")
        // Only an exact "key=value" pair named CN is taken. A value that itself contains '=' is
        // skipped. When several aliases or parts carry a CN, the last one read wins.
        if (keyValue.size == 2 && keyValue[0].trim() == "CN") {
          result = keyValue[1].trim()
        }
      }
    }
    return result
  }

  private fun extractVatForLine(
          rl: ReceiptLineEntity,
          isVatPayer: Boolean
  ): Pair<String, BigDecimal> {
    // Non-VAT-payer: emit VAT category Z with 0%
    if (!isVatPayer) return "Z" to BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)

    // Only VAT entries whose account contains "CROVAT" count. Their bases and totals are summed,
    // so a line with several matching entries gets one combined rate.
    val vats = rl.journalEntryVats?.filter { it.account?.contains("CROVAT") == true } ?: emptyList()
    if (vats.isEmpty()) return "Z" to BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)

    var base = BigDecimal.ZERO
    var amt = BigDecimal.ZERO
    vats.forEach {
      base += (it.taxBase ?: BigDecimal.ZERO)
      amt += (it.total ?: BigDecimal.ZERO)
    }
    // A zero base or a zero total falls back to Z, which also prevents dividing by zero below.
    if (base.signum() == 0 || amt.signum() == 0) return "Z" to BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)

    // VAT rate as a percentage of the tax base
    val pct = (amt * BigDecimal(100))
      .divide(base, 4, RoundingMode.HALF_UP)
      .setScale(2, RoundingMode.HALF_UP)

    return if (pct > BigDecimal.ZERO) "S" to pct else "Z" to BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)
  }

  private fun buildMerUserMessage(merError: MerError): String {
    val baseMessage = model.getString(R.string.mer_integration_error)
    return baseMessage
  }

  private fun hasNetworkConnection(ctx: Context): Boolean =
          NetworkConnection.isConnectedToNetwork(ctx)



  private fun getBaseQuantityFactor(measuringUnitId: String?): BigDecimal {
    // A missing unit id or an unknown unit means no scaling.
    if (measuringUnitId == null) return BigDecimal.ONE
    return model.configService.config.measuringUnit.getMeasuringUnit(measuringUnitId)?.factor
            ?: BigDecimal.ONE
  }

  private fun shouldSendBuyerOibOnFiscalization(receipt: ReceiptEntity): Boolean {
    val fiscalizationCfg = model.configService.config.fiscalization

    // Buyer OIB is sent only for receipts with a partner; before 2026 only when fiscalization 2 is enabled.
    if (receipt.hasPartner != true) return false

    // The year comes from the device clock, so a wrong device date changes whether the buyer OIB
    // is sent.
    return !(Calendar.getInstance().get(Calendar.YEAR) < 2026 && fiscalizationCfg.fiscalization2Enabled != true)
  }


  private fun shouldSendB2BBankTransferOnFiscalization(receipt: ReceiptEntity, isVatPayer: Boolean): Boolean {

    // Only domestic B2B receipts should send B2B transfer fields
    if (receipt.clientType != ClientType.BUSINESS) return false
    if (receipt.companyType != CompanyType.DOMESTIC) return false


    if (!isVatPayer) return false

    val fiscalizationCfg = model.configService.config.fiscalization
    val isPhase1Fina = fiscalizationCfg.fiscalization2Enabled == true

    // From 2026 always; before that only when fiscalization 2 is enabled
    return if (Calendar.getInstance().get(Calendar.YEAR) >= 2026) true else isPhase1Fina
  }

  private fun resolveMerQuantityUnit(measuringUnitId: String?, rawQty: BigDecimal): MerQuantityUnit {
    val fallbackCode = "H87"
    // Without a unit, the quantity stays unchanged under the fallback code.
    if (measuringUnitId == null) return MerQuantityUnit(rawQty, fallbackCode)

    val unit = model.configService.config.measuringUnit.getMeasuringUnit(measuringUnitId)
    val baseId = unit?.basedOn ?: unit?.id
    val baseUnitCode = mapMeasuringUnitIdToUblCode(baseId)
    val factor = getBaseQuantityFactor(measuringUnitId)

    // Prefer a UBL code that directly matches the base unit and factor when possible.
    val targetCode = unitCodeFromBaseAndFactor(baseUnitCode, factor)
    if (targetCode != null) {
      return MerQuantityUnit(rawQty, targetCode)
    }

    // Fallback: convert qty to base unit and use its base UBL code.
    val qty = rawQty * factor
    return MerQuantityUnit(qty, baseUnitCode)
  }
}
