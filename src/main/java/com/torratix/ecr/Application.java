/*
 * Every URL the build passes in goes through serverUrl once, at construction, so a system property
 * set before the process creates this object can point them all at one server, and the sync
 * WebSocket can follow a property of its own. onCreate then fills the three fields set after
 * construction (model, offline runner and clock) in a fixed order, and until it reaches each one
 * its getter returns null, which matters to code running inside onAppCreated. Work that needs the
 * PKI identity goes through ensureEcrPkiCert, which waits on a local broadcast and then polls on
 * the main looper. The remaining members are read-only getters over the constructor's values.
 */
package com.torratix.ecr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lyft.kronos.AndroidClockFactory;
import com.lyft.kronos.DefaultParam;
import com.lyft.kronos.KronosClock;
import com.torratix.ecr.di.App_moduleKt;
import com.torratix.ecr.di.Core_specific_moduleKt;
import com.torratix.ecr.offlineService.OfflineStateRunner;
import com.torratix.ecr.payment.PaymentProcessorManager;
import com.torratix.ecr.print.PrintTemplateRegistry;
import com.torratix.ecr.screenWarehouse.warehouseDocument.StockAlarmReceiver;
import com.torratix.ecrmodel.Model;
import com.torratix.ecrmodel.ecrPki.EcrPki;
import com.torratix.ecrmodel.ecrPki.EcrPkiController;

import org.koin.android.ext.koin.KoinExtKt;
import org.koin.core.context.DefaultContextExtKt;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

/**
 * Base application of every country variant. It holds the build's URLs and feature flags, starts
 * Koin with the common modules, builds and initializes the model, and gives the variant three
 * hooks, called in this order from onCreate: onAppCreated (registries exist, no model yet),
 * onModelCreated (the model exists but is not initialized) and onModelInitialized (the model has
 * started its initialization; the PKI identity may still be on its way, see ensureEcrPkiCert).
 */
public abstract class Application extends android.app.Application {

    /**
     * These URLs are passed through serverUrl in the constructor; softPOSIntentPackageName,
     * termsAndConditionUrl, privacyPolicyUrl and merSoftwareId are stored as given, so the server
     * property never rewrites them.
     */
    private final String syncServiceUrl;
    private final String syncServiceUrlHttps;
    private final String syncServiceWebSocketUrl;
    private final String ecrPkiUrl;
    private final String iconsChecksumUrl;
    private final String iconsDownloadUrl;
    private final String softPOSBaseUrlFirebase;
    private final String softPOSBaseUrlCheckHash;
    private final String softPOSIntentPackageName;
    /**
     * Read only by onCreate, which hands it unchanged to OfflineStateRunner.
     */
    private final long maxOfflineInterval;
    private final String versionName;
    private final boolean receiptPublisherEnabled;
    private final boolean warehouseEnabled;
    private final boolean syncStatusEnabled;
    /**
     * Decides whether onCreate initializes Firebase, and is also passed to the Model; when it is
     * false and nothing else initializes Firebase, setUserIdentityToCrashlytics does nothing.
     */
    private final boolean firebaseRequired;
    private final boolean useForeignCurrencies;
    private final boolean printOrderEnabled;
    private final boolean tableManagementEnabled;
    private final boolean useTestFragment;
    private final String termsAndConditionUrl;
    private final String privacyPolicyUrl;
    private final boolean userMultipleLoginEnabled;
    private final int versionCode;
    private final boolean transformerEnabled;
    private final boolean useMessageSyncService;
    private final boolean isDemoApp;
    private final boolean sortShiftByIndex;
    private final boolean takeCustomerBackup;
    private final String merBaseUrl;
    private final String merSoftwareId;

    /**
     * Created along with the object rather than in onCreate, so they exist before any hook runs
     * and their getters never return null.
     */
    private final ViewRegistry viewRegistry = new ViewRegistry();
    private final FormatterRegistry formatterRegistry = new FormatterRegistry();
    private final PaymentProcessorManager paymentProcessorManager = new PaymentProcessorManager();

    /**
     * Set in onCreate, and null until then; all three are still null while onAppCreated runs,
     * because onCreate builds them only after that hook returns.
     */
    private Model ecrModel;
    private OfflineStateRunner offlineStateRunner;
    private KronosClock kronosClock;

