/*
 * Shows a dialog that lists printers found by a background DiscoverPrintersThread and lets the
 * user register or remove them. The thread reports through PrinterDiscoveryCallback, which adds
 * results to the shared printers set on the UI thread; setupPagedList then copies that set into
 * the data table. A printer is registered either through the register button or by switching a row
 * on. Both paths run editPrinterEntity, then setupPrimaryPrinter, then savePrinter. Switching a
 * row off deletes the stored printer. The printers set is shared with the discovery thread's
 * callbacks and is only touched inside synchronized(printers), and discovery is stopped before
 * editing, on close and on detach.
 */
package com.torratix.ecr.screenSettings.printers

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.AsyncSwitch
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.extensions.showWithFlags
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.entity.printer.PrinterDiscoveryEntity
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.torratix.ecrmodel.print.DiscoverPrintersThread
import com.torratix.ecrmodel.print.DiscoveryCallback
import com.torratix.ecrmodel.print.PrinterDiscoveryErrorCodes
import com.google.android.material.button.MaterialButton

/**
 * Dialog fragment responsible for searching for printers.
 * Printers are discovered through the DiscoverPrintersThread, registered printers are
 * fetched from the database.
 */
class DiscoverPrintersFragment : BaseDialogFragment() {

    /**
     * Null until the first startPrinterDiscovery call. Each later start interrupts the old thread
     * and replaces it, so only the newest thread is referenced here.
     */
    private var discoverPrintersThread: DiscoverPrintersThread? = null
    /**
     * Decides in onStart whether discovery begins at once or the compact "start" layout is shown
     * instead.
     */
    private var beginDiscoveryOnStart = DEFAULT_START_DISCOVERY
    /**
     * Set to true when discovery starts and cleared by stopPrinterDiscovery. It is saved in
     * onSaveInstanceState so a recreated dialog starts searching again instead of showing the
     * compact layout.
     */
    private var discoveryStarted = false
    /**
     * Broadcast locally in onDismiss. When it is null, nothing is sent.
     */
    private var onCompleteIntent: Intent? = null

    // Accessed under synchronized(printers).
    internal val printers = mutableSetOf<PrinterDiscoveryEntity>()

