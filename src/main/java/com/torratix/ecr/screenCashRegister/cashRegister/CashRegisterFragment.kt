/*
 * Runs the cash register screen. When its view is created it asks to open a shift if none is open.
 * It then makes sure a payment method and a default one exist, binds the search view, repairs
 * catalog items with missing types, and links a tab bar to a child navigation host that switches
 * between the input destination and the product picker. The charge and save-proforma buttons are
 * driven by PaymentButtonViewModel instances and by local broadcasts that are received only
 * between onResume and onPause. Cancelling any setup dialog leaves the screen for parked receipts,
 * and the product-code search flag survives recreation through instance state.
 */
package com.torratix.ecr.screenCashRegister.cashRegister

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.NavHostFragment

import com.torratix.ecr.MainDrawer
import com.torratix.ecr.Navigable
import com.torratix.ecr.R
import com.torratix.ecr.extensions.showWithFlags
import com.torratix.ecr.hostActivity
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.print.PrintingBroadcasts
import com.torratix.ecr.screenCashRegister.DefaultPaymentMethodFragment
import com.torratix.ecr.screenCashRegister.viewModel.PaymentButtonViewModel
import com.torratix.ecr.screenCashRegister.viewModel.SearchViewModel
import com.torratix.ecr.screenHome.cashBalanceDialog.CashBalanceDialogFragment
import com.torratix.ecr.screenSettings.paymentMethods.PaymentMethodDialogDelegate
import com.torratix.ecr.screenSettings.paymentMethods.PaymentMethodDialogFragment
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.currency.CurrencyConfigObject
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.eventLog.EventLogEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout

/**
 * The class is open so that subclasses can override the picker destination and action ids and the
 * setup steps. Each dialog this fragment shows gets it as target fragment, so the dialog can reach
 * the delegate and listener interfaces implemented here.
 */
