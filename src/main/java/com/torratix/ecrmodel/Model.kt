/*
 * Central object of the ECR model: a ContextWrapper that builds every sync service, entity
 * provider and manager, passing itself to each constructor so they can reach one another through
 * it. Construction starts four HandlerThreads; initialize() must then be called, which creates the
 * handler, seeds EntityId, builds EcrPki asynchronously and, once PKI exists, creates the
 * APIManager and starts the sync, request, fiscalization and caching services in a fixed order.
 * Outbound sync progress from each realm's outbound service is collected in one map and broadcast
 * as a single busy flag. forceAndAwaitInboundSync combines per-realm inbound completions into one
 * callback and runs a network watchdog that may enqueue a full frame request.
 */
package com.torratix.ecrmodel

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import com.torratix.ecrmodel.api.APIManager
import com.torratix.ecrmodel.bookOfGoods.BookOfGoodsProvider
import com.torratix.ecrmodel.cachingService.CachingService
import com.torratix.ecrmodel.cashRegister.CashRegisterService
import com.torratix.ecrmodel.softPos.SoftPosService
import com.torratix.ecrmodel.catalog.CatalogSyncService
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.currency.CurrenciesManager
import com.torratix.ecrmodel.ecrPki.EcrPki
import com.torratix.ecrmodel.ecrPki.EcrPkiController
import com.torratix.ecrmodel.ecrPki.EcrPkiHelper
import com.torratix.ecrmodel.ecrPki.NetworkConnection
import com.torratix.ecrmodel.ecrPki.PkiController
import com.torratix.ecrmodel.entity.actions.ActionProvider
import com.torratix.ecrmodel.entity.eventLog.EventLogProvider
import com.torratix.ecrmodel.entity.fiscalizationError.FiscalizationErrorProvider
import com.torratix.ecrmodel.entity.messages.MessagesProvider
import com.torratix.ecrmodel.entity.partners.PartnerProvider
import com.torratix.ecrmodel.entity.pricechange.PriceChangeProvider
import com.torratix.ecrmodel.entity.printer.PrinterProvider
import com.torratix.ecrmodel.entity.product.ProductProvider
import com.torratix.ecrmodel.entity.productgroup.ProductGroupProvider
import com.torratix.ecrmodel.entity.receipt.ReceiptProvider
import com.torratix.ecrmodel.entity.receiptline.ReceiptLineProvider
import com.torratix.ecrmodel.entity.returnablepackaging.ReturnablePackagingProvider
import com.torratix.ecrmodel.entity.settings.SettingsProvider
import com.torratix.ecrmodel.entity.stock.StockProvider
import com.torratix.ecrmodel.entity.stock.StockUpdateService
import com.torratix.ecrmodel.entity.warehouse.WarehouseProvider
import com.torratix.ecrmodel.entity.warehousedocument.WarehouseDocumentProvider
import com.torratix.ecrmodel.entity.warehousedocumentitem.WarehouseDocumentItemProvider
import com.torratix.ecrmodel.fiscalization.FiscalizationService
import com.torratix.ecrmodel.ledger.LedgerSyncService
import com.torratix.ecrmodel.messages.MessagesSyncService
import com.torratix.ecrmodel.partner.PartnerSyncService
import com.torratix.ecrmodel.paymentMethods.PaymentTypeManager
import com.torratix.ecrmodel.print.EcrPrintServiceConnection
import com.torratix.ecrmodel.reports.ReportProvider
import com.torratix.ecrmodel.storage.MigrationScriptsRegistry
import com.torratix.ecrmodel.storage.StorageService
import com.torratix.ecrmodel.storage.ecrtrx.EcrTrxService
import com.torratix.ecrmodel.sync.LastOffsetReporter
import com.torratix.ecrmodel.sync.MessengerService
import com.torratix.ecrmodel.sync.OutboundSyncService
import com.torratix.ecrmodel.sync.Realms
import com.torratix.ecrmodel.sync.SyncService
import com.torratix.ecrmodel.user.RoleManager
import com.torratix.ecrmodel.user.UserService
import com.torratix.ecrmodel.userBreak.UserTimeTrackingProvider
import com.torratix.ecrmodel.utils.MasterKey
import com.torratix.ecrmodel.vats.VATGroupManager
import com.torratix.ecrmodel.warehouse.WarehouseSyncService
import com.google.android.gms.iid.InstanceID
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The init block casts ecrPkiController to EcrPkiController, so passing any other PkiController
 * implementation makes construction throw a ClassCastException.
 */
