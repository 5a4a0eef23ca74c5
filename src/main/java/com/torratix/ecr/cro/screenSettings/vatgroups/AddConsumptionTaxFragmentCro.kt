/*
 * Dialog that lets the user type a consumption tax percentage and stores it as a VAT in the
 * config. A TextWatcher feeds each typed character into a PercentBuilder and rewrites the field
 * from the builder's output, so the builder holds the real value. On confirm the value must be
 * between 1 and 3. It is then converted to a fraction and passed to addVatCro, while a delayed
 * progress bar runs. Order matters: onCreateView reads the VAT config, onViewCreated wires the
 * buttons and the watcher, and onViewStateRestored relies on both.
 */
package com.torratix.ecr.cro.screenSettings.vatgroups

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.Application
import com.torratix.ecr.cro.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenCashRegister.helper.PercentBuilder
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.config.entities.VAT
import com.torratix.ecrmodel.config.sections.VatsConfigSection
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.math.BigDecimal

/**
 * Settings > Tax > Add consumption tax
 */
open class AddConsumptionTaxFragmentCro : BaseDialogFragment() {

    companion object {
        const val EXTRA_CONSUMPTION_TAX_VALUE = "extra_consumption_tax_value"

        const val CONSUMPTION_LABEL = "PNP"
        /**
         * Any value at or above this is refused by the watcher, which puts the previous display
         * text back.
         */
        const val CONSUMPTION_TAX_PERCENTAGE_MAX_VALUE = "100"
        const val TAX_DIVIDER = "100"
        const val CONSUMPTION_TAX_ID = "CONSUMPTIONTAX"
        /**
         * Length of the previous display text for which the watcher keeps the new digit when the
         * value reaches the maximum.
         */
        const val CONSUMPTION_TAX_PERCENTAGE_INPUT_LENGTH = 3

        const val TAG = "AddConsumptionTaxFragmentCro"
    }

    /**
     * Set in onCreateView; the confirm handler adds the new VAT to it, and reading it unset would
     * throw.
     */
    private lateinit var vatConfig: VatsConfigSection
    /**
     * Created in onViewCreated and null until then, so every read uses a safe call; read on
     * confirm and saved with instance state.
     */
    var consumptionTaxInputBuilder: PercentBuilder? = null
    /**
     * Kept as a field so it can be detached while the field's text is rewritten and attached again
     * afterwards.
     */
    private lateinit var consumptionTaxTextWatcher: TextWatcher

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setWindowAppearance()

        vatConfig = ecrModel.configService.config.vats