    companion object {
        // Used only when no argument or saved-state bundle exists at all.
        const val DEFAULT_START_DISCOVERY = true
        const val TAG = "DiscoverPrintersFrag"
        // Bundle key for discoveryStarted, written in onSaveInstanceState and read back in
        // unpackArguments.
        const val DISCOVERY_STARTED = "DiscoveryStarted"
        // Request code for the Bluetooth scan/connect permission request on Android 12+
        const val BLUETOOTH_CONNECT_REQUEST_CODE = 111
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_discover_printers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Saved state wins over the fragment arguments, so values from before recreation are not
        // overwritten by the original launch arguments.
        savedInstanceState?.let { unpackArguments(it) } ?: kotlin.run {
            unpackArguments(arguments)
        }

        // The window wraps its content only when discovery neither starts automatically nor was
        // already running; otherwise it fills the height to fit the results table.
        if(!beginDiscoveryOnStart && !discoveryStarted)  {
            setWindowHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        else
            setWindowHeight(ViewGroup.LayoutParams.MATCH_PARENT)

        context?.let { context ->
            requireView().findViewById<MaterialButton>(R.id.registerPrinter)?.setOnClickListener { _ ->
                stopPrinterDiscovery()
                // No entity is passed, so the edit dialog starts empty. The flow continues only
                // when the dialog reports success and returns an entity.
                editPrinterEntity(context, null) { success: Boolean, _printerEntity: PrinterEntity? ->
                    if (success && _printerEntity != null) {
                        // May ask the user whether the new printer should replace the current
                        // primary printer before it is saved.
                        setupPrimaryPrinter(_printerEntity) { printer, error ->
                            if(error != null) {
                                Log.e(TAG, "${error.message.toString()}")
                                Snack.build(context)
                                    .setText(context.resources.getString(R.string.error_save_printer))
                                    .setBackgroundColor(Snack.COLOR_ERROR)
                                    .show()
                                // Returns from the lambda only, so nothing is saved after a
                                // primary-printer error.
                                return@setupPrimaryPrinter
                            }

                            // The save result is ignored here: the list is refreshed and the
                            // dialog dismissed whether or not the save succeeded.
                            savePrinter(printer) { unused, entity ->
                                setupPagedList()
                                dialog?.dismiss()
                            }
                        }
                    }
                }
            }
        }

        setupDataTable()
    }

    private fun setupDataTable() {
        // The table receives the model before its columns are configured.
        requireView().findViewById<DiscoveredPrintersDataTable>(R.id.dataTablePrintersDiscovery).ecrModel = ecrModel
        // The first column is replaced by a switch cell. On every bind, the row's entity is stored
        // as a tag on the switch so the switch handler in createSwitch knows which printer it
        // belongs to, even when cells are reused.
        requireView().findViewById<DiscoveredPrintersDataTable>(R.id.dataTablePrintersDiscovery)
            .columns.first()
                .view { createSwitchColumn() }
                .onViewUpdate { _cellView, _entity, _ ->
                    _cellView.findViewById<AsyncSwitch>(R.id.discoveredPrinterSwitch)?.apply {
                        setTag(R.id.dataTableTag, _entity)
                    }
                }
    }

    private fun unpackArguments(args: Bundle?) {
        // Bundle.getBoolean returns false for a missing key. The default of true therefore applies
        // only when args itself is null; a bundle without this extra gives false.
        beginDiscoveryOnStart = args?.getBoolean("com.torratix.ecr.ExtraStartDiscovery") ?: DEFAULT_START_DISCOVERY
        // With a null bundle the current value is kept rather than reset.
        discoveryStarted = args?.getBoolean(DISCOVERY_STARTED) ?: discoveryStarted
        onCompleteIntent = args?.getParcelable("com.torratix.ecr.ExtraOnCompleteIntent")
    }

    private fun setWindowHeight(layoutParamHeight: Int) {
        // The modified attributes are assigned back to the window so the new height takes effect.
        // Without a dialog or window this does nothing.
        dialog?.window?.attributes?.let {
            it.height = layoutParamHeight
            dialog?.window?.attributes = it
        }
    }

    /**
     * Wraps the switch in a centred, full-size layout with equal top and bottom padding taken from
     * switch_vertical_padding (0 without a context).
     */
    private fun createSwitchColumn(): View? {
        val layout = LinearLayout(context)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        layout.setPadding(0,
            context?.resources?.getDimension(R.dimen.switch_vertical_padding)?.toInt() ?: 0,
            0,
            context?.resources?.getDimension(R.dimen.switch_vertical_padding)?.toInt() ?: 0  )
        params.gravity = Gravity.CENTER
        layout.layoutParams = params
        layout.gravity = Gravity.CENTER
        layout.addView(createSwitch())
        return layout
    }

    /**
     * Builds the callback handed to deletePrinter. It settles the switch first (resolve keeps the
     * new position, reject reverts it) and then shows the matching snack.
     */
    internal fun createDeleteCompletion(context: Context, resolve: () -> Unit, reject: () -> Unit): (succeeded: Boolean) -> Unit {
        return { succeeded: Boolean ->

            if (succeeded) {
                resolve()
                showSuccessSnack(context, getString(R.string.success_remove_printer))
            } else {
                reject()
                showErrorSnack(context, getString(R.string.error_remove_printer))
            }
        }
    }

    /**
     * Returns null without a context. The switch's id lets setupDataTable's onViewUpdate find it
     * inside the cell.
     */
    private fun createSwitch(): AsyncSwitch? {
        return context?.let { context ->
            AsyncSwitch(context, null).also { switchView ->
                switchView.id = R.id.discoveredPrinterSwitch
                // changeRequested is true when the user turns the switch on, which runs the add
                // flow. Turning it off with a valid tag deletes the printer.
                switchView.onSwitchRequested = { changeRequested, resolve, reject ->
                    val printerEntity = switchView.getTag(R.id.dataTableTag)

                    // case add
                    if (changeRequested && printerEntity is PrinterEntity) {
                        stopPrinterDiscovery()
                        // The existing discovered entity is passed so the edit dialog starts from
                        // its values. If the dialog is cancelled or fails, reject() returns the
                        // switch to its previous position.
                        editPrinterEntity(context, printerEntity) { success: Boolean, _printerEntity: PrinterEntity? ->
                            if (success && _printerEntity != null) {
                                setupPrimaryPrinter(_printerEntity) { printer, error ->
                                    if(error != null) {
                                        Log.e(TAG, "${error.message.toString()}")
                                        Snack.build(context)
                                            .setText(context.resources.getString(R.string.error_save_printer))
                                            .setBackgroundColor(Snack.COLOR_ERROR)
                                            .show()
                                        return@setupPrimaryPrinter
                                    }

                                    // The switch is settled and the snack shown before the table
                                    // is refreshed.
                                    savePrinter(printer) { saveSuccess, savedEntity ->
                                        resolveSwitchAndNotify(saveSuccess, savedEntity, resolve, reject)
                                        // A new PrinterDiscoveryEntity wrapping the original
                                        // entity is built only to match the set member by
                                        // equality. The edited name, configuration and primary
                                        // flag are then copied into that member so the refreshed
                                        // row shows them.
                                        replacePrinter(PrinterDiscoveryEntity(printerEntity = printerEntity), printer)
                                        setupPagedList()
                                    }
                                }
                            } else {
                                reject()
                            }
                        }

                    // case delete
                    } else if (printerEntity is PrinterEntity) {
                        // Deletion settles the switch through the completion that
                        // createDeleteCompletion builds, once the provider reports the result.
                        val completion = createDeleteCompletion(context, resolve, reject)
                        deletePrinter(printerEntity, completion)

                    // Ultimate error
                    } else {
                        // Reached when the tag is missing or is not a PrinterEntity; the switch is
                        // reverted.
                        showErrorSnack(context, getString(R.string.error_unknown))
                        reject()
                    }
                }
            }
        }
    }

    /**
     * Shows a yes/no dialog. The completion receives true for yes and false for no.
     */
    private fun confirmPrimaryPrinter(modifiedPrinter: PrinterEntity, completion: (Boolean) -> Unit) {
        context?.let { context ->
            AlertDialog.Builder(context, R.style.ECRAlertDialogs)
                    .setTitle(context.resources.getString(R.string.button_confirm))

                    .setMessage(context.getString(R.string.confirm_dialog_set_this_printer_as_primary, modifiedPrinter.name))
                    .setIcon(context.resources.getDrawable(R.drawable.ic_warning, null))
                    .setNegativeButton(context.resources.getString(R.string.button_no)) { _, _ ->
                        completion(false)
                    }
                    .setPositiveButton(context.resources.getString(R.string.button_yes)) { _, _ ->
                        completion(true)
                    }
                    .create()
                    .showWithFlags()
        }
    }

    /**
     * If no primary printer exists, the new one becomes primary without asking. Otherwise the user
     * is asked: "yes" first unsets the current primary and reports an Error if that fails, and
     * "no" continues with isPrimary = false. For example, with printer A already primary,
     * confirming B calls unsetPrimaryPrinter, then passes B with isPrimary = true.
     */
    internal fun setupPrimaryPrinter(printer: PrinterEntity, completion: (PrinterEntity, Error?) -> Unit) {
        if (ecrModel.printerProvider.getPrimaryPrinter() == null) {
            printer.isPrimary = true
            completion(printer, null)

        } else {
            confirmPrimaryPrinter(printer) { primary: Boolean ->
                printer.isPrimary = primary
                if (primary) {
                    ecrModel.printerProvider.unsetPrimaryPrinter {
                        if(it) completion(printer, null) else completion(printer, Error("Error on making other printers not primary"))
                    }

                }
                else {
                    completion(printer, null)
                }
            }
        }
    }

    internal fun resolveSwitchAndNotify(saveSuccess: Boolean, _printerEntity: PrinterEntity?, resolve: () -> Unit, reject: () -> Unit) {
        // Falls back to an empty name so the message still formats when no entity came back.
        val name = _printerEntity?.name ?: ""
        if (saveSuccess) {
            resolve()
            context?.let { showSuccessSnack(it, getString(R.string.success_save_printer, name)) }
        } else {
            reject()
            context?.let { showErrorSnack(it, getString(R.string.error_save_printer, name)) }
        }
    }

    internal fun editPrinterEntity(context: Context, printerEntity: PrinterEntity?, onComplete: (Boolean, PrinterEntity?) -> Unit) {
        // onComplete is assigned before show() so the result of the dialog cannot be missed.
        EditPrinterDialog(context, printer = printerEntity).apply {
            this.onComplete = onComplete
            show()
        }
    }

    /**
     * Defaults to the dialog's own window so the snack appears over this dialog rather than the
     * activity behind it.
     */
    private fun showErrorSnack(context: Context, message: String, window: Window? = dialog?.window) =

            Snack.build(context, window)
                    .setBackgroundColor(Snack.COLOR_ERROR)
                    .setText(message)
                    .setAboveFragmentFooterElements()
                    .show()

    internal fun showSuccessSnack(context: Context, message: String) =

            Snack.build(context, dialog?.window)
                    .setBackgroundColor(Snack.COLOR_SUCCESS)
                    .setAboveFragmentFooterElements()
                    .setText(message)
                    .show()

    /**
     * A null entity does nothing. Otherwise every stored printer matching the filter built from
     * the entity is deleted, and the provider reports success to the completion.
     */
    internal fun deletePrinter(entity: PrinterEntity?, completion: (Boolean) -> Unit) {
        entity?.also {
            val filterDoc = ecrModel.printerProvider.createFilterDocument(it)
            ecrModel.printerProvider.deleteMany(filterDoc, completion)
        }
    }

    internal fun savePrinter(_entity: PrinterEntity?, onSaveCompleted: (Boolean, PrinterEntity?) -> Unit) {
        _entity?.let {
            // Hands the entity to the provider; the callback receives success and the stored
            // entity. A null entity does nothing.
            ecrModel.printerProvider.add(it, onSaveCompleted)
        }
    }

    override fun onStart() {
        super.onStart()
        // Discovery is stopped before the dialog closes so the thread does not report into a
        // closing fragment.
        requireView().findViewById<MaterialButton>(R.id.closeDialog).setOnClickListener {
            stopPrinterDiscovery()
            cancelOrDismissDialog()
        }

        // On Android 12 and above, scan and connect permissions are requested every time the
        // dialog starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity?.let {
                ActivityCompat.requestPermissions(it, arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), BLUETOOTH_CONNECT_REQUEST_CODE)
            }

        }

        // Compact mode: the table is hidden, the button is set to start discovery, and the text
        // says no printers are registered.
        if(!beginDiscoveryOnStart && !discoveryStarted) {
            prepareStartDiscoveryButton()

            requireView().findViewById<ConstraintLayout>(R.id.discoverPrinters).minWidth = context?.resources?.getDimension(R.dimen.discover_printer_dialog_width_short)?.toInt() ?: 0
            requireView().findViewById<DiscoveredPrintersDataTable>(R.id.dataTablePrintersDiscovery).visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.progressBarText).text = getString(R.string.error_no_registered_printers)
        } else {
            // Also runs after recreation when discoveryStarted was restored as true, which
            // restarts the search from an empty list.
            startPrinterDiscovery()
            requireView().findViewById<ConstraintLayout>(R.id.discoverPrinters).minWidth = context?.resources?.getDimension(R.dimen.discover_printer_dialog_width)?.toInt() ?: 0
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Broadcast the completion intent whenever the dialog gets dismissed (as is the case with Cancel button).
        context?.let { context ->
            onCompleteIntent?.let { LocalBroadcastManager.getInstance(context).sendBroadcast(it) }
        }
        super.onDismiss(dialog)
    }

    /**
     * The discovery thread calls these methods. reportPrinters and reportError switch to the UI
     * thread with runOnUiThread, while onStart and onFinish go through accessView.
     */
    inner class PrinterDiscoveryCallback : DiscoveryCallback {
        override fun reportPrinters(foundPrinters: Set<PrinterDiscoveryEntity>) {
            // If the fragment has no activity, the reported printers are dropped.
            activity?.runOnUiThread {
                addPrinters(foundPrinters)
                setupPagedList()
            }
        }

        override fun reportError(errorCode: Int) {
            // Maps the thread's numeric code to a message; any code other than the two known ones
            // gets a generic message.
            val errMessage = when(errorCode) {
                PrinterDiscoveryErrorCodes.BLUETOOTH_DISABLED.getId() -> getString(R.string.error_bluetooth_disabled)
                PrinterDiscoveryErrorCodes.USB_UNAVAILABLE.getId() -> getString(R.string.error_usb_unavailable)
                else -> getString(R.string.error_bad_error_code)
            }

            activity?.runOnUiThread {
                context?.let {
                    Snack.build(it, dialog?.window)
                        .setBackgroundColor(Snack.COLOR_WARNING)
                        .setText(errMessage)
                        .setAboveFragmentFooterElements()
                        .show()
                }
            }
        }

        /**
         * While a search runs, the same button becomes a stop button and the progress area is
         * shown.
         */
        override fun onStart() {
            accessView {
                requireView().findViewById<MaterialButton>(R.id.discoverPrintersBtn).setText(it.getString(R.string.btn_stop_discovery) ?: "")
                requireView().findViewById<MaterialButton>(R.id.discoverPrintersBtn).setOnClickListener { _ -> stopPrinterDiscovery() }
                requireView().findViewById<LinearLayout>(R.id.progressInfo).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.progressInfo).findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.progressInfo).findViewById<AppCompatTextView>(R.id.progressBarText).text = it.getString(R.string.info_searching_printers)
            }
        }

        /**
         * Restores the start button and hides the spinner. The text then tells whether anything
         * was found.
         */
        override fun onFinish() {
            accessView {
                val progressBarContainer = requireView().findViewById<ConstraintLayout>(R.id.discoverPrinters).findViewById<LinearLayout>(R.id.progressInfo)
                prepareStartDiscoveryButton()
                // currentList?.isNotEmpty() == false holds only for a non-null, empty list. "No
                // printers found" therefore needs both the table and the set to be empty; a null
                // list shows the "stopped" text.
                if(requireView().findViewById<DiscoveredPrintersDataTable>(R.id.dataTablePrintersDiscovery).adapter.currentList?.isNotEmpty() == false && printers.size <= 0) {
                    progressBarContainer.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    progressBarContainer.findViewById<AppCompatTextView>(R.id.progressBarText).text = it.getString(R.string.error_no_printers_found)
                } else {
                    progressBarContainer.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
                    progressBarContainer.findViewById<AppCompatTextView>(R.id.progressBarText).text = it.getString(R.string.info_searching_printers_stopped)
                }

            }
        }
    }



    /**
     * Steps run in this order: show the table, mark discovery as started, widen the dialog, then
     * under the lock clear the set, show the now-empty table, load the registered printers from
     * the provider, and start a fresh thread with them.
     */
    private fun startPrinterDiscovery() {
        prepareView()
        discoveryStarted = true
        requireView().findViewById<ConstraintLayout>(R.id.discoverPrinters).minWidth = context?.resources?.getDimension(R.dimen.discover_printer_dialog_width)?.toInt() ?: 0

        synchronized(printers) {
            printers.clear()
            setupPagedList()
            // A collection of established printers
            val printerEntities = ecrModel.printerProvider.find()
            // The previous thread is interrupted so two threads never report into the same set.
            discoverPrintersThread?.interrupt()
            discoverPrintersThread = DiscoverPrintersThread(context, PrinterDiscoveryCallback(), printerEntities)
            discoverPrintersThread!!.start()
        }
    }

    /**
     * Runs through accessView, so the window height and table visibility change only when
     * accessView allows view access.
     */
    private fun prepareView() = accessView {
        setWindowHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        requireView().findViewById<DiscoveredPrintersDataTable>(R.id.dataTablePrintersDiscovery).visibility = View.VISIBLE
    }

    /**
     * The set is read under the lock so the discovery thread cannot change it during the copy. The
     * local list shadows the field and holds each entry's printerEntity for the adapter.
     */
    internal fun setupPagedList() {
        synchronized(printers) {
            accessView {
                val printers = printers
                    .map { it.printerEntity }
                    .toList()
                requireView().findViewById<DiscoveredPrintersDataTable>(R.id.dataTablePrintersDiscovery).adapter.submitAnyList(printers)
                requireView().findViewById<DiscoveredPrintersDataTable>(R.id.dataTablePrintersDiscovery).adapter.notifyDataSetChanged()
            }
        }
    }

    private fun cancelOrDismissDialog() {
        // A cancelable dialog is cancelled, which also dismisses it, so onDismiss and its
        // broadcast run on both paths.
        if(isCancelable) {
            dialog?.cancel()
        } else {
            dialog?.dismiss()
        }
    }

    /**
     * Set semantics drop entries equal to ones already held. The caller refreshes the table
     * separately.
     */
    fun addPrinters(newPrinters: Set<PrinterDiscoveryEntity>) {
        synchronized(printers) {
            printers.addAll(newPrinters)
        }
    }

    /**
     * Finds the printer equal to oldPrinter and, if found, updates it with
     * the name, configuration and primary flag of newPrinter.
     */
    fun replacePrinter(oldPrinter: PrinterDiscoveryEntity, newPrinter: PrinterEntity) {
        synchronized(printers) {
            // Matching uses the entity's equality; if nothing matches, the safe calls leave the
            // set unchanged.
            val foundPrinter = printers.findLast { printerDiscoveryEntity -> printerDiscoveryEntity == oldPrinter }
            foundPrinter?.printerEntity?.name = newPrinter.name
            foundPrinter?.printerEntity?.configuration = newPrinter.configuration
            foundPrinter?.printerEntity?.isPrimary = newPrinter.isPrimary
        }
    }

    /**
     * Does nothing before the first start. Otherwise discoveryStarted is always cleared, but
     * interrupt is called only on a thread that is still running and not already interrupted.
     */
    internal fun stopPrinterDiscovery() = discoverPrintersThread?.let {
        discoveryStarted = false
        if (it.isAlive && !it.isInterrupted) {
            it.interrupt()
        }
    }

    /**
     * Turns the shared button back into a start button whose click begins a new search.
     */
    internal fun prepareStartDiscoveryButton() {
        context?.also {
            requireView().findViewById<MaterialButton>(R.id.discoverPrintersBtn)?.setText(context?.getString(R.string.btn_start_discovery))
            requireView().findViewById<MaterialButton>(R.id.discoverPrintersBtn)?.setOnClickListener { view ->
                startPrinterDiscovery()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.apply {
            // Uses the same keys that unpackArguments reads, so onViewCreated can restore these
            // values after recreation.
            putBoolean("com.torratix.ecr.ExtraStartDiscovery", beginDiscoveryOnStart)
            putBoolean(DISCOVERY_STARTED, discoveryStarted)
            putParcelable("com.torratix.ecr.ExtraOnCompleteIntent", onCompleteIntent)
            super.onSaveInstanceState(this)
        }
    }

    override fun onDetach() {
        // Stops the thread before the fragment loses its activity so callbacks do not keep
        // arriving afterwards.
        stopPrinterDiscovery()
        super.onDetach()
    }
}
