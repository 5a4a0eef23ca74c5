/*
 * Shows the form for entering one order line and sends finished lines to the host activity's order
 * listener. It inflates the input layout and, depending on whether the company is a VAT payer,
 * shows or hides the VAT field and picks the price hint. It builds an InputViewModel over the
 * form's views once the active VATs are delivered. The view model calls back through its delegate
 * when the user inserts a line or changes the VAT. Insertion runs LineValidator, asks for
 * confirmation on a zero price, and resets the form only after the listener reports success.
 */
package com.torratix.ecr.screenCashRegister.input

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.lifecycle.LifecycleOwner
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenCashRegister.helper.LineValidator
import com.torratix.ecr.screenCashRegister.model.Line
import com.torratix.ecr.screenCashRegister.viewModel.InputViewModel
import com.torratix.ecr.views.ConfirmDialog
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.VAT
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

open class InputFragment : BaseFragment(), InputViewModel.Delegate, InputView {

    companion object {
        const val TAG = "InputFragment"
        /**
         * Name of the private preferences file handed to the view model in createInputViewModel.
         */
        const val SHARED_PREFERENCES = "ECR.InputFragment"
    }

    /**
     * Null until the active VATs callback builds it, and null again after onDestroyView, so every
     * use goes through a safe call.
     */
    var input: InputViewModel? = null
    private lateinit var presenter: InputPresenter

