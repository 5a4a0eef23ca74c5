/*
 * Ties the model's messenger and local broadcasts to UI actions for the activity's lifetime:
 * receivers registered in onCreate are removed again in onDestroy, and a flag guards the print
 * receiver so repeated registration calls add it only once. Incoming back office requests are read
 * from intent extras and handed to overridable send and clear methods that do nothing here, while
 * logout broadcasts go through logOut back to the login section. Key events feed a buffer that
 * turns scanner input into one barcode per ENTER. Only one progress dialog is kept at a time, and
 * canUseEcr mirrors a shared-preference flag that setCanUseEcr writes through.
 */
package com.torratix.ecr;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torratix.ecr.listeners.OrderFragmentListener;
import com.torratix.ecr.listeners.ProductPickerListener;
import com.torratix.ecr.print.PrintBroadcastReceiver;
import com.torratix.ecrmodel.fiscalization.FiscalizationWarning;
import com.torratix.ecr.print.PrintingBroadcasts;
import com.torratix.ecr.print.PrintingBroadcasts.Broadcasts;
import com.torratix.ecr.screenSettings.backup.BackupCustomManager;
import com.torratix.ecr.views.ECRDrawerLayout;
import com.torratix.ecr.views.snacks.Snack;
import com.torratix.ecrmodel.EntityId;
import com.torratix.ecrmodel.Model;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The host of every section after login: the drawer, one navigation host per section, the print
 * receiver, the barcode scanner input and the requests the back office sends through the messenger.
 * Written in Java, as its callers use canUseEcr both as a field and as a call.
 */
public class MainActivity extends BaseActivity implements BackupCustomManager.BackupCustomManagerCallback {

    /** Receives the characters a keyboard-emulating barcode scanner types, ended by ENTER. */
    public interface BarcodeScanListener {
        void onBarcodeScan(@NonNull String barcode);
    }

    /**
     * Restored from shared preferences in onCreate, with true as the default; assigning the field
     * directly skips persistence, and only setCanUseEcr also stores the value.
     */
    public boolean canUseEcr = true;

    /**
     * Created in onCreate; because it is public and nullable, every use here checks it for null
     * first.
     */
    @Nullable
    public BackupCustomManager backupCustomManager;

    private Model ecrModel;
    private Navigator navigator;
    private MainDrawer mainDrawer;
    private OrderFragmentListener orderFragmentListener;
    private ProductPickerListener productPickerListener;
    private PrintBroadcastReceiver printReceiver;
    /**
     * Keeps registerPrintReceiver from adding a second receiver, and tells onDestroy whether there
     * is one to remove.
     */
    private boolean printReceiverRegistered = false;
    private BarcodeScanListener barcodeScanListener;
    /**
     * Scanning needs both this flag and a registered listener; if either is missing, keys pass
     * through untouched.
     */
    private boolean barcodeScanEnabled = false;
    /**
     * Collects the characters typed since the last ENTER or the last disable, and is cleared by
     * both.
     */
    private final StringBuilder barcode = new StringBuilder();
    /**
     * At most one dialog at a time: showProgressDialog dismisses the previous one before it builds
     * a new one.
     */
    private AlertDialog progressDialog;