class Model(
        private val context: Context,
        val syncServiceApiUrl: String,
        val syncServiceApiUrlHttps: String,
        val syncServiceWebSocketUrl: String,
        val ecrPkiUrl: String,
        private val ecrPkiController: PkiController = EcrPkiController(context),
        private val syncStatusEnabled: Boolean,
        val versionName: String,
        val versionCode: Int,
        val useMessageSyncService: Boolean,
        val isDemoApp: Boolean = false,
        val sortShiftByIndex: Boolean = false,
        val firebaseRequired: Boolean = true

) : ContextWrapper(context), OutboundSyncService.OutboundSyncStatusChange, EcrPkiController.OnActionListener {

    /**
     * Inner class so it can read useMessageSyncService; one instance collects the per-realm
     * inbound results of a single forceAndAwaitInboundSync call.
     */
    inner class SyncStatus {
        var ledgerSynced: Boolean = false
        var configSynced: Boolean = false
        var catalogSynced: Boolean = false
        var wareHouseSynced: Boolean = false
        var partnerSynced: Boolean = false
        /**
         * Starts as true when message sync is disabled, so allHaveSynced does not wait for a realm
         * that is never synchronized; with useMessageSyncService=false only the five other flags
         * decide.
         */
        var messageSynced: Boolean = !useMessageSyncService

        /**
         * Recomputed on every read, so it reflects flags set by callbacks up to that moment.
         */
        val allHaveSynced: Boolean
            get() = ledgerSynced &&
                    configSynced &&
                    catalogSynced &&
                    wareHouseSynced &&
                    partnerSynced &&
                    messageSynced

        /**
         * Used by the SYNC STATUS log line in evaluateSynchronizationDone.
         */
        override fun toString(): String {
            return "ledgerSynced: " + ledgerSynced + "; " +
                    "configSynced: " + configSynced + "; " +
                    "catalogSynced: " + catalogSynced + "; " +
                    "wareHouseSynced: " + wareHouseSynced + " " +
                    "partnerSynced: " + partnerSynced + " " +
                    "messageSynced: " + messageSynced + "--> " +
                    "allHaveSynced: " + allHaveSynced
        }
    }


    /**
     * Within this class it is only ever set to true, by the watchdog runner; once true, the runner
     * no longer enqueues a full frame request.
     */
    var fullFrameRequested = false

    /**
     * Set to true whenever the watchdog runner finds no network, either at its start or after its
     * 30 second sleep; it is one of the conditions for requesting a full frame.
     */
    var wentOffline = false

    var marginCalculator: MarginCalculator? = null

    /**
     * Assigned only inside the PKI callback of initialize(); use isApiManagerInitialized() before
     * touching it from code that may run earlier.
     */
    lateinit var apiManager: APIManager
    /**
     * Assigned once, in the initialize() callback, guarded by isPkiInitialized() so a later
     * callback does not replace it.
     */
    lateinit var ecrPki: EcrPki
    fun isPkiInitialized() = ::ecrPki.isInitialized
    fun isApiManagerInitialized() = ::apiManager.isInitialized
    /**
     * Fetched once at construction and handed both to EcrPki and to APIManager, so both work on
     * the same key store.
     */
    val keyStore = EcrPkiHelper().getKeyStore()

    var realmProcessed: MutableMap<Int, Boolean> = mutableMapOf()

    /**
     * Started in the init block; its looper backs handler, on which EcrPki is created.
     */
    private val handlerThread = HandlerThread("MODEL_HANDLER_THREAD")
    /**
     * Created in initialize(); initializePki posts to it, so calling initializePki before
     * initialize() throws UninitializedPropertyAccessException.
     */
    lateinit var handler: Handler

    /**
     * Null until the first outbound status change; afterwards true exactly when some realm in
     * outboundSyncStatuses reports true.
     */
    var syncQueueInProgress: Boolean? = null

    /**
     * These three threads are started in the init block and exposed so services can build handlers
     * on their loopers.
     */
    val syncThread = HandlerThread("MODEL_SYNC_THREAD")
    val fiscThread = HandlerThread("FISC_THREAD")
    val ecrTrxThread = HandlerThread("ECR_TRX_THREAD")

    /**
     * Kotlin runs property initializers and init blocks in textual order, so every service and
     * provider here is constructed before the init block starts the threads, and before handler,
     * apiManager and ecrPki exist; their constructors must not read those lateinit properties.
     */
    val roleManager: RoleManager = RoleManager(this)
    val paymentTypeManager: PaymentTypeManager = PaymentTypeManager(this)
    val vatGroupManager: VATGroupManager = VATGroupManager(this)
    val currenciesManager: CurrenciesManager = CurrenciesManager(this)
    val ecrTrxService: EcrTrxService = EcrTrxService(this)
    val storageService: StorageService = StorageService(this)
    val ledgerSyncService: LedgerSyncService = LedgerSyncService(this)
    val syncService: SyncService = SyncService(this)
    val userService: UserService = UserService(this)
    val configService: ConfigService = ConfigService(this)
    val catalogSyncService: CatalogSyncService = CatalogSyncService(this)
    val warehouseSyncService: WarehouseSyncService = WarehouseSyncService(this)
    val partnerSyncService: PartnerSyncService = PartnerSyncService(this)
    val messageSyncService: MessagesSyncService = MessagesSyncService(this)
    val fiscalizationService: FiscalizationService = FiscalizationService(this)
    val cachingService: CachingService = CachingService(this)
    val printServiceConnection: EcrPrintServiceConnection = EcrPrintServiceConnection(this)
    val cashRegisterService: CashRegisterService = CashRegisterService(this)
    val softPosService: SoftPosService = SoftPosService(this)
    val messengerService: MessengerService = MessengerService(this)
    val stockUpdateService: StockUpdateService = StockUpdateService(this)

    // Entity Provider
    val productProvider: ProductProvider = ProductProvider(this)
    val productGroupProvider: ProductGroupProvider = ProductGroupProvider(this)
    val receiptProvider: ReceiptProvider = ReceiptProvider(this)
    val fiscalizationErrorProvider: FiscalizationErrorProvider = FiscalizationErrorProvider(this)
    val receiptLineProvider: ReceiptLineProvider = ReceiptLineProvider(this)
    val printerProvider: PrinterProvider = PrinterProvider(this)
    val eventLogProvider: EventLogProvider = EventLogProvider(this)
    val userTimeTrackingProvider: UserTimeTrackingProvider = UserTimeTrackingProvider(this)
    val reportProvider: ReportProvider = ReportProvider(this)
    val warehouseProvider: WarehouseProvider = WarehouseProvider(this)
    val messageProvider: MessagesProvider = MessagesProvider(this)
    val stockProvider: StockProvider = StockProvider(this)
    val warehouseDocumentProvider: WarehouseDocumentProvider = WarehouseDocumentProvider(this)
    val warehouseDocumentItemProvider: WarehouseDocumentItemProvider = WarehouseDocumentItemProvider(this)
    val partnerProvider: PartnerProvider = PartnerProvider(this)
    val actionProvider: ActionProvider = ActionProvider(this)
    val returnablePackagingProvider: ReturnablePackagingProvider = ReturnablePackagingProvider(this)
    val priceChangeProvider: PriceChangeProvider = PriceChangeProvider(this)
    val settingsProvider: SettingsProvider = SettingsProvider(this)
    val bookOfGoodsProvider: BookOfGoodsProvider = BookOfGoodsProvider(this)

    // Migrations
    val migrations : MigrationScriptsRegistry = MigrationScriptsRegistry(this)
    
    /**
     * Needs handler, so it only works after initialize() has created it; the fallback to the main
     * looper covers callers on threads without a looper.
     */
    fun initializePki(completion: (pki: EcrPki) -> Unit) {
        // EcrPki is created on the model handler thread; the completion runs on the caller's looper.

        val origLooper = Looper.myLooper() ?: Looper.getMainLooper()
        handler.post {
            // The completion is posted only for a non-null pki, so a failed creation never reaches
            // the caller.
            EcrPki(this, this.applicationContext, ecrPkiUrl, keyStore) { pki ->
                Handler(origLooper).post { if (pki != null) completion(pki) }
            }
        }
    }

    /**
     * Keyed by realm strId; initSyncStatus seeds six realms with false and onOutboundSyncStatuses
     * writes each reported value, null included, which counts as not busy.
     */
    var outboundSyncStatuses: MutableMap<String, Boolean?> = mutableMapOf()

    var useFeesAsProducts: AtomicBoolean = AtomicBoolean(true)

    /**
     * Switches all six realm sync services to HTTP, message sync included even when
     * useMessageSyncService is false; the APIManager URL is switched only once it exists, so an
     * early call changes the services alone.
     */
    fun forceHttpSync() {
        Log.d(TAG, "model force http ")
        this.catalogSyncService.forceHttpSync()
        this.warehouseSyncService.forceHttpSync()
        this.configService.configSyncService.forceHttpSync()
        this.ledgerSyncService.forceHttpSync()
        this.partnerSyncService.forceHttpSync()
        this.messageSyncService.forceHttpSync()
        if (this.isApiManagerInitialized()) {
            this.apiManager.currentSyncService = this.apiManager.syncServiceUrlHttps
        }
    }

    /**
     * Mirror of forceHttpSync: every realm service goes back to WebSocket and, if present,
     * APIManager to the plain sync service URL.
     */
    fun forceWsSync() {
        Log.d(TAG, "model force websocket ")
        this.catalogSyncService.forceWsSync()
        this.warehouseSyncService.forceWsSync()
        this.configService.configSyncService.forceWsSync()
        this.ledgerSyncService.forceWsSync()
        this.partnerSyncService.forceWsSync()
        this.messageSyncService.forceWsSync()
        if (this.isApiManagerInitialized()) {
            this.apiManager.currentSyncService = this.apiManager.syncServiceUrl
        }
    }

    /**
     * Runs after all property initializers declared above it, so the services already exist when
     * the threads start; registering here makes onAction receive EcrPkiController actions from
     * construction on.
     */
    init {
        syncThread.start()
        handlerThread.start()
        fiscThread.start()
        ecrTrxThread.start()

        (ecrPkiController as EcrPkiController).registerOnActionListener(this)
    }

    /**
     * Reads the stored language name; with no stored value nothing changes. A stored "hr" becomes
     * Locale("hr"), which is made the JVM default and applied to this wrapper's resources.
     */
    fun updateLanguage() {
        val preferences = baseContext.getSharedPreferences(LANGUAGE_SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE)
        val language = preferences.getString(LANGUAGE_NAME_KEY, null)
        if (language == null) return

        val locale = Locale(language.toString())
        Locale.setDefault(locale)
        val resources = resources
        val configuration = resources.configuration
        configuration.setLocale(locale)
        // Resources are updated in place on every API level, because the base context of this
        // wrapper cannot be replaced by a configuration context.
        @Suppress("DEPRECATION")
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    /**
     * Order matters: handler must exist before initializePki posts to it, and apiManager is built
     * only after ecrPki has been assigned.
     */
    fun initialize() {
        handler = Handler(handlerThread.looper)

        // Checked before any identity or PKI work starts, so an empty URL fails fast on the
        // calling thread.
        if (ecrPkiUrl.isEmpty()) throw RuntimeException("pkiUrl must not be empty.")

        // Seeded with the alphanumeric instance id from getInstanceId.
        EntityId.initialize(getInstanceId())

        this.initializePki() { ecrPki ->
            if (!isPkiInitialized()) {
                this.ecrPki = ecrPki
                Log.d(TAG, "MODEL IDENTITY ${this.ecrPki.identityId}")
                // The master key pair is generated only if none exists yet.
                if(MasterKey.keyPair==null) MasterKey.generateKeyPair()
                apiManager = APIManager(
                    this,
                    keyStore,
                    syncServiceApiUrl,
                    syncServiceApiUrlHttps,
                    syncServiceWebSocketUrl
                )

                this.apiManager.setEcrPkiContext()
                // The messenger service is initialized here only while the device has never
                // completed a full synchronization.
                if (!messengerService.didEverFullySynchronize()) {
                    messengerService.initialize()
                }

                receiptProvider.initialize()

                // Realm services are initialized before being started; startService(false) also
                // starts message sync when it is enabled.
                this.initializeService()
                this.startService(false)

                // Started after the sync services; the watchdog in forceAndAwaitInboundSync posts
                // to this service's handler.
                messengerService.requestsService.initialize()
                messengerService.requestsService.start()

                // Fiscalization and caching are each initialized and started only after the sync
                // services are running.
                fiscalizationService.initialize()
                fiscalizationService.start()

                cachingService.initialize()
                cachingService.start()
            }
        }
    }

    /**
     * Only the IDENTITY_ENROLLED action is handled; any other action string is ignored.
     */
    override fun onAction(action: String) {
        if (action == "IDENTITY_ENROLLED") setFirebaseUserIdentifier()
    }

    /**
     * Reads ecrPki.identityId, so it relies on ecrPki having been assigned by initialize();
     * Crashlytics is touched only when at least one FirebaseApp exists.
     */
    private fun setFirebaseUserIdentifier() {
        val apps: List<FirebaseApp> = FirebaseApp.getApps(context)
        if (apps.isNotEmpty()) FirebaseCrashlytics.getInstance().setUserId(ecrPki.identityId.toString())
    }

    @Suppress("DEPRECATION")
    fun getInstanceId(context: Context = this.applicationContext): String {
        // Removes every character that is not an ASCII letter or digit, so an id such as "a-b_c1"
        // becomes "abc1".
        return InstanceID.getInstance(context).id.replace("[^A-Za-z0-9]".toRegex(), "")
    }

    /**
     * Called from startService, so each start resets the six seeded realms to not busy before
     * registering this object as listener on each outbound service; the message realm is
     * registered only when message sync is used.
     */
    fun initSyncStatus() {
        outboundSyncStatuses[Realms.LEDGER.realm.strId] = false
        outboundSyncStatuses[Realms.CATALOG.realm.strId] = false
        outboundSyncStatuses[Realms.AUDITLOG.realm.strId] = false
        outboundSyncStatuses[Realms.WAREHOUSE.realm.strId] = false
        outboundSyncStatuses[Realms.PARTNER.realm.strId] = false
        outboundSyncStatuses[Realms.CONFIG.realm.strId] = false

        catalogSyncService.getOutboundSyncService().onInProgressChange(this)
        warehouseSyncService.outboundSyncService.onInProgressChange(this)
        ledgerSyncService.outboundSyncService.onInProgressChange(this)
        partnerSyncService.outboundSyncService.onInProgressChange(this)
        this.configService.configSyncService.outboundSyncService.onInProgressChange(this)

        if (useMessageSyncService)
            messageSyncService.outboundSyncService.onInProgressChange(this)
    }

    /**
     * Every report recomputes the aggregate: with LEDGER true and all others false or null the
     * flag is true, and it turns false once no realm holds true. A broadcast is sent on every
     * change, even when the aggregate stays the same.
     */
    override fun onOutboundSyncStatusChange(realm: String, inProgress: Boolean?) {
        outboundSyncStatuses[realm] = inProgress

        if (outboundSyncStatuses.containsValue(true)) {
            syncQueueInProgress = true
            Log.d(TAG, "Outbound is busy")
        } else {
            syncQueueInProgress = false
            Log.d(TAG, "Outbound is empty")
        }

        val intent = Intent()
        intent.action = "com.torratix.ecrmodel.OUTBOUND_SYNC_IN_PROGRESS"
        intent.addCategory("com.torratix.ecrmodel.OUTBOUND_SYNC")
        intent.putExtra("com.torratix.ecrmodel.SYNC_IN_PROGRESS", syncQueueInProgress ?: false)
        applicationContext.sendBroadcast(intent)
    }


    /**
     * Shuts down the sync services, including message sync, then fiscalization, caching and
     * printing, and finally unregisters the PKI action listener registered in init.
     */
    override fun destroy() {
        this.stopService(false)
        fiscalizationService.stop()
        cachingService.stop()
        printServiceConnection.stop()
        (ecrPkiController as EcrPkiController).unregisterOnActionlListener(this)
    }

    /**
     * Every awaiter is registered before any synchronize() call so a fast synchronization cannot
     * complete unobserved; completion runs from whichever callback sets the last missing flag.
     */
    fun forceAndAwaitInboundSync(completion: (SyncStatus) -> Unit) {
        val syncStatus = this.SyncStatus()

        configService.awaitNextInboundSynchronization(true) {
            syncStatus.configSynced = true
            this.evaluateSynchronizationDone(syncStatus, completion)
        }

        ledgerSyncService.awaitNextInboundSynchronization(true) {
            syncStatus.ledgerSynced = true
            this.evaluateSynchronizationDone(syncStatus, completion)
        }

        catalogSyncService.awaitNextInboundSynchronization(true) {
            syncStatus.catalogSynced = true
            this.evaluateSynchronizationDone(syncStatus, completion)
        }

        warehouseSyncService.awaitNextInboundSynchronization(true) {
            syncStatus.wareHouseSynced = true
            this.evaluateSynchronizationDone(syncStatus, completion)
        }

        partnerSyncService.awaitNextInboundSynchronization(true) {
            syncStatus.partnerSynced = true
            this.evaluateSynchronizationDone(syncStatus, completion)
        }
        // Without message sync no awaiter is registered, and messageSynced is already true from
        // SyncStatus.
        if (useMessageSyncService)
            messageSyncService.awaitNextInboundSynchronization(true) {
                syncStatus.messageSynced = true
                this.evaluateSynchronizationDone(syncStatus, completion)
            }

        // Synchronizations are triggered only after all awaiters above are in place.
        configService.synchronize()
        ledgerSyncService.synchronize()
        catalogSyncService.synchronize()
        warehouseSyncService.synchronize()
        partnerSyncService.synchronize()
        if (useMessageSyncService)
            messageSyncService.synchronize()

        // Watchdog posted on the requests service handler: it checks the network, sleeps 30
        // seconds on that handler's thread, checks again and then decides whether to request a
        // full frame, stop, or retry.
        val runner = object : Runnable {
            override fun run() {
                val context = applicationContext
                val onlineStart = isConnectedToNetwork(context)
                Log.d(TAG, "online on runner start $onlineStart")
                if (onlineStart) {
                    // This sleep blocks the requests service thread, so other work queued on that
                    // handler waits for it; each retry while online repeats it.
                    Thread.sleep(30000)

                    Log.d(TAG, "wentOffline 0 $wentOffline")
                    val onlineAfterSleep = isConnectedToNetwork(applicationContext)
                    if (onlineAfterSleep) {
                        Log.d(TAG, "online after sleep")

                        Log.d(TAG, "fullFrameRequested $fullFrameRequested")
                        Log.d(TAG, "ledgerFullFrame ${syncStatus.ledgerSynced}")
                        Log.d(TAG, "catalogSyncService ${syncStatus.catalogSynced}")
                        Log.d(TAG, "configSyncService ${syncStatus.configSynced}")
                        Log.d(TAG, "warehouseSyncService ${syncStatus.wareHouseSynced}")
                        Log.d(TAG, "partnerSyncService ${syncStatus.partnerSynced}")
                        Log.d(TAG, "messageSyncService ${syncStatus.messageSynced}")

                        // Entered only when none of the five realms, message sync excluded, has
                        // reported an inbound sync by now.
                        if (!(syncStatus.ledgerSynced ||
                                        syncStatus.catalogSynced ||
                                        syncStatus.wareHouseSynced ||
                                        syncStatus.configSynced ||
                                        syncStatus.partnerSynced)) {
                            Log.d(TAG, "wentOffline 1 $wentOffline")
                            val statusesWellSynched = (syncStatus.ledgerSynced &&
                                    syncStatus.catalogSynced &&
                                    syncStatus.wareHouseSynced &&
                                    syncStatus.configSynced &&
                                    syncStatus.partnerSynced &&
                                    (if (useMessageSyncService) syncStatus.messageSynced else true))

                            // A full frame is requested at most once, and only after the
                            // connection was lost at some point during the watchdog's lifetime.
                            if (!fullFrameRequested && wentOffline && !statusesWellSynched) {
                                Log.d(TAG, "Request full frame ")
                                // Removing this runner drops any repost still pending before the
                                // request is enqueued.
                                messengerService.requestsService.handler.removeCallbacks(this)
                                messengerService.requestsService.enqueueFullFrameRequest(0)
                                fullFrameRequested = true
                            }
                        } else {
                            // At least one realm has synchronized, so the watchdog marks the full
                            // frame as handled and stops.
                            fullFrameRequested = true
                            Log.d(TAG, "fullFrameRequested ----> $fullFrameRequested")
                            messengerService.requestsService.handler.removeCallbacks(this)
                        }
                    } else {
                        Log.d(TAG, "wentOffline 2$wentOffline")
                        // Offline after the sleep: mark the outage and retry in 2 seconds, which
                        // starts the whole check again.
                        wentOffline = true
                        Log.d(TAG, "Not online after sleep, retry")
                        messengerService.requestsService.handler.postDelayed(this, 2000)
                    }
                } else {
                    Log.d(TAG, "wentOffline 3 $wentOffline")
                    // Offline at the start: same as after the sleep, retried in 2 seconds.
                    wentOffline = true
                    Log.d(TAG, "Not online, retry")
                    messengerService.requestsService.handler.postDelayed(this, 2000)
                }
            }
        }
        // First run is 4 seconds after the synchronizations were triggered.
        messengerService.requestsService.handler.postDelayed(runner, 4000)
    }

    @Suppress("DEPRECATION")
    private fun isConnectedToNetwork(context: Context): Boolean {
        return NetworkConnection.isConnectedToNetwork(context)
    }

    /**
     * Synchronized on the Model instance, so concurrent realm callbacks check allHaveSynced and
     * call completion one at a time.
     */
    @Synchronized
    internal fun evaluateSynchronizationDone(
            syncStatus: Model.SyncStatus,
            completion: (SyncStatus) -> Unit
    ) {
        Log.d(TAG, "SYNC STATUS: $syncStatus")
        if (syncStatus.allHaveSynced) {
            completion(syncStatus)
        }
    }

    /**
     * Message sync is initialized only when enabled, matching its start and stop guards.
     */
    fun initializeService() {
        syncService.initialize()
        catalogSyncService.initialize()
        warehouseSyncService.initialize()
        ledgerSyncService.initialize()
        partnerSyncService.initialize()
        this.configService.initialize()
        if (useMessageSyncService)
            messageSyncService.initialize()
    }

    /**
     * Config needs two stops, the service itself and its configSyncService; with isRestore true
     * message sync keeps running.
     */
    fun stopService(isRestore: Boolean) {
        this.configService.stop()
        syncService.stop()
        catalogSyncService.stop()
        warehouseSyncService.stop()
        ledgerSyncService.stop()
        partnerSyncService.stop()
        this.configService.configSyncService.stop()
        if (!isRestore && useMessageSyncService) {
            messageSyncService.stop()
        }
    }

    /**
     * The last offset is reported first and initSyncStatus runs before the outbound services
     * start, so status listeners are in place before any outbound progress is reported; with
     * isRestore true message sync is not started, matching stopService.
     */
    fun startService(isRestore: Boolean) {
        LastOffsetReporter.report(this)
        this.configService.start()

        this.initSyncStatus()

        syncService.start()
        catalogSyncService.start()
        warehouseSyncService.start()
        ledgerSyncService.start()
        partnerSyncService.start()
        this.configService.configSyncService.start()
        if (!isRestore && useMessageSyncService) messageSyncService.start()
    }

    /**
     * Persists the flag and password with apply, which writes to disk asynchronously, then stops
     * the services for a restore (true) or starts them again (false), both with isRestore true so
     * message sync is left alone; any exception from that is only logged.
     */
    fun setRestoreStatus(status: Boolean, password: String) {
        val sharedPreferences: SharedPreferences? = context.getSharedPreferences("restoreSharedPreferences", 0)
        val edit: SharedPreferences.Editor? = sharedPreferences?.edit()
        edit?.putBoolean("restoreStatus", status)
        edit?.putString("restoreZipPassword", password)
        edit?.apply()
        try {
            if (status) {
                Log.d("BackupManager", "stopService")
                stopService(true)
            } else {
                Log.d("BackupManager", "startService")
                startService(true)
            }
        } catch (e: Exception) {
            Log.d("BackupManager", e.message.toString())
        }
    }

    /**
     * Returns the password stored by setRestoreStatus, or the given default when none has been
     * stored.
     */
    fun getRestoreZipPassword(): String? {
        val sharedPreferences: SharedPreferences = context.getSharedPreferences("restoreSharedPreferences", 0)
        return sharedPreferences.getString("restoreZipPassword", "")
    }

    companion object {
        const val TAG = "Model"

        /**
         * These values equal the literal file and key names used in setRestoreStatus and
         * getRestoreZipPassword.
         */
        const val RESTORE_SHARED_PREFERENCES = "restoreSharedPreferences"
        const val RESTORE_STATUS = "restoreStatus"
        const val RESTORE_ZIP_PASSWORD = "restoreZipPassword"

        /**
         * Preference file and key read by updateLanguage.
         */
        val LANGUAGE_SHAREDPREFERENCE_NAME: String = "freshpos_language_preference"
        val LANGUAGE_NAME_KEY: String = "freshpos_language_name"
    }
}
