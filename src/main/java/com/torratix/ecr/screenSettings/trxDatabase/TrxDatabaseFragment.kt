/*
 * Shows the rows of one sync realm in a paged data table and lets the user switch realms through a
 * check-mark popup list. onViewCreated opens the ledger realm first and wires the filter button to
 * showFilterPopup. A click in the popup maps the chosen row to a Filters value, and
 * onFilterSelected routes it to a handler that relabels the header and rebuilds the table's view
 * model for the matching realm. Tapping a table row goes through the presenter, which calls back
 * openTrxDialog. The selectedFilters set is shared with the popup adapter and is kept in the
 * saved-state bundle.
 */
package com.torratix.ecr.screenSettings.trxDatabase

import android.os.Bundle
import android.view.View
import android.widget.ListPopupWindow
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import com.torratix.ecr.Device
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenSettings.trxDatabase.trxDialog.TrxDialogFragment
import com.torratix.ecr.views.CheckMarkListFilter
import com.torratix.ecr.views.PopupListFilterAdapter
import com.torratix.ecr.views.PopupListFilterAdapter.FilterItem
import com.torratix.ecrmodel.entity.trx.TrxDatabaseRowEntity
import com.torratix.ecrmodel.sync.Realms
import com.google.android.material.button.MaterialButton
import java.io.Serializable

open class TrxDatabaseFragment : BaseViewStubFragment(), TrxDatabaseView {