    /**
     * Handles the four actions registered in onCreate; a document request is dropped unless both
     * its id and its collection extras are present, while sendDataUsage accepts null, so its extra
     * is passed on even when absent.
     */
    private final BroadcastReceiver messengerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torratix.ecrmodel.ACTION_REQUEST_DOCUMENT".equals(action)) {
                String id = intent.getStringExtra("com.torratix.ecrmodel.EXTRA_REQUEST_DOCUMENT_ID");
                String collection = intent.getStringExtra("com.torratix.ecrmodel.EXTRA_REQUEST_DOCUMENT_COLLECTION");
                if (id != null && collection != null) {
                    sendDocument(collection, hexToBytes(id));
                }
            } else if ("com.torratix.ecrmodel.ACTION_REQUEST_RECEIPT".equals(action)) {
                sendReceiptDocument(
                        String.valueOf(intent.getStringExtra("com.torratix.ecrmodel.EXTRA_REQUEST_RECEIPT_IDENTITY_ID")),
                        String.valueOf(intent.getStringExtra("com.torratix.ecrmodel.EXTRA_REQUEST_RECEIPT_NUMBER")),
                        String.valueOf(intent.getStringExtra("com.torratix.ecrmodel.EXTRA_REQUEST_RECEIPT_YEAR")));
            } else if ("com.torratix.ecrmodel.ACTION_DATA_USAGE".equals(action)) {
                sendDataUsage(intent.getStringExtra("com.torratix.ecrmodel.EXTRA_REQUEST_DATA_USAGE_FROM"));
            } else if ("com.torratix.ecrmodel.ACTION_CLEAR_DATA_USAGE".equals(action)) {
                clearDataUsage();
            }
        }
    };

    /** The back office names a document by the hex form of its id (EntityId.toHexString). */
    private static byte[] hexToBytes(String hex) {
        // Two hex digits per byte: "0aff" gives 10 and -1, because parseInt yields 255 for "ff"
        // and the byte cast wraps it; a pair that is not hex throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The offline limit and a licence that stops being active send the user out (OfflineStateRunner, LicenseServiceCro). */
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing message becomes an empty string, because forceLogout takes non-null text.
            String message = intent.getStringExtra("com.torratix.ecr.LOGOUT_MESSAGE");
            forceLogout(message != null ? message : "");
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The model is taken before setCustomTheme and super.onCreate, so a flavour's theme
        // override can already read it; Android runs Application.onCreate, which builds the model,
        // before any activity is created.
        ecrModel = ((Application) getApplication()).getEcrModel();
        // The theme is set before super.onCreate and setContentView, because a theme applies only
        // to views inflated after it is set.
        setCustomTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        canUseEcr = getSharedPreferences(MainDrawer.SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(MainDrawer.CAN_USE_ECR, true);

        // Navigator needs the fragment manager, and MainDrawer needs the navigator, so this order
        // is fixed; redrawDrawerBackground does nothing until mainDrawer is set.
        navigator = new Navigator(this, getSupportFragmentManager());
        ECRDrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        mainDrawer = new MainDrawer(this, ecrModel, drawerLayout, navigator);
        redrawDrawerBackground();
        backupCustomManager = new BackupCustomManager(this, ecrModel, this);

        // The model calls these hooks when the back office asks for a backup or for the queue
        // files; they return Unit because the model takes Kotlin function types.
        ecrModel.getMessengerService().setOnBackupRequested(() -> {
            if (backupCustomManager != null) backupCustomManager.startAutoBackup();
            return Unit.INSTANCE;
        });
        ecrModel.getMessengerService().setOnQueueRequested(() -> {
            if (backupCustomManager != null) backupCustomManager.startCollectingQueueFiles();
            return Unit.INSTANCE;
        });
        // One receiver serves four actions; an intent matches only when every category it carries
        // is in the filter, so a request may carry any of these three categories or none.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torratix.ecrmodel.ACTION_REQUEST_DOCUMENT");
        filter.addAction("com.torratix.ecrmodel.ACTION_REQUEST_RECEIPT");
        filter.addAction("com.torratix.ecrmodel.ACTION_DATA_USAGE");
        filter.addAction("com.torratix.ecrmodel.ACTION_CLEAR_DATA_USAGE");
        filter.addCategory("com.torratix.ecrmodel.CATEGORY_REQUEST_DOCUMENT");
        filter.addCategory("com.torratix.ecrmodel.CATEGORY_REQUEST_RECEIPT");
        filter.addCategory("com.torratix.ecrmodel.CATEGORY_DATA_USAGE");
        // A receiver left registered would keep this activity alive through the inner class, so
        // onDestroy removes both receivers from the same manager.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(messengerReceiver, filter);

        IntentFilter logoutFilter = new IntentFilter("com.torratix.ecr.ACTION_LOGOUT");
        logoutFilter.addCategory("com.torratix.ecr.CATEGORY_LOGOUT");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(logoutReceiver, logoutFilter);

        // The print receiver is up before the print service connection starts and before the first
        // section is shown.
        registerPrintReceiver();
        ecrModel.getPrintServiceConnection().start();
        // A logged-in user goes on to the home screen; anyone else logs in first.
        mainDrawer.selectMenuItem(ecrModel.getUserService().getCurrentUser() == null
                ? Navigator.Section.AUTH : Navigator.Section.HOME);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
        manager.unregisterReceiver(messengerReceiver);
        manager.unregisterReceiver(logoutReceiver);
        // A receiver is unregistered only when the flag records one; the flag is reset so that a
        // later registerPrintReceiver registers again.
        if (printReceiverRegistered) {
            manager.unregisterReceiver(printReceiver);
            printReceiverRegistered = false;
        }
        super.onDestroy();
    }

    public Model getEcrModel() {
        return ecrModel;
    }

    public Navigator getNavigator() {
        return navigator;
    }

    public MainDrawer getMainDrawer() {
        return mainDrawer;
    }

    public boolean canUseEcr() {
        return canUseEcr;
    }

    /** Kept in the shared preferences that the drawer reads, so the choice outlives the activity. */
    public void setCanUseEcr(boolean canUseEcr) {
        this.canUseEcr = canUseEcr;
        getSharedPreferences(MainDrawer.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(MainDrawer.CAN_USE_ECR, canUseEcr).apply();
    }

    public OrderFragmentListener getOrderFragmentListener() {
        return orderFragmentListener;
    }

    public void setOrderFragmentListener(OrderFragmentListener listener) {
        orderFragmentListener = listener;
    }

    public ProductPickerListener getProductPickerListener() {
        return productPickerListener;
    }

    public void setProductPickerListener(ProductPickerListener listener) {
        productPickerListener = listener;
    }

    /** The name of the build variant; each flavour's activity tells its own. */
    public String getCurrentVariant() {
        return "";
    }

    /**
     * Empty here; a flavour overrides it, and onCreate calls it before any view exists.
     */
    public void setCustomTheme() {
    }

    public void redrawDrawerBackground() {
        // Does nothing until onCreate has built the drawer.
        if (mainDrawer != null) mainDrawer.redrawBackground(this);
    }

    // region Printing

    public boolean getPrintReceiverRegistered() {
        return printReceiverRegistered;
    }

    public void registerPrintReceiver() {
        // A second call while the receiver is registered returns at once, so tryToPrintReceipt can
        // safely call this before every print.
        if (printReceiverRegistered) return;
        printReceiver = new PrintBroadcastReceiver(this, ecrModel);
        IntentFilter filter = new IntentFilter();
        // An intent matches when its action is one of those below and it carries no category other
        // than CATEGORY_PRINTING.
        filter.addCategory(Broadcasts.CATEGORY_PRINTING);
        for (String action : new String[]{
                Broadcasts.ACTION_PRINT_RECEIPT, Broadcasts.ACTION_PRINT_7PAY_FAILED_RECEIPT,
                Broadcasts.ACTION_PRINT_EMAIL_RECEIPT, Broadcasts.ACTION_PRINT_ORDER,
                Broadcasts.ACTION_PRINT_ALL_RECEIPTS_SUMMARY, Broadcasts.ACTION_PRINT_DAY_BY_DAY_SUMMARY,
                Broadcasts.ACTION_PRINT_LOW_STOCK, Broadcasts.ACTION_PRINT_PROFORMA,
                Broadcasts.ACTION_PRINT_PRE_RECEIPT, Broadcasts.ACTION_PRINT_PRICE_CHANGE,
                Broadcasts.ACTION_PRINT_BOOK_OF_GOODS_REPORT, Broadcasts.ACTION_DETECT_PRINTERS,
                Broadcasts.ACTION_DETECT_AND_SELECT, Broadcasts.ACTION_SELECT_PRIMARY,
                Broadcasts.ACTION_SEND_PULSE, Broadcasts.ACTION_PRINT_SHIFT,
                Broadcasts.ACTION_PRINT_VAT_REPORT, Broadcasts.ACTION_TEST_PRINT,
                Broadcasts.ACTION_PRINT_WAREHOUSE_DOCUMENT,
                Broadcasts.ACTION_PRINT_CASH_REGISTER_BALANCE_REPORT}) {
            filter.addAction(action);
        }
        // This uses the activity's context while onDestroy uses the application context;
        // LocalBroadcastManager.getInstance returns the same shared instance for both, so the
        // unregister finds this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(printReceiver, filter);
        printReceiverRegistered = true;
    }

    /** A receipt that closed (without error, or with a fiscalization warning) is printed on the primary printer. */
    public void tryToPrintReceipt(@Nullable Error error, @NonNull EntityId receiptId, @NonNull String currencyChosenForPayment) {
        // Any other error ends here with an error snack and nothing printed, and the receipt id is
        // not used on that path.
        if (error != null && !(error instanceof FiscalizationWarning)) {
            Snack.Companion.build(this, null).setText(String.valueOf(error.getMessage()))
                    .setBackgroundColor(Snack.Companion.getCOLOR_ERROR()).show();
            return;
        }
        // Registers the receiver again in case it is gone, because the print request is a local
        // broadcast that nothing else here would receive.
        registerPrintReceiver();
        PrintingBroadcasts.Companion.printReceipt(this, receiptId, currencyChosenForPayment, false, false);
    }

    // endregion

    // region Progress

    public void showProgressBar(String message) {
        // Both views are looked up on every call and may be missing from the layout; the text is
        // set even when the overlay view is absent, and bringToFront raises the overlay above
        // views added after it.
        View progress = findViewById(R.id.progressBarLayout);
        TextView text = findViewById(R.id.progressBarText);
        if (text != null) text.setText(message);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
            progress.bringToFront();
        }
    }

    public void hideProgressBar() {
        View progress = findViewById(R.id.progressBarLayout);
        if (progress != null) progress.setVisibility(View.GONE);
    }

    /**
     * Because setCancelable(false) blocks back presses and touches outside, the button is the only
     * way to cancel; onCancel may be null, in which case the button just closes the dialog.
     */
    public void showProgressDialog(String message, @Nullable Function0<Unit> onCancel) {
        dismissProgressDialog();
        progressDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(R.string.button_cancel, (dialog, which) -> {
                    if (onCancel != null) onCancel.invoke();
                })
                .show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // endregion

    public void hideKeyboard() {
        // Falls back to the decor view so that a window token is available even when nothing has
        // focus.
        View view = getCurrentFocus() != null ? getCurrentFocus() : getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // region Barcode scanner

    public void registerBarcodeScanListener(BarcodeScanListener listener) {
        barcodeScanListener = listener;
    }

    public void removeBarcodeScanListener() {
        barcodeScanListener = null;
    }

    public void enableBarcodeScanListener() {
        barcodeScanEnabled = true;
    }

    public void disableBarcodeScanListener() {
        barcodeScanEnabled = false;
        barcode.setLength(0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are taken; key-up events, and every event while scanning is
        // disabled or no listener is set, go to normal dispatch.
        if (!barcodeScanEnabled || barcodeScanListener == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        // ENTER ends a scan: the buffer is handed over and cleared, and the event is consumed, so
        // the focused view never sees it. For example, keys 1, 2, 3 then ENTER deliver "123", and
        // an ENTER with nothing buffered delivers an empty string.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            String code = barcode.toString();
            barcode.setLength(0);
            barcodeScanListener.onBarcodeScan(code);
            return true;
        }
        // Characters are buffered but still dispatched, so a focused text field receives them too;
        // keys with no character, such as shift, give 0 and are skipped, while shifted letters
        // arrive in upper case.
        int c = event.getUnicodeChar();
        if (c != 0) barcode.append((char) c);
        return super.dispatchKeyEvent(event);
    }

    // endregion

    // region Back office requests, each flavour answers them

    public void sendDocument(@NonNull String collectionName, @NonNull Object binaryEntityId) {
    }

    /**
     * Empty here, as are the other three request handlers; the messenger receiver calls them with
     * the request's values, and a flavour supplies the answers.
     */
    public void sendReceiptDocument(@NonNull String identityId, @NonNull String closedReceiptNumber, @NonNull String year) {
    }

    /**
     * res is null when the data usage request carries no extra.
     */
    public void sendDataUsage(@Nullable String res) {
    }

    public void clearDataUsage() {
    }

    // endregion

    // region Logout

    public void showLogoutMessage(@NonNull String message) {
        Snack.Companion.build(this, null).setText(message).setBackgroundColor(Snack.Companion.getCOLOR_WARNING()).show();
    }

    /**
     * Shows the message first, then starts the logout, whose result arrives later through a
     * callback.
     */
    public void forceLogout(@NonNull String logoutMessage) {
        showLogoutMessage(logoutMessage);
        logOut();
    }

    public void logOut() {
        // runOnUiThread moves the drawer change onto the main thread whichever thread the callback
        // runs on; a failed logout leaves the current section unchanged and shows nothing.
        ecrModel.getUserService().logOut(success -> {
            if (success) runOnUiThread(() -> mainDrawer.selectMenuItem(Navigator.Section.AUTH));
            return Unit.INSTANCE;
        });
    }

    // endregion

    // region Backup folder chosen by the user

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not OK, or that carry no data or no uri, are ignored; request codes
        // 200, 201 and 202 map to backup, restore and queue, and any other code is left to super.
        Uri uri = data != null ? data.getData() : null;
        if (resultCode != RESULT_OK || uri == null) return;
        if (requestCode == 200) onDocumentTreeResult(BackupCustomManager.BackupAction.BACKUP, uri);
        else if (requestCode == 201) onDocumentTreeResult(BackupCustomManager.BackupAction.RESTORE, uri);
        else if (requestCode == 202) onDocumentTreeResult(BackupCustomManager.BackupAction.QUEUE, uri);
    }

    @Override
    public void onDocumentTreeResult(@NonNull BackupCustomManager.BackupAction backupAction, @NonNull Uri folderUri) {
        if (backupCustomManager == null) return;
        // BACKUP and QUEUE receive the uri's path part as a string, while RESTORE receives nothing
        // from the uri.
        String path = String.valueOf(folderUri.getPath());
        try {
            switch (backupAction) {
                case BACKUP: backupCustomManager.createBackupGp(path, ""); break;
                case RESTORE: backupCustomManager.restoreBackup(); break;
                case QUEUE: backupCustomManager.createQueueArchive(path); break;
            }
        } catch (Exception e) {
            Snack.Companion.build(this, null).setText(String.valueOf(e.getMessage()))
                    .setBackgroundColor(Snack.Companion.getCOLOR_ERROR()).show();
        }
    }

    // endregion

    /** Hides the keyboard that the given view (or, without one, the focused view) holds open. */
    public void hideKeyboard(@Nullable View view) {
        // Prefers the given view, then the focused one, then the decor view, so
        // hideSoftInputFromWindow gets its token from whichever view is found first.
        View target = view != null ? view : getCurrentFocus() != null ? getCurrentFocus() : getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
    }
}