    /**
     * Set by a variant that checks a licence before letting a user in.
     */
    private boolean useLicense = false;

    public Application(
            String syncServiceUrl,
            String syncServiceUrlHttps,
            String syncServiceWebSocketUrl,
            String ecrPkiUrl,
            String iconsChecksumUrl,
            String iconsDownloadUrl,
            String softPOSBaseUrlFirebase,
            String softPOSBaseUrlCheckHash,
            String softPOSIntentPackageName,
            long maxOfflineInterval,
            String versionName,
            boolean receiptPublisherEnabled,
            boolean warehouseEnabled,
            boolean syncStatusEnabled,
            boolean firebaseRequired,
            boolean useForeignCurrencies,
            boolean printOrderEnabled,
            boolean tableManagementEnabled,
            boolean useTestFragment,
            String termsAndConditionUrl,
            String privacyPolicyUrl,
            boolean userMultipleLoginEnabled,
            int versionCode,
            boolean transformerEnabled,
            boolean useMessageSyncService,
            boolean isDemoApp,
            boolean sortShiftByIndex,
            boolean takeCustomerBackup,
            String merBaseUrl,
            String merSoftwareId
    ) {
        // serverUrl reads the system property at this moment, so the property must already be set
        // when the process constructs the application, or the build's URLs stay unchanged.
        this.syncServiceUrl = serverUrl(syncServiceUrl);
        this.syncServiceUrlHttps = serverUrl(syncServiceUrlHttps);
        // The WebSocket URL follows SYNC_SERVER_PROPERTY when that is set and non-empty, and
        // SERVER_PROPERTY otherwise; with only SERVER_PROPERTY set, this URL shares the same
        // server as every other one.
        String syncServer = System.getProperty(SYNC_SERVER_PROPERTY);
        this.syncServiceWebSocketUrl = serverUrl(syncServiceWebSocketUrl,
                syncServer == null || syncServer.isEmpty() ? SERVER_PROPERTY : SYNC_SERVER_PROPERTY);
        this.ecrPkiUrl = serverUrl(ecrPkiUrl);
        this.iconsChecksumUrl = serverUrl(iconsChecksumUrl);
        this.iconsDownloadUrl = serverUrl(iconsDownloadUrl);
        this.softPOSBaseUrlFirebase = serverUrl(softPOSBaseUrlFirebase);
        this.softPOSBaseUrlCheckHash = serverUrl(softPOSBaseUrlCheckHash);
        this.softPOSIntentPackageName = softPOSIntentPackageName;
        this.maxOfflineInterval = maxOfflineInterval;
        this.versionName = versionName;
        this.receiptPublisherEnabled = receiptPublisherEnabled;
        this.warehouseEnabled = warehouseEnabled;
        this.syncStatusEnabled = syncStatusEnabled;
        this.firebaseRequired = firebaseRequired;
        this.useForeignCurrencies = useForeignCurrencies;
        this.printOrderEnabled = printOrderEnabled;
        this.tableManagementEnabled = tableManagementEnabled;
        this.useTestFragment = useTestFragment;
        this.termsAndConditionUrl = termsAndConditionUrl;
        this.privacyPolicyUrl = privacyPolicyUrl;
        this.userMultipleLoginEnabled = userMultipleLoginEnabled;
        this.versionCode = versionCode;
        this.transformerEnabled = transformerEnabled;
        this.useMessageSyncService = useMessageSyncService;
        this.isDemoApp = isDemoApp;
        this.sortShiftByIndex = sortShiftByIndex;
        this.takeCustomerBackup = takeCustomerBackup;
        this.merBaseUrl = serverUrl(merBaseUrl);
        this.merSoftwareId = merSoftwareId;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The common modules come first; a variant loads its own modules after super.onCreate().
        final Application application = this;
        // Koin starts before Firebase and before every hook, so the common modules already resolve
        // inside onAppCreated.
        DefaultContextExtKt.startKoin(koinApplication -> {
            KoinExtKt.androidContext(koinApplication, application);
            koinApplication.modules(App_moduleKt.getAppModule(), Core_specific_moduleKt.getCoreSpecificModule());
            return Unit.INSTANCE;
        });

        // Firebase is initialized before onAppCreated, so a variant's hooks can already use
        // Firebase services when this flag is true.
        if (firebaseRequired) {
            FirebaseApp.initializeApp(this);
        }

        onAppCreated();

        // The clock is built only after onAppCreated, so getKronosClock is null inside that hook;
        // syncInBackground returns at once, so early readers may reach the clock before its first
        // sync has finished.
        kronosClock = AndroidClockFactory.createKronosClock(this, null, ntpHosts());
        kronosClock.syncInBackground();

        // The thread is started before the runner receives it, since a HandlerThread has no looper
        // until it runs; nothing here quits it, so it lives as long as the process.
        HandlerThread offlineThread = new HandlerThread("OFFLINE_STATE_THREAD");
        offlineThread.start();
        offlineStateRunner = new OfflineStateRunner(this, offlineThread, maxOfflineInterval);
        offlineStateRunner.initialize();
        offlineStateRunner.start();
        StockAlarmReceiver.Companion.scheduleStockUpdate(this);

        // The model gets the already rewritten URLs and a new EcrPkiController; onModelCreated
        // then gives the variant its only chance to work with the model before initialize runs.
        ecrModel = new Model(
                this,
                syncServiceUrl,
                syncServiceUrlHttps,
                syncServiceWebSocketUrl,
                ecrPkiUrl,
                new EcrPkiController(this),
                syncStatusEnabled,
                versionName,
                versionCode,
                useMessageSyncService,
                isDemoApp,
                sortShiftByIndex,
                firebaseRequired
        );
        onModelCreated();

        ecrModel.initialize();
        onModelInitialized();
    }