        return inflater.inflate(R.layout.fragment_add_consumption_tax, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run here rather than in onCreateView, because configuring the field calls
        // requireView, which fails until the view has been returned.
        configureDialog()

        requireView().findViewById<MaterialButton?>(R.id.cancelButton)
            ?.setOnClickListener { dismiss() }
        requireView().findViewById<MaterialButton?>(R.id.confirmButton)
            ?.setOnClickListener {
                // Null, zero or negative asks for a value; anything else outside 1 to 3 inclusive
                // is refused. For example, 0.5 shows the minimum message, 3.5 the maximum message,
                // and 2 passes on to the save.
                val consumptionTax = consumptionTaxInputBuilder?.toBigDecimal()
                if (consumptionTax == null || consumptionTax <= BigDecimal.ZERO) {
                    context?.also { ctx ->
                        Snack.build(context = ctx, window = dialog?.window)
                            .setBackgroundColor(Snack.COLOR_INFO)
                            .setText(getString(R.string.enter_consumption_tax_percentage))
                            .setAboveDialogFooterElements()
                            .setTextCentered()
                            .show()
                    }
                    return@setOnClickListener
                } else {
                    if (consumptionTax < BigDecimal("1") || consumptionTax > BigDecimal("3")) {
                        context?.also { ctx ->
                            Snack.build(context = ctx, window = dialog?.window)
                                .setBackgroundColor(Snack.COLOR_INFO)
                                .setText(
                                    if (consumptionTax < BigDecimal("1")) {
                                        getString(R.string.minimum_consumption_tax_percentage)
                                    } else {
                                        getString(R.string.maximum_consumption_tax_percentage)
                                    }
                                )
                                .setAboveDialogFooterElements()
                                .setTextCentered()
                                .show()
                        }
                        return@setOnClickListener
                    }
                }

                // The percent becomes a fraction, for example 2 becomes 0.02. Dividing by 100
                // always ends exactly, so divide without a scale does not throw. The builder is
                // known to be set here, since the checks above passed.
                val percentage = consumptionTaxInputBuilder?.toBigDecimal()
                    ?.let { it.divide(BigDecimal(100)) }.toString()

                // The name is "PNP" followed by the builder's display text, for example "PNP 2".
                // The consumption tax is stored as an always-valid VAT of the default VAT group,
                // marked by its tax category.
                vatConfig.addVatCro(
                    active = true,
                    label = "$CONSUMPTION_LABEL ${consumptionTaxInputBuilder?.output()}",
                    type = VAT.VatType.NET_BASED_PERCENTAGE,
                    rate = percentage,
                    validFrom = -1,
                    validTo = -1,
                    country = "CRO",
                    vatGroup = ecrModel.vatGroupManager.getDefaultVatGroup().id,
                    priority = "0",
                    taxCategoryType = CONSUMPTION_TAX_ID
                ) { _, error ->
                    if (error == null) {
                        // If the context is gone or is not this app's Application, the success
                        // branch does nothing and the dialog stays open.
                        val application = context?.applicationContext as? Application
                        if (application != null) {
                            // With offline time exceeded, the runner's message is shown for 5
                            // seconds. The dialog is not dismissed and the target is not notified,
                            // even though addVatCro reported no error.
                            if (application.offlineStateRunner?.offlineModeTimeExceeded == true) {
                                context?.also { ctx ->
                                    Snack.build(context = ctx)
                                        .setText(application.offlineStateRunner?.message ?: "")
                                        .setBackgroundColor(Snack.COLOR_ERROR)
                                        .setDuration(5000)
                                        .setTextCentered()
                                        .show()
                                }
                            } else {
                                (targetFragment as? VatGroupsFragmentCro)?.onSuccess()
                                // Dismissed only after the target list has been told of the new
                                // VAT.
                                dialog?.dismiss()
                            }
                        }
                    } else {
                        // The error text is shown above the dialog footer, and the dialog stays
                        // open so the user can try again.
                        context?.also { ctx ->
                            Snack.build(context = ctx, window = dialog?.window)
                                .setText("${error.message}")
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .setAboveDialogFooterElements()
                                .show()
                        }
                    }
                    // The callback may come after the view is gone, for example after the dismiss
                    // above; the check keeps requireView in setProgressBar from throwing.
                    if (view != null) setProgressBar(running = false)
                }
                // Disables confirm while the save runs, so it cannot be sent again, and schedules
                // the bar.
                setProgressBar(running = true)
            }
    }

    /**
     * Makes the progress bar visible; posted with a delay while saving. A save that ends with the dialog dismissed
     * cannot take it back (the bar is detached by then), so it finds no view.
     */
    private val show = Runnable {
        view?.findViewById<View?>(R.id.progressBar)?.visibility = View.VISIBLE
    }

    /**
     * Turning on disables confirm and shows the bar only if saving lasts over 200 ms. Turning off
     * cancels that pending show, enables confirm again and hides the bar. Both branches call
     * requireView, so callers need a live view.
     */
    fun setProgressBar(running: Boolean) {
        if (running) {
            requireView().findViewById<MaterialButton?>(R.id.confirmButton)?.isEnabled = false
            requireView().findViewById<View?>(R.id.progressBar)?.postDelayed(show, 200)
        } else if (!running) {
            requireView().findViewById<MaterialButton?>(R.id.confirmButton)?.isEnabled = true
            requireView().findViewById<View?>(R.id.progressBar)?.removeCallbacks(show)
            requireView().findViewById<View?>(R.id.progressBar)?.visibility = View.INVISIBLE
        }
    }

    private fun configureDialog() {
        configureConsumptionTax()
    }