open class CashRegisterFragment :
    BaseFragment(),
        PaymentMethodDialogDelegate,
        DefaultPaymentMethodFragment.DefaultPaymentMethodDelegate,
        CashBalanceDialogFragment.OnShiftOpenedListener,
        CashBalanceDialogFragment.OnShiftOpenCancelled,
        Navigable,
        CashRegisterFragmentView {

    /**
     * These are action, extra and category names shared through LocalBroadcastManager.
     * EXTRA_SEARCH_VALUE is also the Bundle key that carries search text to the product picker
     * destination.
     */
    object Broadcasts {
        const val EXTRA_SEARCH_BARCODE = "com.torratix.ecr.SEARCH_BARCODE"

        const val ACTION_SEARCH_BY_PRODUCT_CODE = "com.torratix.ecr.ACTION_SEARCH_BY_PRODUCT_CODE"
        const val EXTRA_SEARCH_BY_PRODUCT_CODE = "com.torratix.ecr.EXTRA_SEARCH_BY_PRODUCT_CODE"

        const val ACTION_SEARCH_CHANGED = "com.torratix.ecr.ACTION_SEARCH_CHANGED"
        const val EXTRA_SEARCH_VALUE = "com.torratix.ecr.SEARCH_VALUE"

        const val CATEGORY_CASH_REGISTER = "com.torratix.ecr.CATEGORY_CASH_REGISTER"
    }

    /**
     * Lets a presenter be injected from outside. onCreateView creates one only when nothing has
     * been set yet.
     */
    override fun setPresenter(presenter: CashRegisterFragmentPresenter) {
        this.presenter = presenter
    }
    /**
     * buttonEnablingReceiver reads this field, so it must be set before a broadcast carrying a
     * document type arrives. onCreateView guarantees that before onResume registers the receiver.
     */
    private lateinit var presenter : CashRegisterFragmentPresenter
    override fun createPresenter(): CashRegisterFragmentPresenter = CashRegisterFragmentPresenterImpl(this)

    // Proforma documents are saved instead of charged, so the matching button is shown
    override fun replaceChargeButtonWithSaveProforma(documentType: ReceiptEntity.Companion.ReceiptType) {
        if (documentType == ReceiptEntity.Companion.ReceiptType.PROFORMA) {
            // The save button is made visible and enabled together. In the other branch it is both
            // hidden and disabled, so only the charge button can act.
            requireView().findViewById<MaterialButton>(R.id.saveProformaButton)?.visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.defaultPaymentButton)?.visibility = View.GONE
            requireView().findViewById<MaterialButton>(R.id.saveProformaButton)?.isEnabled = true
        } else {
            requireView().findViewById<MaterialButton>(R.id.defaultPaymentButton)?.visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.saveProformaButton)?.visibility = View.GONE
            requireView().findViewById<MaterialButton>(R.id.saveProformaButton)?.isEnabled = false
        }
    }

    /**
     * Both PaymentButtonViewModels in onViewCreated receive this manager, so it must already be
     * initialized by onCreate when they are built.
     */
    private lateinit var broadcastManager: LocalBroadcastManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The manager is assigned only when a context is present. If it stays unset, onViewCreated
        // throws when it passes the manager to the button view models.
        context?.let { broadcastManager = LocalBroadcastManager.getInstance(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Keeps an injected or earlier presenter when the view is recreated, instead of replacing
        // it.
        if (!this::presenter.isInitialized) {
            presenter = createPresenter()
        }
        hostActivity().mainDrawer.configure(MainDrawer.Behavior.ENABLED)
        return inflater.inflate(R.layout.fragment_cashregister, container, false)
    }

    /**
     * Navigation controller of the child NavHostFragment. It is null until onViewCreated, and
     * while it is null the picker checks return false and navigation does nothing.
     */
    protected var inputNavController: NavController? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup runs in this order: the shift prompt, the payment dialogs (which do nothing while
        // the shift is closed), search, catalog repair, and finally the reset to the input
        // destination.
        promptToOpenShiftIfNeeded()
        setupPayments()
        setupSearchView()
        searchCorruptedCatalogItems()
        openDefault()

        // The layout must contain navSideFragment as a NavHostFragment; otherwise this cast
        // throws.
        val host = (childFragmentManager.findFragmentById(R.id.navSideFragment) as NavHostFragment).navController
        inputNavController = host
        // Keeps the tab bar in step with the child destination. For example, leaving the picker by
        // back navigation selects tab 0 again.
        host?.addOnDestinationChangedListener { _, _, _ ->
            updateInputTabs()
        }
        // The default currency is read once for each view creation and passed to both button view
        // models.
        defaultCurrency = ecrModel.configService.config.currency.getDefaultCurrency()
        // Both button view models get the same inputs except the last flag, which is false for the
        // charge button and true for the save-proforma button.
        var defaultPaymentButton = requireView().findViewById<MaterialButton>(R.id.defaultPaymentButton)
        defaultPaymentButton?.let { button ->
            paymentButtonViewModel = PaymentButtonViewModel(ecrModel, broadcastManager, priceFormatter, button, defaultCurrency, false)
        }
        var saveProformaButton = requireView().findViewById<MaterialButton>(R.id.saveProformaButton)
        saveProformaButton?.let { button ->
            saveProformaButtonViewModel = PaymentButtonViewModel(ecrModel, broadcastManager, priceFormatter, button, defaultCurrency, true)
        }
        val tabs = requireView().findViewById<TabLayout>(R.id.inputTabLayout)
        tabs?.let {
            tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Tab 1 stands for the product picker and any other position returns to input.
                    // The keyboard is left open only when the search view has focus, so someone
                    // typing a search can switch to the picker without losing it.
                    if (tab?.position == 1) {
                        if (!isPickerDisplayed()) {
                            val search = requireView().findViewById<SearchView>(R.id.searchView)
                            if (search != null && search.hasFocus()) {
                                navigateToProductPicker()
                            } else {
                                hostActivity().hideKeyboard()
                                navigateToProductPicker()
                            }
                        }
                    } else {
                        openInput()
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {

                }

                override fun onTabReselected(tab: TabLayout.Tab?) {

                }
            })
        }
    }

    /**
     * Makes sure the screen starts on the input destination by leaving the picker if it is
     * showing.
     */
    open fun openDefault() {
        if (isPickerDisplayed()) {
            openInput()
        }
    }

    /**
     * Popping the back stack relies on the picker sitting above the input destination. The
     * keyboard is hidden first so it does not remain over the input screen.
     */
    protected open fun openInput() {
        if (isPickerDisplayed()) {
            hostActivity().hideKeyboard()
            inputNavController?.popBackStack()
        }
    }

    private var searchViewModel: SearchViewModel? = null
    private var paymentButtonViewModel: PaymentButtonViewModel? = null
    private var saveProformaButtonViewModel: PaymentButtonViewModel? = null
    /**
     * Set by searchReceiver and kept across recreation in instance state. In this class it only
     * selects which search hint is shown.
     */
    var searchByProductCode: Boolean = false

    /**
     * Rebinds the barcode search manager to the current SearchView, because the view can be new
     * after recreation. It clears focus so the keyboard does not pop up, then registers both
     * receivers that onPause removes.
     */
    override fun onResume() {
        super.onResume()

        searchViewModel?.resume()
        searchViewModel?.barcodeSearchManager?.setSearchView(requireView().findViewById(R.id.searchView))
        requireView().findViewById<SearchView>(R.id.searchView)?.clearFocus()
        registerButtonEnablingReceiver()

        // Only intents with ACTION_SEARCH_BY_PRODUCT_CODE reach searchReceiver. The filter also
        // lists CATEGORY_CASH_REGISTER, so senders may tag the intent with that category.
        IntentFilter(Broadcasts.ACTION_SEARCH_BY_PRODUCT_CODE).apply {
            addCategory(Broadcasts.CATEGORY_CASH_REGISTER)
        }.let { filter ->
            context?.let { LocalBroadcastManager.getInstance(it).registerReceiver(searchReceiver, filter) }
        }
    }

    /**
     * Mirrors onResume, so the receivers, which touch the view, are inactive while the fragment is
     * paused.
     */
    override fun onPause() {
        super.onPause()

        unregisterButtonEnablingReceiver()
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(searchReceiver) }
        searchViewModel?.suspend()
        hostActivity().hideKeyboard()
    }

    /**
     * The view models are destroyed before super so they release the buttons and search view while
     * those still exist.
     */
    override fun onDestroyView() {
        searchViewModel?.destroy()
        paymentButtonViewModel?.destroy()
        saveProformaButtonViewModel?.destroy()
        super.onDestroyView()
    }

    /**
     * Runs only while no shift is open. The positive button starts the deposit dialog. The neutral
     * button leaves for parked receipts and dismisses the prompt.
     */
    private fun promptToOpenShiftIfNeeded() {
        if (!ecrModel.cashRegisterService.isCurrentShiftOpen) {
            activity?.runOnUiThread {
                val alertDialogBuilder = AlertDialog.Builder(context, R.style.ECRAlertDialogs)
                alertDialogBuilder.setMessage(R.string.do_you_want_to_open_shift)
                        .setIcon( resources.getDrawable(R.drawable.ic_warning, null))

                        .setPositiveButton(R.string.open_cash_register) { _, _ ->
                            showDepositDialog()
                        }
                        .setNeutralButton(resources.getString(R.string.button_cancel)) { di, _ ->
                            CashRegisterFragmentDirections.calculatorToParkedReceipts().also { action ->
                                view?.findNavController()?.apply {
                                    // navigateUp pops the cash register first, so parked receipts
                                    // replaces it rather than stacking above it.
                                    navigateUp()
                                    navigate(action)
                                }
                            }
                            di.dismiss()
                        }
                alertDialogBuilder.create().showWithFlags()
            }
        }
    }


    /**
     * Asks for the cash drawer to open before showing the balance dialog. This fragment is set as
     * target so the dialog can reach onShiftOpened and onShiftOpenCancelled.
     */
    private fun showDepositDialog() {
        PrintingBroadcasts.openDrawer(ecrModel)
        val cashBalanceDialog = CashBalanceDialogFragment()
        fragmentManager?.let { cashBalanceDialog.show(it, "CashRegisterFragmentCashBalanceDialogFrag") }
        cashBalanceDialog.setTargetFragment(this, 0)
    }

    private fun openShift() {
        ecrModel.cashRegisterService.openShift { event, error ->
            view?.findNavController()?.navigateUp()
            if (event != null) {
                context?.let {
                    Snack.build(it)
                            .setBackgroundColor(Snack.COLOR_SUCCESS)
                            .setText(getString(R.string.user_opened_shift,
                                    ecrModel.eventLogProvider.getEventUser(event)?.name,
                                    event.eventTime?.let { time -> dateFormatter.formatLongDateTime(it, time) } ?: "?"
                            )).show()
                }
            } else if (error != null) {
                context?.let {
                    Snack.build(it)
                            .setBackgroundColor(Snack.COLOR_ERROR)
                            .setText(error.message.toString()).show()
                }
            }
            setupPayments()
        }
    }

    /**
     * Does nothing while the shift is closed, which is why onShiftOpened calls it again. If there
     * are no payment methods, the create dialog opens. If methods exist but none is the default,
     * the default picker opens. The tag lookup keeps repeated calls from stacking a second dialog.
     */
    open fun setupPayments() {
        if (!ecrModel.cashRegisterService.isCurrentShiftOpen) {
            return
        }
        if (!ecrModel.cashRegisterService.isAnyPaymentAvailable()) {
            createPayment()
        } else if (!ecrModel.cashRegisterService.isDefaultPaymentAvailable()) {
            if (parentFragmentManager.findFragmentByTag("CashRegisterFragmentDefaultPaymentMethodDialog") == null) {
                val defaultPaymentMethodDialog = DefaultPaymentMethodFragment()
                defaultPaymentMethodDialog.show(parentFragmentManager, "CashRegisterFragmentDefaultPaymentMethodDialog")
                defaultPaymentMethodDialog.setTargetFragment(this, 0)
            }
        }

    }

    /**
     * The tag check makes this idempotent: a second call while the dialog is still attached shows
     * nothing.
     */
    open fun createPayment() {
        if (parentFragmentManager.findFragmentByTag("CashRegisterFragmentPaymentMethodDialog") == null) {
            val paymentMethodDialog = PaymentMethodDialogFragment(true)
            paymentMethodDialog.show(parentFragmentManager, "CashRegisterFragmentPaymentMethodDialog")
            paymentMethodDialog.setTargetFragment(this, 0)
        }
    }

    //dialog Listeners
    override fun onPaymentMethodDialogCanceled() {
        CashRegisterFragmentDirections.calculatorToParkedReceipts().also { action ->
            view?.findNavController()?.apply {
                navigateUp()
                navigate(action)
            }
        }
    }

    /**
     * On success it sends CHOOSE_PAYMENT_METHOD in the ORDER category and shows a success snack
     * with the given message. An error is shown as an info snack.
     */
    override fun onPaymentMethodDialogComplete(error: Error?, message: String, baseDialog: BaseDialogFragment?) {
        context?.let {
            if (error == null) {
                Intent("com.torratix.ecr.CHOOSE_PAYMENT_METHOD").also {
                    it.addCategory("com.torratix.ecr.ORDER")
                }.let { broadcastIntent ->
                    LocalBroadcastManager.getInstance(it).sendBroadcast(broadcastIntent)
                }
                Snack.build(it)
                        .setText(message)
                        .setBackgroundColor(Snack.COLOR_SUCCESS)
                        .show()
            } else {
                Snack.build(it)
                        .setText(error.message.toString())
                        .setBackgroundColor(Snack.COLOR_INFO)
                        .show()

            }
        }
    }

    /**
     * Returns false when the controller or its current destination is null, because a null id
     * never equals the picker id.
     */
    protected fun isPickerDisplayed(): Boolean {
        return this.inputNavController?.currentDestination?.id == getProductPickerDestinationId()
    }

    /**
     * Subclasses can point picker checks and navigation at a different destination.
     */
    protected open fun getProductPickerDestinationId(): Int {
        return R.id.inputProducts
    }

    /**
     * Used both to check that the current destination offers this action and to navigate with it.
     */
    protected open fun getInputToProductsActionId(): Int {
        return R.id.inputToProducts
    }

    /**
     * Selects the tab that matches the destination: 1 for the picker, 0 otherwise. Switching only
     * when the position differs avoids firing tab callbacks for a tab that is already selected.
     */
    open fun updateInputTabs() {
        if (isPickerDisplayed()) {
            if ((view as ConstraintLayout).rootView.findViewById<TabLayout>(R.id.inputTabLayout).selectedTabPosition != 1) {
                (view as ConstraintLayout).rootView.findViewById<TabLayout>(R.id.inputTabLayout).selectTab(requireView().findViewById<TabLayout>(R.id.inputTabLayout).getTabAt(1), true)
            }
        } else {
            if ((view as ConstraintLayout).rootView.findViewById<TabLayout>(R.id.inputTabLayout).selectedTabPosition != 0) {
                (view as ConstraintLayout).rootView.findViewById<TabLayout>(R.id.inputTabLayout).selectTab(requireView().findViewById<TabLayout>(R.id.inputTabLayout).getTabAt(0), true)
            }
        }
    }

    /**
     * For example, submitting "milk" from the search view opens the picker with a bundle mapping
     * EXTRA_SEARCH_VALUE to "milk". A null text sends an empty bundle.
     */
    open fun openProductPicker(searchText: String? = null) {
        if (!isPickerDisplayed()) {
            val bundle = Bundle()
            if (searchText != null) {
                bundle.putString(Broadcasts.EXTRA_SEARCH_VALUE, searchText)
            }
            navigateToProductPicker(bundle)
        }
    }

    /**
     * Returns quietly when there is no controller, when the picker is already shown, or when the
     * current destination has no inputToProducts action, so navigation never throws here.
     */
    protected open fun navigateToProductPicker(bundle: Bundle? = null) {
        val navController = this.inputNavController ?: return

        if (navController.currentDestination?.id == getProductPickerDestinationId()) {
            return
        }

        if (navController.currentDestination?.getAction(getInputToProductsActionId()) != null) {
            navController.navigate(getInputToProductsActionId(), bundle)
        }
    }

    //DefaultPaymentMethodDelegate
    override fun defaultPaymentComplete(paymentMethodName: String?, error: Error?) {
        if (error != null) {
            activity?.let {
                Snack.build(it)
                        .setText(error.message.toString())
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .show()
            }
        } else {
            activity?.let {
                Snack.build(it)
                        .setText(getString(R.string.payment_method_saved_as_default, paymentMethodName))
                        .setBackgroundColor(Snack.COLOR_SUCCESS)
                        .show()
            }
        }
    }

    /**
     * Cancelling the choice of default leaves the register for parked receipts, the same way the
     * other setup cancels do.
     */
    override fun defaultPaymentCanceled() {
        CashRegisterFragmentDirections.calculatorToParkedReceipts().also { action ->
            view?.findNavController()?.apply {
                navigateUp()
                navigate(action)

            }
        }
    }

    /**
     * A missing extra reads as false, which turns product-code search off and restores the normal
     * hint.
     */
    private val searchReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let { searchIntent ->
                searchByProductCode = searchIntent.getBooleanExtra(Broadcasts.EXTRA_SEARCH_BY_PRODUCT_CODE, false)
                setSearchHint(searchByProductCode)
            }
        }
    }

    /**
     * The view model is created only when both context and SearchView exist. Submitted text opens
     * the product picker filtered by that text.
     */
    private fun setupSearchView() {
        context?.let {
            requireView().findViewById<SearchView>(R.id.searchView)?.also { searchView ->
                searchViewModel = SearchViewModel(it, searchView, this.hostActivity(), null, onShouldSubmitText = { searchText ->
                    openProductPicker(searchText)
                })
            }
        }
    }

    /**
     * Must pair with registerButtonEnablingReceiver. onPause calls this while onResume registers
     * again.
     */
    private fun unregisterButtonEnablingReceiver() {
        context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(buttonEnablingReceiver) }
    }

    /**
     * Listens for ORDER_BUTTON_ENABLED_CHANGED in the ORDER category, the same category used by
     * the CHOOSE_PAYMENT_METHOD broadcast.
     */
    private fun registerButtonEnablingReceiver() {
        IntentFilter("com.torratix.ecr.ORDER_BUTTON_ENABLED_CHANGED").apply {
            addCategory("com.torratix.ecr.ORDER")
        }.let { filter ->
            context?.let { LocalBroadcastManager.getInstance(it).registerReceiver(buttonEnablingReceiver, filter) }
        }
    }

    /**
     * A missing enabled extra counts as true. When the intent carries a ReceiptType, the presenter
     * reconfigures the buttons; any other serializable value is ignored by the safe cast.
     * requireView is safe here only because the receiver lives between onResume and onPause.
     */
    private val buttonEnablingReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val enabled = it.getBooleanExtra("com.torratix.ecr.CASH_BUTTON_ENABLED", true)
                requireView().findViewById<MaterialButton>(R.id.defaultPaymentButton)?.isEnabled = enabled
            }
            (intent?.getSerializableExtra("com.torratix.ecr.EXTRA_DOCUMENT_TYPE") as? ReceiptEntity.Companion.ReceiptType)?.let {
                presenter.setupPaymentButtons(it)
            }
        }
    }

    /**
     * Only the first path segment is examined, and only "parked_receipts" is handled. An empty
     * path throws NoSuchElementException from first().
     */
    override fun navigateTo(path: List<String>, args: Bundle?, animated: Boolean) {
        if (path.first() == "parked_receipts") {
            CashRegisterFragmentDirections.calculatorToParkedReceipts().also { action ->
                findNavController().navigate(action)
            }
        }
    }

    /**
     * Closes the balance dialog's destination and reports who opened the shift, showing "?" when
     * the event has no time. It then runs setupPayments, which the closed shift had skipped.
     */
    override fun onShiftOpened(event: EventLogEntity, error: ECRError?) {
        view?.findNavController()?.navigateUp()
        if (event != null) {
            context?.let {
                Snack.build(it)
                        .setBackgroundColor(Snack.COLOR_SUCCESS)
                        .setText(getString(R.string.user_opened_shift,
                                ecrModel.eventLogProvider.getEventUser(event)?.name,
                                event.eventTime?.let { time -> dateFormatter.formatLongDateTime(it, time) } ?: "?"
                        )).show()
            }
        } else if (error != null) {
            context?.let {
                Snack.build(it)
                        .setBackgroundColor(Snack.COLOR_ERROR)
                        .setText(error.message.toString()).show()
            }
        }
        setupPayments()
    }

    /**
     * Declining the deposit leaves the register for parked receipts, the same path the prompt's
     * cancel button takes.
     */
    override fun onShiftOpenCancelled() {
        CashRegisterFragmentDirections.calculatorToParkedReceipts().also { action ->
                view?.findNavController()?.apply {
                navigateUp()
                navigate(action)
            }
        }
    }

    /**
     * The flag chooses the PLU hint for product-code search or the general search hint.
     */
    fun setSearchHint(searchByProductCode: Boolean){
        if (searchByProductCode) {
            requireView().findViewById<SearchView>(R.id.searchView)?.queryHint = context?.getString(R.string.input_search_hint_plu)
        } else {
            requireView().findViewById<SearchView>(R.id.searchView)?.queryHint = context?.getString(R.string.input_search_hint)
        }
    }

    /**
     * Saved before super, so onViewStateRestored can read the value back after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(SEARCH_PRODUCT_CODE_SAVE, searchByProductCode)
        super.onSaveInstanceState(outState)
    }

    /**
     * The bundle is null on first creation, so the layout's hint stays unchanged there.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            searchByProductCode = savedInstanceState.getBoolean(SEARCH_PRODUCT_CODE_SAVE)
            setSearchHint(searchByProductCode)
        }
        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * Each catalog item missing its type and having an _id gets an update request. Items without
     * an id are skipped, and each result is only logged.
     */
    private fun searchCorruptedCatalogItems() {
        for (entity in CatalogItemAdapter().findCatalogWithMissingTypes()) {
            entity._id?.let {
                ecrModel.productProvider.updateMissingType(it) { _, error ->
                    if (error != null) {
                        Log.d(TAG, "Missing type not updated")
                    } else {
                        Log.d(TAG, "Missing type updated for product ")
                    }
                }
            }
        }
    }

    /**
     * SEARCH_PRODUCT_CODE_SAVE is the instance-state key for searchByProductCode.
     */
    companion object{
        const val TAG: String = "CashRegisterFragment"
        val SCREEN_PARKED_RECEIPTS = R.array.route_parked_receipts
        val SCREEN_CASH_REGISTER = R.array.route_cash_register
        const val SEARCH_PRODUCT_CODE_SAVE = "com.torratix.ecr.extra.SEARCH_PRODUCT_CODE_SAVE"
    }
    /**
     * Null until onViewCreated reads it from the config service.
     */
    private var defaultCurrency: CurrencyConfigObject? = null
}
