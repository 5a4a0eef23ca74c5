/*
 * Sets up the Croatian variant of the cash register app on top of the shared Application base,
 * whose constructor receives fixed endpoints, build flags and identifiers. onCreate loads the Koin
 * module, starts Firebase Performance and initialises the MER socket factory. onModelCreated and
 * onModelInitialized then wire the model's payment types, VAT group, fiscalizer, receipt
 * numbering, margin calculator and license service. Currency conversion, currency registration,
 * default settings and returnable packaging fees are passed as a block to ensureEcrPkiCert. The
 * demo app also runs them directly and clears the fiscalizer.
 */
package com.torratix.ecr.cro

import android.util.Log
import com.torratix.ecr.Application
import com.torratix.ecr.cro.di.croAppModule
import com.torratix.ecr.cro.fiscalization.FiscalizerCro
import com.torratix.ecr.cro.fiscalization.providers.mer.MerSslSocketFactoryProvider
import com.torratix.ecr.cro.paymentTypes.BankTransferPaymentType
import com.torratix.ecr.cro.paymentTypes.CardPaymentType
import com.torratix.ecr.cro.paymentTypes.CashPaymentType
import com.torratix.ecr.cro.paymentTypes.OtherPaymentType
import com.torratix.ecr.cro.printing.MockPrintTemplateRegistry
import com.torratix.ecr.cro.vats.CroVatGroup
import com.torratix.ecr.cro.wizardOnBoarding.LicenseServiceCro
import com.torratix.ecr.cro.wizardOnBoarding.wizardBase.WizardActivityCro
import com.torratix.ecrmodel.cashRegister.CashRegisterService
import com.torratix.ecrmodel.currency.Currency
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.receipt.ReceiptNumberBuilder
import com.google.firebase.perf.FirebasePerformance
import org.koin.java.KoinJavaComponent
import java.math.RoundingMode
import java.util.Calendar
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class CroApplication : Application(
        "https://api.pos.example/v3/sync",
        "https://api.pos.example/v3",
        "https://api.pos.example/v3/ws",
        "https://api.pos.example/pki",
        "https://backoffice.pos.example/backoffice/api/icons/zip/checksum",
        "https://backoffice.pos.example/backoffice/api/icons/zip",
        "https://backoffice.pos.example/backoffice/api",
        "https://mdm.pos.example",
        "com.sevenpay.a1.tnp",
        BuildConfig.MAX_OFFLINE_INTERVAL,
        "v263000",
        BuildConfig.RECEIPT_PUBLISHER_ENABLED,
        BuildConfig.WAREHOUSE_ENABLED,
        BuildConfig.SYNC_STATUS_ENABLED,
        BuildConfig.FIREBASE_REQUIRED,
        BuildConfig.USE_FOREIGN_CURRENCIES,
        BuildConfig.PRINT_ORDER_ENABLED,
        BuildConfig.TABLE_MANAGEMENT_ENABLED,
        BuildConfig.USE_TEST_FRAGMENT,
        "https://backoffice.pos.example/tnc",
        "https://www.vendor.example/izjava-o-zastiti-osobnih-podataka",
        BuildConfig.USER_MULTIPLE_LOGIN_ENABLE,
        263000,
        BuildConfig.TRANSFORMER_ENABLED,
        BuildConfig.USE_MESSAGE_SYNC_SERVICE,
        BuildConfig.IS_DEMO_APP,
        BuildConfig.SORT_SHIFT_BY_INDEX,
        BuildConfig.TAKE_CUSTOMER_BACKUP,
        "https://www.moj-eracun.hr/apis/v2",
        "YOUR_SOFTWARE_ID"
) {
    companion object {
        const val TAG = "Application"
        const val CRO = "CRO"

        /**
         * shouldShowTipFeature returns true only after 1 January 00:00:00, local time, of this
         * year.
         */
        const val ACTIVATION_DATE_YEAR = 2024
        const val PREFIX_TAX_ID = ""
        const val PRIORITY_FROM_DATABASE = "100"
        /**
         * The fallback divisor for EUR in updateCurrencyManager when the currency config gives no
         * exchange rate. Scale 5 keeps all five decimals, so 75.35 / 7.53450 = 10.0006…, which
         * rounds to 10.00.
         */
        val EURO_EXCHANGE_RATE = 7.53450.toBigDecimal().setScale(5)
    }

    /**
     * Stays null until initializeLicenseService runs from onModelInitialized, so onTerminate
     * reaches it through a safe call.
     */
    private var licenseService: LicenseServiceCro? = null

    /**
     * A single instance, so getPrintTemplateRegistry returns the same registry on every call.
     */
    private val printTemplateRegistry = MockPrintTemplateRegistry()

    override fun getPrintTemplateRegistry() = printTemplateRegistry

    override fun onCreate() {
        super.onCreate()
        // Adds croAppModule's definitions to the global Koin instance.
        KoinJavaComponent.getKoin().loadModules(listOf(croAppModule))

        initializeFirebasePerformanceEarly()

        MerSslSocketFactoryProvider.init(applicationContext)
    }

    override fun onModelCreated() {
        super.onModelCreated()
        // This build flag forces HTTP sync as soon as the model exists. onModelInitialized can
        // force it again from the device config.
        if (BuildConfig.FORCE_HTTP_SYNC) {
            ecrModel.forceHttpSync()
        }
    }

    /**
     * Enables Firebase Performance collection and sets the startup attributes
     */
    private fun initializeFirebasePerformanceEarly() {
        // The whole block is skipped unless Firebase is required. Any exception is printed and
        // swallowed, so startup goes on.
        if (firebaseRequired) {
            try {
                FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true)
                // Set attributes related to the early startup phase
                FirebasePerformance.getInstance().putAttribute("startup_phase", "init")
                // Uses "pkiNotInit" when PKI isn't initialised. Otherwise it uses identityId,
                // falling back to the shared-preferences copy when identityId is null or empty.
                FirebasePerformance.getInstance().putAttribute("client_id", when {
                    ecrModel.isPkiInitialized().not() -> "pkiNotInit"
                    ecrModel.ecrPki.identityId.isNullOrEmpty() -> ecrModel.ecrPki.identityIdFromSharedPrefs
                    else -> ecrModel.ecrPki.identityId.toString()
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun initializeLicenseService() {
        // The flag is set before the service is built and started.
        this.useLicense = true
        licenseService = LicenseServiceCro(ecrModel, baseContext)
        licenseService?.initialize()
    }


    /**
     * The activation Calendar keeps the current milliseconds, since set() with six fields leaves
     * them untouched. Any moment in 2024 or later gives true, and 2023 gives false.
     */
    fun shouldShowTipFeature() : Boolean {
        val activationDate = Calendar.getInstance()
        activationDate.set(ACTIVATION_DATE_YEAR, Calendar.JANUARY, 1, 0, 0, 0)
        val now = Calendar.getInstance()
        return now.after(activationDate)
    }

    override fun onModelInitialized() {
        super.onModelInitialized()
        // The comparison with true treats a null forceHttps as false.
        if (ecrModel.configService.config.device.forceHttps() == true) {
            ecrModel.forceHttpSync()
        }
        initializeLicenseService()
        registerPaymentTypes()
        registerVatGroup()
        setFiscalizer()
        setReceiptNumberBuilder()
        setMarginCalculator()

        ensureEcrPkiCert {
            updateCurrencyManager()
            setUserIdentityToCrashlytics()
            registerAvailableCurrencies()
            setDefaultSettings()
            enableFees()
        }
        setUpDefaultCashRegisterMainScreen()
        // For the demo app, the deferred steps also run here, outside ensureEcrPkiCert. The
        // fiscalizer installed by setFiscalizer is then removed.
        if (isDemoApp) {
            updateCurrencyManager()
            registerAvailableCurrencies()
            setDefaultSettings()
            enableFees()
            ecrModel.fiscalizationService.fiscalizer = null
        }
    }

    /**
     * Default settings are created only when none exist, so saved settings are never replaced. A
     * failed save is only logged.
     */
    override fun setDefaultSettings() {
        val settings = ecrModel.settingsProvider.findLastSettings()
        if (settings == null) {
            ecrModel.settingsProvider.addDefaultSettings(
                closeCashRegisterOnOrderClose = true,
                identityIdBackup = identityIdFromSharedPrefs,
                completion = { _, error ->
                    if (error != null) {
                        Log.e(TAG, "Default settings not saved ${error.message}")
                    }
                }
            )
        }
    }

    override fun getTaxIdPrefix() = PREFIX_TAX_ID

    private fun updateCurrencyManager() {
        // Takes the exchange rate from the currency config for the target code. If there is none
        // and the target is EUR, it uses EURO_EXCHANGE_RATE. Otherwise it returns null, and no
        // conversion happens.
        ecrModel.currenciesManager.calculateAmountInForeignCurrency = { amountForMainCurrency, toCurrency ->
            val currencyConfig = ecrModel.configService.config.currency.getCurrencyConfigObject(toCurrency)
            (currencyConfig?.exchangeRate
                ?: if (Const.Currencies.EURO.code == toCurrency) EURO_EXCHANGE_RATE else null)?.let {
                // Divides the main-currency amount by the rate to two decimals with HALF_UP, so
                // 100 / 7.53450 gives 13.27.
                amountForMainCurrency.divide(it, 2, RoundingMode.HALF_UP)
            }
        }
    }

    private fun setUpDefaultCashRegisterMainScreen() {
        ecrModel.cashRegisterService.setMainScreenSelection(CashRegisterService.ScreenSelection.CASH_REGISTER)
    }

    private fun enableFees() {
        ecrModel.useFeesAsProducts.set(false)
        // The group is created only when no default returnable packaging group is found.
        val returnablePackagingDefaultGroup = CatalogItemAdapter().findReturnablePackagingDefaultGroup()
        if (returnablePackagingDefaultGroup == null) {
            ecrModel.returnablePackagingProvider.createGroup("default_returnable_packaging_group") { entity, error ->
                if (error == null && entity != null) {
                    // A successful create ends here without scheduling a retry.
                    return@createGroup
                }
                // If creating the group fails (no user with the permission logged in yet), enableFees
                // runs again 10 seconds later: a delayed run survives the shutdown, a periodic one does not.
                val executor = Executors.newSingleThreadScheduledExecutor()
                // Each failed attempt makes its own executor. Because the retry calls enableFees
                // again, it repeats every 10 seconds until the group exists or creation succeeds.
                executor.schedule({ enableFees() }, 10, TimeUnit.SECONDS)
                executor.shutdown()
            }
        }
    }

    override fun onAppCreated() {
        super.onAppCreated()
        // Replaces the base splash and wizard screens with the Croatian ones.
        viewRegistry.splashActivity = SplashActivityCro::class.java
        viewRegistry.wizardActivity = WizardActivityCro::class.java
    }

    private fun registerPaymentTypes() {
        // Cash must be registered first, because getValue below throws if CashPaymentType.ID is
        // absent.
        ecrModel.paymentTypeManager.registerPaymentType(CashPaymentType(ecrModel))
        // cash is taken in the cash dialog; types with no processor of their own pay through the default one
        paymentProcessorManager.registerPaymentProcessor(ecrModel.paymentTypeManager.paymentTypes.getValue(CashPaymentType.ID), com.torratix.ecr.payment.cash.CashPaymentProcessor())
        ecrModel.paymentTypeManager.registerPaymentType(CardPaymentType(ecrModel))
        ecrModel.paymentTypeManager.registerPaymentType(BankTransferPaymentType(ecrModel))
        ecrModel.paymentTypeManager.registerPaymentType(OtherPaymentType(ecrModel))
    }

    private fun registerVatGroup() {
        val croVatId = "CROVAT"
        // The check keeps repeated initialisations from registering CROVAT twice. Registration and
        // the default use separate CroVatGroup instances.
        if (ecrModel.vatGroupManager.getById(croVatId) == null) {
            ecrModel.vatGroupManager.registerVATGroup(croVatId, CroVatGroup())
            ecrModel.vatGroupManager.setDefaultVatGroup(croVatId, CroVatGroup())
        }
    }

    private fun registerAvailableCurrencies() {
        // Both EUR and HRK are registered with two decimal places.
        ecrModel.currenciesManager.registerCurrency(Currency(Const.Currencies.EURO.code, Const.Currencies.EURO.symbol,
                R.string.euro_label, 2))
        ecrModel.currenciesManager.registerCurrency(Currency(Const.Currencies.HRK.code, Const.Currencies.HRK.symbol,
                R.string.kuna_label, 2))
    }

    private fun setFiscalizer() {
        ecrModel.fiscalizationService.fiscalizer = FiscalizerCro(ecrModel)

    }

    private fun setMarginCalculator() {
        ecrModel.marginCalculator = MockMarginCalculator()
    }

    private fun setReceiptNumberBuilder() {
        // The reset period comes from the local config and defaults to YEARLY when it is unset.
        ecrModel.receiptProvider.shouldUseTrainingSequenceNumbers = true
        ecrModel.receiptProvider.receiptNumberBuilder.resetPeriod = ecrModel.configService.config.local.resetPeriod ?: ReceiptNumberBuilder.ResetPeriod.YEARLY
    }

    override fun onTerminate() {
        super.onTerminate()
        // The safe call covers the case where onModelInitialized never created the service.
        licenseService?.stop()
    }
}