    private fun configureConsumptionTax() {
        // Starting at zero means confirming without typing anything gets the enter-percentage
        // message.
        consumptionTaxInputBuilder = PercentBuilder(BigDecimal.ZERO)
        consumptionTaxTextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // A deletion (count 0) or an emptied field removes the builder's last digit. Any
            // insertion adds only the field's last character, wherever it was typed. The field is
            // then rewritten from the builder, so the builder decides what shows.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A lone dash is left as it is while the builder shows zero as a dash.
                if (consumptionTaxInputBuilder?.dashAsZero == true && "-" == s.toString()) {
                    return
                }
                // Captured before the builder changes, so it is the text to fall back to if the
                // new value reaches 100.
                val output = consumptionTaxInputBuilder?.output()
                if (s.toString().isNotEmpty()) {
                    val lastCharacter = s.toString().last()
                    if (count == 0) {
                        consumptionTaxInputBuilder?.removeLast()
                    } else {
                        consumptionTaxInputBuilder?.add(lastCharacter.toString())
                    }
                } else {
                    consumptionTaxInputBuilder?.removeLast()
                }
                // Detached first, since setText below would otherwise call this watcher again and
                // feed the builder its own output.
                requireView().findViewById<TextInputEditText?>(R.id.consumptionTaxPercentage)
                    ?.removeTextChangedListener(this)
                // At 100 or more, the field gets the previous text back. The builder drops the new
                // digit unless that text was exactly 3 characters long.
                if (consumptionTaxInputBuilder?.toBigDecimal()
                        ?.let { it >= BigDecimal(CONSUMPTION_TAX_PERCENTAGE_MAX_VALUE) } == true
                ) {
                    requireView().findViewById<TextInputEditText?>(R.id.consumptionTaxPercentage)
                        ?.setText(output)
                    if (output?.length != CONSUMPTION_TAX_PERCENTAGE_INPUT_LENGTH) {
                        consumptionTaxInputBuilder?.removeLast()
                    }
                    requireView().findViewById<TextInputEditText?>(R.id.consumptionTaxPercentage)
                        ?.addTextChangedListener(this)
                    // Returns before setSelection, so in this case the cursor is not moved.
                    return
                }
                requireView().findViewById<TextInputEditText?>(R.id.consumptionTaxPercentage)
                    ?.setText(consumptionTaxInputBuilder?.output())
                requireView().findViewById<TextInputEditText?>(R.id.consumptionTaxPercentage)
                    ?.addTextChangedListener(this)
                // Keeps the cursor at the end, so the next typed character is the last one, which
                // is the character the watcher reads.
                requireView().findViewById<TextInputEditText?>(R.id.consumptionTaxPercentage)
                    ?.setSelection(requireView().findViewById<TextInputEditText?>(R.id.consumptionTaxPercentage)
                        ?.length()
                        ?: 0)
            }
        }
        requireView().findViewById<TextInputEditText?>(R.id.consumptionTaxPercentage)
            ?.addTextChangedListener(consumptionTaxTextWatcher)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // BigDecimal is Serializable, so the value fits in the bundle; it is null if the builder
        // was never created.
        outState.putSerializable(EXTRA_CONSUMPTION_TAX_VALUE, consumptionTaxInputBuilder?.toBigDecimal())
    }

    /**
     * Runs after onViewCreated, so the builder and watcher exist by then.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        (savedInstanceState?.getSerializable(EXTRA_CONSUMPTION_TAX_VALUE) as? BigDecimal)?.let {
            // The restored value replaces the builder's state, and the field is updated with the
            // watcher detached so the text is not fed back into the builder.
            consumptionTaxInputBuilder?.reset(it)
            requireView().findViewById<TextInputEditText?>(R.id.consumptionTaxPercentage)
                ?.removeTextChangedListener(consumptionTaxTextWatcher)
            requireView().findViewById<TextInputEditText?>(R.id.consumptionTaxPercentage)
                ?.setText(consumptionTaxInputBuilder?.output())
            requireView().findViewById<TextInputEditText?>(R.id.consumptionTaxPercentage)
                ?.addTextChangedListener(consumptionTaxTextWatcher)
        }
    }
}
