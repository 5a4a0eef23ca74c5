/*
 * Lists the device's printers in a table bound to ecrModel and lets the user start printer
 * discovery from a floating button. When the view is created, the fragment wires the table and the
 * button, registers an in-process receiver for the detect-printers-done action in the printing
 * category, and removes duplicate printer models from the config. A click makes sure that receiver
 * exists, then hands PrintingBroadcasts.discoverPrinters a result intent with that same action and
 * category. A matching broadcast redraws the table, and onDetach unregisters the receiver.
 */
package com.torratix.ecr.screenSettings.printers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.print.PrintingBroadcasts
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
- Shows all the printers on device

- discoveryReceiver:
updates dataTablePrinters when the detect-printers-done intent is received.
 */

class PrintersFragment : BaseViewStubFragment() {

    /**
     * The layout returned here must contain the dataTablePrinters and discoverPrinters views that
     * the rest of the fragment looks up.
     */
    override fun getViewStubLayoutResource(): Int {
        return R.layout.fragment_settings_printers
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Assign ecrModel to printersDataTable
        requireView().findViewById<PrintersDataTable>(R.id.dataTablePrinters)
                .ecrModel = ecrModel
        // Every view creation hands the table a new PrinterViewModel, with this fragment as the
        // second argument, after ecrModel has been set.
        requireView().findViewById<PrintersDataTable>(R.id.dataTablePrinters)
                .setViewModel(PrinterViewModel(), this)

        handlePrinterDetectionPermissions()
        // Registration is skipped when there is no context; the click listener tries again before
        // each discovery.
        context?.let { prepareDiscoveryReceiver(it) }
        deleteDuplicatedPrinterModels()
    }

    /**
     * distinct() keeps the first of each set of equal entries, so [A, B, A] becomes [A, B].
     */
    private fun deleteDuplicatedPrinterModels() {
        val printers = ecrModel.configService.config.device.printerModels?.distinct()
        // The list is written back only when the original held more than one entry, so a null,
        // empty or single-entry list is left as it is; [A, B] is still replaced by an equal new
        // list.
        if (!printers.isNullOrEmpty() && ecrModel.configService.config.device.printerModels!!.size > 1) {
            ecrModel.configService.config.device.printerModels = printers.toMutableList()
        }
    }

    /**
     * The button hides once the table reaches the bottom and reappears on any upward scroll; the
     * isOrWillBeShown/isOrWillBeHidden checks skip a hide or show that is already done or running.
     */
    private fun initHideFloatingButtonOnScrollDown() {
        requireView().findViewById<PrintersDataTable>(R.id.dataTablePrinters)
                .addOnScrolledToBottomCallback { isScrolledToBottom, _ ->
                    if (isScrolledToBottom && requireView().findViewById<FloatingActionButton>(R.id.discoverPrinters).isOrWillBeShown()) {
                        requireView().findViewById<FloatingActionButton>(R.id.discoverPrinters)?.hide()
                    }
                }

        requireView().findViewById<PrintersDataTable>(R.id.dataTablePrinters)
                .addOnScrollUpCallback { _, _ ->
                    if (requireView().findViewById<FloatingActionButton>(R.id.discoverPrinters).isOrWillBeHidden()) {
                        requireView().findViewById<FloatingActionButton>(R.id.discoverPrinters)?.show()
                    }
                }
    }

    /**
     * Makes the discover button visible, attaches its scroll-based hiding and sets its click
     * listener.
     */
    private fun handlePrinterDetectionPermissions() {
        // Show "discover printers" button and let user discover printers by pressing the button

        initHideFloatingButtonOnScrollDown()
        requireView().findViewById<FloatingActionButton>(R.id.discoverPrinters).visibility = View.VISIBLE
        requireView().findViewById<FloatingActionButton>(R.id.discoverPrinters).setOnClickListener(DiscoverPrintersClickListener())
    }

    /**
     * Stays null until the first registration, and a non-null value stops prepareDiscoveryReceiver
     * from registering again.
     */
    private var discoveryReceiver: BroadcastReceiver? = null

    private fun prepareDiscoveryReceiver(context: Context) {
        // Calls from onViewCreated and from each click run through this guard, so the fragment
        // registers one receiver at most.
        if (discoveryReceiver == null) {
            val intentFilter = IntentFilter().apply {
                addCategory("com.torratix.ecr.CategoryPrinting")
                addAction("com.torratix.ecr.ActionDetectPrintersDone")
            }
            val receiver = DiscoverPrintersFinished()
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter)
            discoveryReceiver = receiver
            Log.v(TAG, "discover printers receiver registered")
        }
    }

    /**
     * Unregistering happens before super.onDetach, while the fragment's context can still be read.
     */
    override fun onDetach() {
        context?.let { context ->
            discoveryReceiver?.let {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(it)
            }
        }
        super.onDetach()
    }

    /**
     * Receives the detect-printers-done broadcast in the printing category.
     * Receiver registered by prepareDiscoveryReceiver function. See there.
     */
    inner class DiscoverPrintersFinished : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.v(TAG, "discover printers finish - received")
            // invalidate only asks the table view to redraw; the fragment reloads no data here.
            accessView {
                // Only update data table
                requireView().findViewById<PrintersDataTable>(R.id.dataTablePrinters).invalidate()
            }
        }
    }

    /**
     * Prepare intents for  PrintingBroadcasts.discoverPrinters function. See there.
     */
    inner class DiscoverPrintersClickListener : View.OnClickListener {
        override fun onClick(view: View?) {
            Log.v(TAG, "discover printers clicked")
            context?.let {
                // Registering before discovery starts covers the case where onViewCreated had no
                // context, so the done broadcast is not missed.
                prepareDiscoveryReceiver(it)
                // The action and category match the receiver's filter exactly, so a broadcast of
                // this intent reaches DiscoverPrintersFinished.
                val resultIntent = Intent()
                resultIntent.action = "com.torratix.ecr.ActionDetectPrintersDone"
                resultIntent.addCategory("com.torratix.ecr.CategoryPrinting")
                PrintingBroadcasts.discoverPrinters(it, resultIntent)
            }
        }

    }


    companion object {
        const val TAG = "PrintersFragment"
    }

}