    private lateinit var presenter: TrxDatabasePresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        // A presenter handed in through setPresenter before onCreate is kept; only when none is
        // set does createPresenter build one, and this happens before super.onCreate runs.
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }
        super.onCreate(savedInstanceState)
    }

    override fun getViewStubLayoutResource() = R.layout.fragment_settings_trx

    private fun initDataTable(realm: String) {
        // Each call builds a fresh TrxDatabaseViewModel for the given realm and replaces the
        // table's model. It needs the view to exist, or the !! throws.
        view!!.findViewById<TrxDatabaseRowsDataTable>(R.id.dataTableTrx).setViewModel(TrxDatabaseViewModel(realm), this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hostActivity().mainDrawer.configure(MainDrawer.Behavior.LOCKED)

        // The first realm is given as the literal string here, while the ledger filter handler
        // looks it up through Realms with id 1.
        initDataTable("ledger")
        val fragment = this
        view.findViewById<AppCompatTextView>(R.id.selectedRealm).text = getString(R.string.ecr_trx_filter_ledger)
        view.findViewById<MaterialButton>(R.id.filterDropDown).setOnClickListener {
            fragment.showFilterPopup()
        }

        view.findViewById<TrxDatabaseRowsDataTable>(R.id.dataTableTrx).primaryAction = { _, trx ->
            presenter.openTrxDialog(trx)
        }
    }

    //region TrxDatabaseView

    override fun setPresenter(presenter: TrxDatabasePresenter) {
        this.presenter = presenter
    }

    override fun createPresenter(): TrxDatabasePresenter = TrxDatabasePresenterImpl(this)

    override fun openTrxDialog(trx : TrxDatabaseRowEntity?) {
        // If the fragment is not attached there is no manager, and the dialog is skipped without
        // notice.
        val fragmentManager = fragmentManager ?: return
        TrxDialogFragment(trx).let {
            // Setting this fragment as target lets the dialog reach back to it; the tag is TAG
            // plus a suffix.
            it.setTargetFragment(this, 0)
            it.show(fragmentManager, TAG + "TrxDialogFragment")
        }
    }

    //endregion

    //region Filter dialog

    enum class Filters(override val position: Int, @StringRes override val type: Int) : Serializable, CheckMarkListFilter {
        FILTER_LEDGER(0, R.string.ecr_trx_filter_ledger),
        FILTER_CONFIG(1, R.string.ecr_trx_filter_config),
        FILTER_CATALOG(2, R.string.ecr_trx_filter_catalog),
        FILTER_AUDITLOG(3, R.string.ecr_trx_filter_auditlog),
        FILTER_WAREHOUSE(4, R.string.ecr_trx_filter_warehouse),
        FILTER_PARTNER(5, R.string.ecr_trx_filter_partners),
        FILTER_MESSAGES(6, R.string.ecr_trx_filter_messages);

        companion object {
            /**
             * Lookup goes by the position field, not the ordinal. fromPosition returns null for a
             * number that no constant carries, for example 7.
             */
            private val map = values().associateBy(Filters::position)
            fun fromPosition(type: Int) = map[type]
        }
    }

    /**
     * The same set is given to the popup adapter for its check marks, and it is written to the
     * saved-state bundle.
     */
    private var selectedFilters: HashSet<Filters> = HashSet()

    fun showFilterPopup() {
        // Each item carries the filter's position as its key, so click handling maps it back
        // through Filters.fromPosition.
        val items = mutableListOf<FilterItem>().apply {
            add(FilterItem(Filters.FILTER_LEDGER.position, getString(Filters.FILTER_LEDGER.type)))
            add(FilterItem(Filters.FILTER_CONFIG.position, getString(Filters.FILTER_CONFIG.type)))
            add(FilterItem(Filters.FILTER_CATALOG.position, getString(Filters.FILTER_CATALOG.type)))
            add(FilterItem(Filters.FILTER_AUDITLOG.position, getString(Filters.FILTER_AUDITLOG.type)))
            add(FilterItem(Filters.FILTER_WAREHOUSE.position, getString(Filters.FILTER_WAREHOUSE.type)))
            add(FilterItem(Filters.FILTER_PARTNER.position, getString(Filters.FILTER_PARTNER.type)))
            add(FilterItem(Filters.FILTER_MESSAGES.position, getString(Filters.FILTER_MESSAGES.type)))
        }
        val context = context ?: return
        val popupWindow = ListPopupWindow(context).apply {
            val salesFilterDiv = view!!.findViewById<MaterialButton>(R.id.filterDropDown)
            anchorView = salesFilterDiv
            // The popup is anchored to the drop-down button, and its width of 240 dp is converted
            // to pixels.
            setContentWidth(Device.convertDpToPx(POPUP_WIDTH))
        }

        val adapter = PopupListFilterAdapter(context, R.layout.holder_spinner_item_with_check, items, selectedFilters).apply {
            setDropDownViewResource(R.layout.holder_spinner_item_with_check)
        }
        popupWindow.setAdapter(adapter)

        val fragment = this
        popupWindow.setOnItemClickListener { _, clickedView, position, _ ->
            adapter.toggleFilterCheckMark(clickedView)
            val selectedFilter = Filters.fromPosition(items[position].position)
            // The popup closes only when the clicked item maps to a known filter; otherwise only
            // its check mark is toggled.
            if (selectedFilter != null) {
                fragment.onFilterSelected(selectedFilter)
                popupWindow.dismiss()
            }
        }

        popupWindow.show()
    }

    fun onFilterSelected(filter: Filters) {
        selectedFilters.add(filter)
        // Every enum value has a branch, so each selection reaches exactly one handler.
        when (filter) {
            Filters.FILTER_LEDGER    -> onFilterLedgerSelected()
            Filters.FILTER_CONFIG    -> onFilterConfigSelected()
            Filters.FILTER_CATALOG   -> onFilterCatalogSelected()
            Filters.FILTER_AUDITLOG  -> onFilterAuditlogSelected()
            Filters.FILTER_WAREHOUSE -> onFilterWarehouseSelected()
            Filters.FILTER_PARTNER   -> onFilterPartnerSelected()
            Filters.FILTER_MESSAGES  -> onFilterMessagesSelected()
        }
    }

    fun onFilterLedgerSelected() {
        // Each handler removes the entry that onFilterSelected has just added, so the set ends as
        // it was before the click.
        selectedFilters.remove(Filters.FILTER_LEDGER)
        view!!.findViewById<AppCompatTextView>(R.id.selectedRealm).text = getString(R.string.ecr_trx_filter_ledger)
        // Realm ids run from 1 to 7, one above each filter's position. If the id has no realm or
        // no strId, the label changes but the table keeps showing the previous realm.
        Realms.getRealmById(1)?.strId?.let { initDataTable(it) }
    }

    fun onFilterConfigSelected() {
        selectedFilters.remove(Filters.FILTER_CONFIG)
        view!!.findViewById<AppCompatTextView>(R.id.selectedRealm).text = getString(R.string.ecr_trx_filter_config)
        Realms.getRealmById(2)?.strId?.let { initDataTable(it) }
    }

    fun onFilterCatalogSelected() {
        selectedFilters.remove(Filters.FILTER_CATALOG)
        view!!.findViewById<AppCompatTextView>(R.id.selectedRealm).text = getString(R.string.ecr_trx_filter_catalog)
        Realms.getRealmById(3)?.strId?.let { initDataTable(it) }
    }

    fun onFilterAuditlogSelected() {
        selectedFilters.remove(Filters.FILTER_AUDITLOG)
        view!!.findViewById<AppCompatTextView>(R.id.selectedRealm).text = getString(R.string.ecr_trx_filter_auditlog)
        Realms.getRealmById(4)?.strId?.let { initDataTable(it) }
    }

    fun onFilterWarehouseSelected() {
        selectedFilters.remove(Filters.FILTER_WAREHOUSE)
        view!!.findViewById<AppCompatTextView>(R.id.selectedRealm).text = getString(R.string.ecr_trx_filter_warehouse)
        Realms.getRealmById(5)?.strId?.let { initDataTable(it) }
    }

    fun onFilterPartnerSelected() {
        selectedFilters.remove(Filters.FILTER_PARTNER)
        view!!.findViewById<AppCompatTextView>(R.id.selectedRealm).text = getString(R.string.ecr_trx_filter_partners)
        Realms.getRealmById(6)?.strId?.let { initDataTable(it) }
    }

    fun onFilterMessagesSelected() {
        selectedFilters.remove(Filters.FILTER_MESSAGES)
        view!!.findViewById<AppCompatTextView>(R.id.selectedRealm).text = getString(R.string.ecr_trx_filter_messages)
        Realms.getRealmById(7)?.strId?.let { initDataTable(it) }
    }

    //endregion

    override fun onSaveInstanceState(outState: Bundle) {
        // Both HashSet and the enum are Serializable, so the set can be stored as it is.
        outState.putSerializable(EXTRA_FILTER, selectedFilters)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        val brandsSet = savedInstanceState?.getSerializable(EXTRA_FILTER)
        // If the bundle is missing or holds something that is not a HashSet, the current set is
        // kept. The element type is not checked at runtime.
        selectedFilters = (brandsSet as? HashSet<Filters>) ?: selectedFilters
    }

    companion object {
        /**
         * This value is also the prefix of the dialog's fragment tag.
         */
        const val TAG : String = "ProductsFragment"

        const val EXTRA_FILTER = "com.torratix.ecr.extra.EXTRA_FILTER"

        const val POPUP_WIDTH = 240f  // in dp
    }

}
