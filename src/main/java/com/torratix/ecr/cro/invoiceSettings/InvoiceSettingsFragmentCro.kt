/*
 * Shows a settings screen where each known invoice type code can be switched on or off as a
 * default, and writes the chosen set back to the fiscalization config. onViewCreated reads the
 * stored code list and the current default string, builds InvoiceTypeItem rows for the adapter,
 * and keeps a baseline set of codes that the Save button is compared against. Toggling a row calls
 * updateSaveEnabled. Save rebuilds the default string from the selected rows plus any stored
 * entries for codes not on screen, and the baseline is replaced only after the config reports
 * success.
 */
package com.torratix.ecr.cro.invoiceSettings

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.cro.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.config.sections.InvoiceTypeCodesLoader
import com.google.android.material.button.MaterialButton

class InvoiceSettingsFragmentCro : BaseViewStubFragment() {

    companion object {
        const val TAG = "INVOICE_SETTINGS"
        const val SHARED_PREFERENCES = "SHARED_PREFERENCES"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The ViewStub's layoutResource must be set before inflate(), and afterViewStubInflated
        // runs only once the stub content exists.
        val view = inflater.inflate(R.layout.fragment_viewstub, container, false)
        view.findViewById<ViewStub>(R.id.fragmentViewStub).apply {
            layoutResource = getViewStubLayoutResource()
            inflate()
        }

        afterViewStubInflated(view)
        return view
    }

    override fun getViewStubLayoutResource(): Int = R.layout.fragment_settings_invoices

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rv = view.findViewById<RecyclerView>(R.id.rvInvoiceTypes)
        val btnSave = view.findViewById<MaterialButton>(R.id.btnSaveInvoiceTypes)

        rv.layoutManager = LinearLayoutManager(requireContext())

        val codes = ecrModel.configService.getInvoiceTypeCodes()
        // Refresh list of invoice types each time settings are opened
        InvoiceTypeCodesLoader(ecrModel).fetchAndStore()

        // Preselected codes missing from the current code list are dropped, so the baseline only
        // holds codes that have a row; it is a var because a successful save replaces it.
        var baselineVisibleCodes = loadPreselectedCodesFromConfig().filter { c -> codes.any { it.code == c } }.toSet()

        val items = codes.map {
            InvoiceTypeItem(
                code = it.code,
                description = it.name.ifBlank { it.code },
                visible = baselineVisibleCodes.contains(it.code)
            )
        }.toMutableList()

        // lateinit lets the change callback refer to the adapter it is passed to; the callback
        // only runs on a user toggle, which comes after the assignment.
        lateinit var adapter: InvoiceTypeVisibilityAdapter
        adapter = InvoiceTypeVisibilityAdapter(items) {
            updateSaveEnabled(btnSave, adapter, baselineVisibleCodes)
        }

        rv.adapter = adapter

        updateSaveEnabled(btnSave, adapter, baselineVisibleCodes)

        btnSave.setOnClickListener {
            val newVisibleCodes = adapter.currentVisibleCodes()
            // The button stays disabled while the save is pending; both callback branches
            // recompute it, so after an error it re-enables if the selection still differs.
            btnSave.isEnabled = false

            saveSelectedCodesToConfig(items, newVisibleCodes) { err ->
                if (err != null) {
                    Log.e(TAG, "Failed saving defaults: $err")
                    showErrorMessage(getString(R.string.error))
                    updateSaveEnabled(btnSave, adapter, baselineVisibleCodes)
                } else {
                    showSuccessMessage(getString(R.string.saved))
                    // Copying the selection into the baseline makes the saved state the new
                    // reference, which disables Save until the next change.
                    baselineVisibleCodes = newVisibleCodes.toSet()
                    updateSaveEnabled(btnSave, adapter, baselineVisibleCodes)
                }
            }
        }
    }

    private fun updateSaveEnabled(
        btnSave: MaterialButton,
        adapter: InvoiceTypeVisibilityAdapter,
        baselineVisibleCodes: Set<String>
    ) {
        val current = adapter.currentVisibleCodes()
        // Set comparison ignores order, so toggling a row off and back on returns the button to
        // disabled.
        btnSave.isEnabled = current != baselineVisibleCodes
    }

    /**
     * With no space, substringBefore returns the whole string, so both forms yield the bare code.
     */
    private fun codeOf(codeAndDesc: String): String {
        // Supports both "100" and "100 Description"
        return codeAndDesc
            .substringBefore(' ')   // cut at first space
            .trim()
    }

    /**
     * Example: "100 Cash, , 200" splits into "100 Cash", "" and "200"; the blank entry is dropped
     * and the rest give {"100", "200"}.
     */
    private fun parseDefaultCodesFromConfig(raw: String?): Set<String> {
        if (raw.isNullOrBlank()) return emptySet()
        return raw.split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { codeOf(it) }
            .toSet()
    }

    /**
     * Rows keep list order and unselected ones are skipped; with rows 100 Cash and 200 Card and
     * only 200 selected, the result is "200 Card".
     */
    private fun buildDefaultCodesString(items: List<InvoiceTypeItem>, selectedCodes: Set<String>): String {
        return items
            .filter { selectedCodes.contains(it.code) }
            .joinToString(", ") { "${it.code} ${it.description}" }
    }

    private fun loadPreselectedCodesFromConfig(): Set<String> {
        val raw = ecrModel.configService.config.fiscalization.defaultInvoiceTypeCodes
        return parseDefaultCodesFromConfig(raw)
    }

    private fun saveSelectedCodesToConfig(items: List<InvoiceTypeItem>, selectedCodes: Set<String>, onDone: (ECRError?) -> Unit) {
        val listed = items.map { it.code }.toSet()
        // Stored entries whose code has no row here are carried over verbatim, so saving never
        // drops defaults this screen cannot show.
        val kept = ecrModel.configService.config.fiscalization.defaultInvoiceTypeCodes
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() && codeOf(it) !in listed }.orEmpty()
        // An empty selection gives an empty string, which is filtered out so no leading separator
        // appears; e.g. stored "100 Cash, 900 Other", rows 100 and 200, selection {200} gives "200
        // Card, 900 Other".
        val defaultCodes = (listOf(buildDefaultCodesString(items, selectedCodes)).filter { it.isNotEmpty() } + kept)
            .joinToString(", ")
        ecrModel
            .configService
            .config
            .fiscalization
            .setDefaultInvoiceTypeCodes(defaultCodes) { err -> onDone(err) }
    }

    //region show snacks

    private fun showSuccessMessage(message: String) {
        // Both snacks are raised above dialog and fragment footer elements and differ only in
        // background color.
        accessView {
            Snack.build(requireContext())
                .setBackgroundColor(Snack.COLOR_SUCCESS)
                .setAboveDialogFooterElements()
                .setAboveFragmentFooterElements()
                .setText(message)
                .show()
        }
    }

    private fun showErrorMessage(message: String) {
        accessView {
            Snack.build(requireContext())
                .setBackgroundColor(Snack.COLOR_ERROR)
                .setAboveDialogFooterElements()
                .setAboveFragmentFooterElements()
                .setText(message)
                .show()
        }
    }
    //endregion
}