    ///////////////////////////////////////////////////////////////////////////
    // Fragment Life Cycle
    ///////////////////////////////////////////////////////////////////////////
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The presenter may already exist, either from setPresenter or from an earlier view, so it
        // is only created when missing; onViewCreated reads it next.
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }
        return inflater.inflate(
            R.layout.fragment_input,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Compared to true because isVatPayer can return null, and null is treated the same as not
        // being a VAT payer.
        if (presenter.isVatPayer() == true) {
            requireView().findViewById<TextInputLayout?>(R.id.vatLayout)?.visibility =
                View.VISIBLE

            requireView().findViewById<TextInputLayout>(R.id.priceLayout).hint =
                getString(R.string.input_price_label)
        } else {
            requireView().findViewById<TextInputLayout>(R.id.vatLayout)?.visibility = View.GONE
            requireView().findViewById<TextInputLayout>(R.id.priceLayout).hint =
                getString(R.string.input_price_not_vat_payer_label)
        }
        createInputViewModel()
        // A saved bundle restores the earlier form state; without one the form starts reset.
        savedInstanceState?.let {
            input?.restoreState(it)
        } ?: input?.resetForm()
    }

    //region Config Values
    open fun createInputViewModel() {
        ecrModel.configService.config.vats.getActiveVats { vats ->
            // Non VAT payers get no VAT choices
            var vatArray: Array<VAT>? = null
            if (presenter.isVatPayer() == true) {
                vatArray = vats.toTypedArray()
            }
            accessView { contextObj ->
                input = InputViewModel(
                    delegate = this,
                    context = contextObj,
                    ecrModel = ecrModel,
                    sharedPreferences = hostActivity(this).getSharedPreferences(
                        SHARED_PREFERENCES,
                        Context.MODE_PRIVATE
                    ),
                    vats = vatArray,
                    resources = resources,
                    nameLayout = requireView().findViewById(R.id.nameLayout),
                    nameEditText = requireView().findViewById(R.id.nameEditText),
                    priceLayout = requireView().findViewById(R.id.priceLayout),
                    priceEditText = requireView().findViewById(R.id.priceEditText),
                    quantityLayout = requireView().findViewById(R.id.quantityLayout),
                    quantityEditText = requireView().findViewById(R.id.quantityEditText),
                    amountDiscountEditText = requireView().findViewById(R.id.amountDiscountEditText),
                    amountDiscountLayout = requireView().findViewById(R.id.amountDiscountLayout),
                    percentDiscountEditText = requireView().findViewById(R.id.percentDiscountEditText),
                    percentDiscountLayout = requireView().findViewById(R.id.percentDiscountLayout),
                    quantityMinusButton = requireView().findViewById(R.id.quantityMinusButton),
                    quantityPlusButton = requireView().findViewById(R.id.quantityPlusButton),
                    vatDropDown = requireView().findViewById(R.id.vatDropDown),
                    taxExemptReasonEditText = requireView().findViewById(R.id.exemptReasonEditText),
                    numpad = requireView().findViewById(R.id.numpad),
                    actionDropDown = requireView().findViewById(R.id.actionDropDown)
                )
            }
        }
    }
    //endregion InputViewModel Configuration

    override fun onResume() {
        super.onResume()
        // Looks up the platform id of a SearchView's text field at runtime; getIdentifier returns
        // 0 when the name does not exist.
        val identifier = resources.getIdentifier("android:id/search_src_text", null, null)
        if (hostActivity(this).currentFocus?.id != identifier) {
            // Prevents keyboard input target to be the SearchView on resume
            requireView().findViewById<TextInputEditText>(R.id.priceEditText).requestFocus()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved before the super call so the form state goes into the bundle that onViewCreated
        // later receives for restoring.
        input?.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    //region InputViewModel.Delegate
    override fun didClickOnInsert() {
        // Nothing happens when the view model has no line to insert.
        input?.line?.let { line ->

            val validator: LineValidator? = context?.let {
                // Without a context the validator is null, so validation is skipped and the line
                // is added directly.
                LineValidator(it, line)
            }
            try {

                validator?.validate()

                addItemToCurrentOrder()

            } catch (e: LineValidator.ZeroPriceError) {

                // A zero price is the only validation error caught here, and adding then waits for
                // the user's confirmation; any other exception thrown by the validator propagates.
                warnZeroProductPrice(line) {
                    addItemToCurrentOrder()
                }
            }
        }
    }

    override fun didChangeSelectedVAT(selectedVAT: VAT) {
        // The exempt reason field is shown only for exempt VATs and is scrolled into view; with
        // InputPresenterImpl it always stays hidden.
        if (presenter.isVatExempt(selectedVAT)) {
            requireView().findViewById<TextInputLayout>(R.id.taxExemptReasonLayout).visibility = View.VISIBLE
            scrollToView()
        } else {
            requireView().findViewById<TextInputLayout>(R.id.taxExemptReasonLayout).visibility = View.GONE
        }
    }

    fun scrollToView() {
        requireView().findViewById<ScrollView?>(R.id.scrollView)?.run {
            // Posting runs the scroll after the pending layout pass, so the bottom of the amount
            // discount layout is measured after the reason field is shown; the scroll view's top
            // moves to that point.
            post {
                requireView().findViewById<ScrollView>(R.id.scrollView)
                    .scrollTo(0, requireView().findViewById<TextInputLayout>(R.id.amountDiscountLayout).bottom)
            }
        }
    }
    //endregion InputViewModel.Delegate

    override val lifecyclerOwner: LifecycleOwner
        get() = viewLifecycleOwner

    //region Common
    protected fun warnZeroProductPrice(line: Line, completion: () -> Unit) {
        // Without a context no dialog appears and completion never runs.
        context?.let {
            val dialog = ConfirmDialog(it)
            dialog.setMessage(it.getString(
                R.string.order_zero_price_warning_message,
                line.description
            ) ?: "")

            // Completion is tied to the confirm action only.
            dialog.onConfirm = {
                completion()
            }

            dialog.show()
        }
    }

    protected open fun addItemToCurrentOrder() {
        input?.run {
            line?.let { line ->
                hostActivity(this@InputFragment).orderFragmentListener?.onAddLine(line) { result ->
                    if (result == true) {
                        // Remembers the line's description as the generic goods name before the
                        // form is cleared.
                        this@InputFragment.input?.saveGenericGoodsName(line.description)
                        this@InputFragment.input?.resetForm()
                    }
                }
            }
        }
    }
    //endregion Common

    override fun shallDisplayMessage(text: String) {
        // Shown as an error-coloured snack, and skipped when the fragment has no context.
        context?.let {
            Snack.build(it)
                .setBackgroundColor(Snack.COLOR_ERROR)
                .setText(text)
                .show()
        }
    }

    override fun onDestroyView() {
        input?.let {
            // Clearing the delegate keeps the view model from calling back into a fragment that no
            // longer has a view.
            it.delegate = null
        }
        input = null
        super.onDestroyView()
    }

    override val model: Model
        get() = ecrModel

    override fun setPresenter(presenter: InputPresenter) {
        this.presenter = presenter
    }

    /**
     * Called from onCreateView when no presenter exists yet; subclasses can override it to supply
     * their own.
     */
    override fun createPresenter(): InputPresenter {
        return InputPresenterImpl(this)
    }
}