    /**
     * Called once the registries exist, before the model is built.
     */
    protected void onAppCreated() {
    }

    /**
     * Called after the model is built and before it is initialized.
     */
    protected void onModelCreated() {
    }

    /**
     * Called right after the model has started its initialization.
     */
    protected void onModelInitialized() {
    }

    /**
     * Writes the variant's default settings.
     */
    protected abstract void setDefaultSettings();

    public abstract PrintTemplateRegistry getPrintTemplateRegistry();

    /**
     * Prefix put in front of a new tax id in the on-boarding form.
     */
    public abstract String getTaxIdPrefix();

    /**
     * Runs block once the model holds an enrolled PKI identity: at once when it already does,
     * otherwise when the identity-enrolled broadcast arrives (the block then runs once).
     */
    public void ensureEcrPkiCert(final Runnable block) {
        // On this fast path the block runs synchronously on the caller's thread; on the broadcast
        // path it runs on the main thread, where LocalBroadcastManager delivers.
        if (ecrModel.isPkiInitialized()) {
            block.run();
            return;
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(EcrPki.ACTION_IDENTITY_ENROLLED);
        filter.addCategory(EcrPkiController.Broadcasts.CATEGORY_ECR_PKI);
        // Each call registers its own receiver, so several waiting callers each get their block
        // run once; the receiver unregisters itself first, so a later enrolled broadcast cannot
        // run the block again.
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastManager.unregisterReceiver(this);
                runWhenPkiHeld(block);
            }
        }, filter);
    }

    /** The enrolled broadcast can come before the model's completion that keeps the identity; the block waits for it. */
    private void runWhenPkiHeld(final Runnable block) {
        // Reposts itself to the main looper with no delay until isPkiInitialized turns true, so
        // other main-thread messages run between checks; it keeps polling for as long as that
        // stays false.
        if (ecrModel.isPkiInitialized()) block.run();
        else new Handler(Looper.getMainLooper()).post(() -> runWhenPkiHeld(block));
    }

    /**
     * Tags crash reports with the PKI identity; Crashlytics is only reachable once Firebase has
     * been initialized.
     */
    public void setUserIdentityToCrashlytics() {
        // getApps is empty until some FirebaseApp has been initialized, which onCreate does only
        // when firebaseRequired is true.
        if (!FirebaseApp.getApps(this).isEmpty()) {
            FirebaseCrashlytics.getInstance().setUserId(String.valueOf(ecrModel.getEcrPki().getIdentityId()));
        }
    }

    /**
     * The identity id the PKI stored at enrollment, or an empty string before the first one.
     */
    public String getIdentityIdFromSharedPrefs() {
        // Reads the preferences directly rather than through the model, so it answers even before
        // the model or the PKI has been initialized; the null check keeps the empty-string result
        // whatever getString returns.
        String identityId = getSharedPreferences(EcrPki.SHARED_PREF_KEY, Context.MODE_PRIVATE)
                .getString(EcrPki.PREF_IDENTITY_ID, "");
        return identityId != null ? identityId : "";
    }

    public Model getEcrModel() {
        return ecrModel;
    }

    public ViewRegistry getViewRegistry() {
        return viewRegistry;
    }

    public FormatterRegistry getFormatterRegistry() {
        return formatterRegistry;
    }

    public PaymentProcessorManager getPaymentProcessorManager() {
        return paymentProcessorManager;
    }

    public OfflineStateRunner getOfflineStateRunner() {
        return offlineStateRunner;
    }

    public KronosClock getKronosClock() {
        return kronosClock;
    }

    public boolean getUseLicense() {
        return useLicense;
    }

    public void setUseLicense(boolean useLicense) {
        this.useLicense = useLicense;
    }

    public String getIconsChecksumUrl() {
        return iconsChecksumUrl;
    }

    public String getIconsDownloadUrl() {
        return iconsDownloadUrl;
    }

    public String getSoftPOSBaseUrlFirebase() {
        return softPOSBaseUrlFirebase;
    }

    public String getSoftPOSBaseUrlCheckHash() {
        return softPOSBaseUrlCheckHash;
    }

    public String getSoftPOSIntentPackageName() {
        return softPOSIntentPackageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean getReceiptPublisherEnabled() {
        return receiptPublisherEnabled;
    }

    public boolean getWarehouseEnabled() {
        return warehouseEnabled;
    }

    public boolean getFirebaseRequired() {
        return firebaseRequired;
    }

    public boolean getUseForeignCurrencies() {
        return useForeignCurrencies;
    }

    public boolean getPrintOrderEnabled() {
        return printOrderEnabled;
    }

    public boolean getTableManagementEnabled() {
        return tableManagementEnabled;
    }

    public boolean getUseTestFragment() {
        return useTestFragment;
    }

    public String getTermsAndConditionUrl() {
        return termsAndConditionUrl;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    public boolean getUserMultipleLoginEnabled() {
        return userMultipleLoginEnabled;
    }

    public boolean getTransformerEnabled() {
        return transformerEnabled;
    }

    public boolean isDemoApp() {
        return isDemoApp;
    }

    public boolean getTakeCustomerBackup() {
        return takeCustomerBackup;
    }

    public String getMerBaseUrl() {
        return merBaseUrl;
    }

    public String getMerSoftwareId() {
        return merSoftwareId;
    }

    /**
     * System property naming one server (scheme://host:port) that stands in for every server of
     * the build, e.g. a back office on this machine when the app runs on a desktop JVM. Unset on
     * a device, where the build's own URLs are used.
     */
    public static final String SERVER_PROPERTY = "ecr.server";

    /**
     * url with its scheme and host replaced by the server that SERVER_PROPERTY names (the path is
     * kept), or url itself while the property is unset.
     */
    public static String serverUrl(String url) {
        return serverUrl(url, SERVER_PROPERTY);
    }

    /**
     * System property naming the server of the sync service's WebSocket, which the back office serves apart from its
     * HTTP; unset, that URL follows SERVER_PROPERTY as the others do.
     */
    public static final String SYNC_SERVER_PROPERTY = "ecr.sync";

    /** url with its scheme and host replaced by the server that property names, or url itself while it is unset. */
    public static String serverUrl(String url, String property) {
        // The property is read on every call, so changing it affects only later calls; a null url
        // is returned unchanged, and the server should carry no trailing '/', or the result gets a
        // double slash.
        String server = System.getProperty(property);
        if (server == null || server.isEmpty() || url == null) return url;
        int hostStart = url.indexOf("://");
        int pathStart = url.indexOf('/', hostStart < 0 ? 0 : hostStart + 3);
        return server + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    /**
     * The time servers of the Kronos clock: the host of SERVER_PROPERTY when it is set, else the
     * library's default pool.
     */
    static List<String> ntpHosts() {
        // Only SERVER_PROPERTY counts here, not SYNC_SERVER_PROPERTY, and only its host is used,
        // with scheme and port dropped; URI.create throws on a value that is not a valid URI, and
        // a value without a scheme yields a null host.
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) return DefaultParam.INSTANCE.getNTP_HOSTS();
        return Collections.singletonList(URI.create(server).getHost());
    }
}
