/*
 * Provides a settings screen for app language, forced Latin or Cyrillic script, the returnable
 * packaging catalog group and access to the setting wizard. onCreate makes sure a presenter
 * exists, and onViewCreated wires the views: it fills the language spinner, loads the default
 * packaging group and reads the saved script flags. The save button runs saveReturnablePackaging
 * and then saveWriting. The group reference and the script snapshot are shared fields, set while
 * the views are configured and read later when saving. A language change restarts into a new
 * MainActivity, and a script change recreates the current activity.
 */
package com.torratix.ecr.screenSettings.othersetting

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import com.torratix.ecr.Application
import com.torratix.ecr.BaseActivity
import com.torratix.ecr.MainActivity
import com.torratix.ecr.MainDrawer
import com.torratix.ecr.R
import com.torratix.ecr.extensions.showWithFlags
import com.torratix.ecr.fragments.BaseViewStubFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.settingwizard.SettingWizardCloseDialogFragment
import com.torratix.ecr.settingwizard.settingWizardDialog.SettingWizardDialogFragment
import com.torratix.ecr.utils.CommonProperties
import com.torratix.ecr.views.PrintersSpinner
import com.torratix.ecr.views.Spinner
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemAdapter
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.torratix.ecrmodel.entity.printer.PrinterEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import java.io.Serializable
import java.math.BigDecimal
import java.util.Locale

/**
 * Serves as the view for OtherSettingsFragmentPresenter and as the listener the wizard close
 * dialog reports to. It is open so subclasses can override saveClicked and restartApplication.
 */
open class OtherSettingsFragment : BaseViewStubFragment(), OtherSettingsFragmentView,
    SettingWizardCloseDialogFragment.OnCloseWizardDialog {

    /**
     * Either injected through setPresenter or built in onCreate; it must be set before
     * onViewCreated reads useReturnablePackaging.
     */
    private lateinit var presenter: OtherSettingsFragmentPresenter

    /**
     * Kept only so onDestroy can dismiss the dialog if it is still showing.
     */
    private var languageDialog: AlertDialog? = null

    /**
     * Maps display name to language code. Insertion order follows the resource arrays, so the
     * spinner lists languages in that order. It is lateinit and filled in
     * configureLanguagesFromLocale, so changeLanguage would throw if it ran first.
     */
    private lateinit var languagesMap: LinkedHashMap<String, String>

    /**
     * Blocks repeated wizard openings; it is set after presenter.openWizard and cleared only by
     * onCloseWizard.
     */
    private var settingDialogOpened: Boolean = false
    /**
     * Snapshot of the stored script flags taken in configureWriting; forceWritingChanged compares
     * the switches against these to decide whether to rebuild the locale.
     */
    private var originalForceCyrillicState: Boolean = false
    private var originalForceLatinState: Boolean = false

    companion object {
        const val TAG = "OtherSettingsFragment"

        /**
         * These name strings are what is persisted, so changing any of them makes previously saved
         * flags read back as false.
         */
        const val SHARED_PREFS_NAME = "SharedPrefs.OtherSettings"
        const val SHARED_PREFS_LATIN_FORCED = "LATIN_FORCED"
        const val SHARED_PREFS_CYRILLIC_FORCED = "CYRILIC_FORCED"

        /**
         * Bundle key under which the selected printer survives state saving.
         */
        const val EXTRA_PRODUCT_ORDER_PRINTER = "EXTRA_PRODUCT_ORDER_PRINTER"

        /**
         * Identifier handed to createGroup when no default packaging group exists yet.
         */
        private const val DEFAULT_RETURNABLE_PACKAGING_CATALOG_GROUP_ID =
            "default_returnable_packaging_group"

        /**
         * Language codes that get the script switches; compared against
         * Locale.getDefault().language, so "sr" shows them and "en" leaves the layouts as
         * inflated.
         */
        val doubleWritingsLanguages = listOf(
            "sr"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A presenter set earlier through setPresenter is kept; otherwise the default one is
        // created before super.onCreate runs.
        if (!::presenter.isInitialized) {
            presenter = createPresenter()
        }
        super.onCreate(savedInstanceState)
    }

    override fun getViewStubLayoutResource() = R.layout.fragment_settings_others

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Locks the host drawer while this screen is shown.
        hostActivity().mainDrawer.configure(behavior = MainDrawer.Behavior.LOCKED)

        // Must run before the change-language button can be used, because it fills languagesMap.
        configureLanguagesFromLocale()
        view.findViewById<MaterialButton>(R.id.btnChangeLanguage)?.setOnClickListener {
            showChangeLanguageDialog()
        }

        configureReturnablePackagingFeature()

        configureWriting()

        // The packaging row is shown only when the presenter reports the feature in use; in that
        // case the feature is configured a second time.
        if (presenter.useReturnablePackaging()) {
            configureReturnablePackagingFeature()
            view.findViewById<LinearLayout>(R.id.returnablePackageLayout)?.visibility = View.VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.returnablePackageLayout)?.visibility = View.GONE
        }

        // Button to save settings
        view.findViewById<MaterialButton>(R.id.saveOtherSettingsButton)?.setOnClickListener {
            saveClicked()
        }

        // open dialog setting wizard
        view.findViewById<MaterialButton>(R.id.settingWizardButton)?.setOnClickListener {
            // The flag is set after the call, so a second tap before onCloseWizard does nothing.
            if (!settingDialogOpened) {
                presenter.openWizard()
                settingDialogOpened = true
            }
        }
    }

    /**
     * Packaging is saved first because saveWriting may recreate the activity. The packaging calls
     * report back through callbacks, and those results are handled inside accessView.
     */
    open fun saveClicked() {
        saveReturnablePackaging()
        saveWriting()
    }

    override fun getModel(): Model {
        return ecrModel
    }

    private fun showChangeLanguageDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_language_chooser, null)

        val dialog = AlertDialog.Builder(requireActivity(), R.style.ECRAlertDialogs)
            .setView(dialogView)
            .setPositiveButton(getString(R.string.change_language_confirm)){ dialogInterface, _ ->
                val chosenLanguage = requireView().findViewById<Spinner>(R.id.languageSpinner)?.getSelectedItem<Any>().toString()
                changeLanguage(chosenLanguage)
                dialogInterface.dismiss()
                // Restarts only after the preference edit, so the new activity reads the chosen
                // code.
                restartApplication()
            }
            .setNegativeButton(getString(R.string.cancel_language_change)){ dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .create()

        // Buttons of an AlertDialog exist only once it is shown, so the negative button's margins
        // are adjusted in the show listener.
        dialog.setOnShowListener {
            val btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // setMargins takes pixels, so this is a 20 px gap to the right of the cancel button.
            layoutParams.setMargins(0, 0, 20, 0) // Adjust the margins as needed
            btn.layoutParams = layoutParams
        }

        // If showWithFlags returns something other than an AlertDialog, the field stays null and
        // onDestroy won't dismiss it.
        languageDialog = dialog.showWithFlags() as? AlertDialog
    }

    private fun configureLanguagesFromLocale() {
        val languagesList =       resources.getStringArray(R.array.supported_languages_keys)
        val languagesValueList =  resources.getStringArray(R.array.supported_languages_values)

        val languages = LinkedHashMap<String, String>()
        // Keys and values are paired by index, up to the shorter array; with 5 keys and 4 values,
        // the fifth key is dropped.
        for (i in 0 until languagesList.size.coerceAtMost(languagesValueList.size)) {
            languages[languagesList[i]] =  languagesValueList[i]
        }

        languagesMap = languages

        setupLanguageSpinnerView(languages)
    }

    private fun setupLanguageSpinnerView(language: LinkedHashMap<String, String>) {
        // The spinner shows display names only; changeLanguage later turns a name into a code
        // through languagesMap.
        val languageSet = ArrayList(language.keys.toMutableList())
        requireView().findViewById<Spinner>(R.id.languageSpinner).setList(languageSet)

        // Handle button click enable when selecting language
        requireView().findViewById<Spinner>(R.id.languageSpinner).onItemSelected = {
            val selectedLanguage = requireView().findViewById<Spinner>(R.id.languageSpinner)?.getSelectedItem<Any>()?.toString()
            val button = requireView().findViewById<MaterialButton>(R.id.btnChangeLanguage)
            button.isEnabled = !selectedLanguage.isNullOrEmpty()
        }
    }

    private fun changeLanguage(chosenLanguage: String) {
        // The lookup is by display name; an unknown name yields null, which is written as the
        // stored value.
        val selectedLanguageCode = languagesMap[chosenLanguage]

        context
            ?.getSharedPreferences(CommonProperties.LANGUAGE_SHAREDPREFERENCE_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.let { prefs ->
                prefs.putString(CommonProperties.LANGUAGE_NAME_KEY, selectedLanguageCode)
                // apply writes in the background, so the restart that follows does not wait for
                // disk.
                prefs.apply()
            }
    }

    /**
     * Refreshes the language in the activity and in the model, then finishes the current activity
     * and starts a fresh MainActivity so every screen is rebuilt.
     */
    open fun restartApplication() {
        (activity as? BaseActivity)?.updateLanguage()

        // Restart into a new main activity
        ecrModel.updateLanguage()
        // The intent is built from the activity before that activity is finished.
        val intent = Intent(requireActivity(), MainActivity::class.java)
        activity?.finish()
        startActivity(intent)
    }

    /**
     * Reached through the presenter after the wizard button is tapped; this fragment is set as the
     * wizard's target with request code 0.
     */
    override fun openWizardDialog() {
        val wizard = SettingWizardDialogFragment()
        wizard.show(
            parentFragmentManager,
            "OtherSettingsFragmentSettingWizardDialogFragment"
        )
        wizard.setTargetFragment(this,0)
    }

    override fun setPresenter(presenter: OtherSettingsFragmentPresenter) {
        this.presenter = presenter
    }

    /**
     * Default presenter, bound to this fragment as its view.
     */
    override fun createPresenter(): OtherSettingsFragmentPresenter = OtherSettingsFragmentPresenterImpl(this)

    private fun configureWriting() {
        // Visibility is only ever set to VISIBLE here; for other languages the XML default stays.
        val showCyrillic = doubleWritingsLanguages.contains(Locale.getDefault().language)
        if(showCyrillic) {
            view?.findViewById<LinearLayout>(R.id.forceCyrillicLayout)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.forceLatinLayout)?.visibility = View.VISIBLE
        }

        context?.let { ctx ->
            val sharedPref = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            // Missing keys read as false, so a first run has both switches off.
            originalForceCyrillicState = sharedPref?.getBoolean(SHARED_PREFS_CYRILLIC_FORCED, false) ?: false
            originalForceLatinState = sharedPref?.getBoolean(SHARED_PREFS_LATIN_FORCED, false) ?: false

            // The switches are set before their listeners are attached, so restoring state doesn't
            // trigger the mutual unchecking below.
            view?.findViewById<Switch>(R.id.forceCyrillicSwitch)?.isChecked = originalForceCyrillicState
            view?.findViewById<Switch>(R.id.forceLatinSwitch)?.isChecked = originalForceLatinState

            requireView().findViewById<View>(R.id.infoForceCyrillic).setOnClickListener {
                ctx.getString(R.string.setting_other_force_cyrillic_info).let { message ->
                    showSnack(message)
                }
            }
            requireView().findViewById<View>(R.id.infoForceLatin).setOnClickListener {
                ctx.getString(R.string.setting_other_force_lating_info).let { message ->
                    showSnack(message)
                }
            }

            // Keeps the switches mutually exclusive while allowing both off. For example, with
            // Latin on, checking Cyrillic turns Latin off, and that change doesn't cascade because
            // only a checked state acts.
            view?.findViewById<Switch>(R.id.forceCyrillicSwitch)?.setOnCheckedChangeListener { _, isChecked ->
                if(isChecked)  requireView().findViewById<Switch>(R.id.forceLatinSwitch).isChecked = false
            }
            view?.findViewById<Switch>(R.id.forceLatinSwitch)?.setOnCheckedChangeListener { _, isChecked ->
                if(isChecked) requireView().findViewById<Switch>(R.id.forceCyrillicSwitch).isChecked = false
            }
        }
    }

    /**
     * Persists both switches every time, then rebuilds the locale only if either differs from the
     * snapshot.
     */
    private fun saveWriting() {
        context?.let { ctx ->
            ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)?.edit()?.let { editor ->
                editor.putBoolean(SHARED_PREFS_LATIN_FORCED, requireView().findViewById<Switch>(R.id.forceLatinSwitch).isChecked)
                    ?.putBoolean(SHARED_PREFS_CYRILLIC_FORCED, requireView().findViewById<Switch>(R.id.forceCyrillicSwitch).isChecked)?.apply()
            }
        }

        // restart target only if there's change
        if (forceWritingChanged()) {
            // Latin wins if checked, then Cyrillic; with both off the script falls back to the
            // current default locale's script.
            val newScript = when{
                requireView().findViewById<Switch>(R.id.forceLatinSwitch).isChecked -> "Latn"
                requireView().findViewById<Switch>(R.id.forceCyrillicSwitch).isChecked -> "Cyrl"
                else -> Locale.getDefault().script
            }
            newScript?.let {
                val currentLocale = Locale.getDefault()
                val language = currentLocale.language
                // Keeps the current language and swaps only the script; with "sr" and Latin
                // checked, the result is sr-Latn.
                val newLocale = Locale.Builder()
                    .setLanguage(language)
                    .setScript(newScript)
                    .build()

                val configuration: Configuration = resources.configuration
                configuration.setLocale(newLocale)

                // Below API 33 the resources' configuration is updated in place; from 33 on a
                // configuration context is created instead.
                if (Build.VERSION.SDK_INT < 33) {
                    resources.updateConfiguration(configuration, resources.displayMetrics);
                } else {
                    context?.createConfigurationContext(configuration);
                }
                // Recreating the activity re-inflates the views under the changed configuration.
                activity?.recreate()
            }
        }
    }

    /**
     * True when either switch differs from its snapshot. With both snapshots false and Latin now
     * checked, the result is true. With no view, each side reads null, which never equals a
     * Boolean, so the result is also true.
     */
    private fun forceWritingChanged(): Boolean {
        return !(view?.findViewById<Switch>(R.id.forceLatinSwitch)?.isChecked == originalForceLatinState &&
        view?.findViewById<Switch>(R.id.forceCyrillicSwitch)?.isChecked == originalForceCyrillicState)
    }

    /**
     * Wires the info snack, loads the default group synchronously, then sets the switch from the
     * group's deleted flag, attaches the toggle listener and sets up the printer spinner.
     */
    private fun configureReturnablePackagingFeature() {
        view?.findViewById<View>(R.id.infoReturnablePackaging)?.setOnClickListener {
            context?.let {
                Snack.build(it)
                    .setBackgroundColor(Snack.COLOR_INFO)
                    .setText(getString(R.string.returnable_packaging_info))
                    .setTextCentered()
                    .show()
            }
        }

        reloadReturnablePackagingDefaultGroup {
            // Enable switch
            view?.findViewById<Switch>(R.id.returnablePackagingFeatureSwitch)?.isEnabled = true
            // With no group, or a null deleted flag, the switch keeps its inflated state but is
            // still enabled.
            returnablePackagingDefaultGroup?.let { group ->
                group.deleted?.let { isDeleted ->
                    requireView().findViewById<Switch>(R.id.returnablePackagingFeatureSwitch).isChecked = !isDeleted
                    Log.d(TAG, "check permission " + requireView().findViewById<Switch>(R.id.returnablePackagingFeatureSwitch).isChecked)
                    if (requireView().findViewById<Switch>(R.id.returnablePackagingFeatureSwitch).isChecked) {
                        requireView().findViewById<MaterialTextView>(R.id.returnablePackagingAvailabilityText).setText(R.string.returnable_package_enabled)
                    } else {
                        requireView().findViewById<MaterialTextView>(R.id.returnablePackagingAvailabilityText).setText(R.string.returnable_package_disabled)
                    }
                }

                Log.d(TAG, ecrModel.configService.config.returnablePackaging.predefinedVatID?.forEach { id ->
                    ecrModel.configService.config.vats.getVat(id)
                }.toString()
                )
            }
            // Attached after the initial state is set, so only user toggles change the spinner's
            // enabled state and the status text.
            view?.findViewById<Switch>(R.id.returnablePackagingFeatureSwitch)?.setOnCheckedChangeListener { _, isChecked ->
                view?.findViewById<PrintersSpinner>(R.id.printerSpinner)?.isEnabled = isChecked
                if (isChecked) {
                    requireView().findViewById<MaterialTextView>(R.id.returnablePackagingAvailabilityText).setText(R.string.returnable_package_enabled)
                } else {
                    requireView().findViewById<MaterialTextView>(R.id.returnablePackagingAvailabilityText).setText(R.string.returnable_package_disabled)
                }
            }

            val application = context?.applicationContext as? Application
            // The spinner is hidden only when the application context is this Application and
            // printOrderEnabled is false; any other context falls through to configuring the
            // spinner.
            if (application != null && !application.printOrderEnabled) {
                requireView().findViewById<PrintersSpinner>(R.id.printerSpinner).visibility = View.GONE
            } else {
                // Setup printer spinner for selected default group
                configurePrinterSpinner {
                    //configurePrinterSpinner action after reload
                    this@OtherSettingsFragment.view?.findViewById<PrintersSpinner>(R.id.printerSpinner)?.isEnabled = false
                    // After each spinner reload it starts disabled and becomes enabled only when
                    // the user has WRITE_PRINTERS and an existing group is not marked deleted.
                    if (ecrModel.userService.currentUserHasPermission("WRITE_PRINTERS")) {
                        this@OtherSettingsFragment.returnablePackagingDefaultGroup?.deleted?.let { isDeleted ->
                            this@OtherSettingsFragment.view?.findViewById<PrintersSpinner>(R.id.printerSpinner)?.isEnabled = !isDeleted
                        }
                    }
                }
            }
        }
    }

    /**
     * Cached default group; null means none was found. Save callbacks and reloads replace it.
     */
    internal var returnablePackagingDefaultGroup: GroupCatalogItemEntity? = null

    /**
     * The lookup is synchronous, so the completion runs at once with the field already updated.
     */
    private fun reloadReturnablePackagingDefaultGroup(completion : (() -> Unit)? = null) {

        returnablePackagingDefaultGroup = CatalogItemAdapter().findReturnablePackagingDefaultGroup()
        completion?.invoke()

    }

    /**
     * The spinner gets the model and the child fragment manager before any selection. If the group
     * names a printer, that printer is preselected once found, and completion runs on every
     * spinner reload.
     */
    private fun configurePrinterSpinner(completion : () -> Unit) {
        requireView().findViewById<PrintersSpinner>(R.id.printerSpinner).setEcrModel(ecrModel)
        requireView().findViewById<PrintersSpinner>(R.id.printerSpinner).setFragmentManager(childFragmentManager)
        // Pre-select printer when found
        returnablePackagingDefaultGroup?.printerId?.let {
            ecrModel.printerProvider.findById(it) { printer ->
                if (printer != null) {
                    requireView().findViewById<PrintersSpinner>(R.id.printerSpinner).selectPrinter(printer)
                }
            }
        }
        requireView().findViewById<PrintersSpinner>(R.id.printerSpinner).setOnReload{
            completion()
        }
    }

    /**
     * Switch on with no group creates one and seeds the predefined items. Switch on with a group
     * only updates its printer. Switch off deletes an existing group; if none exists nothing
     * happens.
     */
    private fun saveReturnablePackaging() {
        if (requireView().findViewById<Switch>(R.id.returnablePackagingFeatureSwitch).isChecked) {
            if (returnablePackagingDefaultGroup == null) {
                // Default group doesn't exist, so it is created
                ecrModel.returnablePackagingProvider.createGroup(
                    DEFAULT_RETURNABLE_PACKAGING_CATALOG_GROUP_ID, printerId = requireView().findViewById<PrintersSpinner>(R.id.printerSpinner).getSelectedPrinter()?._id
                ) { group, error ->
                    if (error != null) {
                        // Errors are shown as red snacks with the message, or an empty text if it
                        // has none.
                        showSnack(error.message ?: "", true)
                    } else {
                        accessView {
                            showSnack(it.getString(R.string.settings_returnable_packaging_on))
                            returnablePackagingDefaultGroup = group
                            // Save predefined returnable packaging items
                            savePredefinedReturnablePackaging()
                        }
                    }
                }
            } else {
                // Default group is available, only its printer is updated
                returnablePackagingDefaultGroup?._id?.let {
                    ecrModel.returnablePackagingProvider.updateGroup(
                        it, printerId = requireView().findViewById<PrintersSpinner>(R.id.printerSpinner).getSelectedPrinter()?._id
                    ) { group, error ->
                        if (error != null) {
                            showSnack(error.message ?: "", true)
                        } else {
                            accessView {
                                showSnack(it.getString(R.string.settings_returnable_packaging_on))
                                // The cache takes the group returned by the update.
                                returnablePackagingDefaultGroup = group
                            }
                        }
                    }
                }
            }
        } else {
            // We must delete default group
            returnablePackagingDefaultGroup?._id?.let {
                ecrModel.returnablePackagingProvider.delete(
                    it
                ) { deleteError ->
                    if (deleteError != null) {
                        showSnack(deleteError.message ?: "", true)
                    } else {
                        accessView {
                            showSnack(it.getString(R.string.settings_returnable_packaging_off))
                        }
                    }
                    // Reload default group
                    reloadReturnablePackagingDefaultGroup()
                }
            }
        }
    }

    /**
     * Creates each predefined packaging product in the cached group, then, if a default warehouse
     * exists, adds a zero-quantity stock entry for it. Product errors show a snack; stock results
     * are ignored.
     */
    internal fun savePredefinedReturnablePackaging() {
        ecrModel.configService.config.returnablePackaging.getPredefinedReturnablePackaging().forEach {
            Log.d(TAG, "${it.name} - ${it.price}")
            ecrModel.returnablePackagingProvider.createProduct(
                it.name, it.price, null, null, returnablePackagingDefaultGroup, "savePredefinedReturnablePackaging"
            ) { product, error ->
                if (error != null) {
                    showSnack(error.message ?: "", true)
                }
                if (product != null) {
                    product._id?.let { productId ->
                        ecrModel.warehouseProvider.getDefaultWarehouseOrNull()?._id?.let { warehouseId ->
                            ecrModel.stockProvider.add(
                                productId,
                                warehouseId,
                                BigDecimal.ZERO,
                                false,
                                null
                            ) { stock, error ->
                                // Nothing much we can do if this call fails.
                            }
                        }

                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the selected printer so the choice survives recreation; a null selection stores
        // null.
        outState.putSerializable(EXTRA_PRODUCT_ORDER_PRINTER, view?.findViewById<PrintersSpinner>(R.id.printerSpinner)?.getSelectedPrinter() as Serializable?)
        super.onSaveInstanceState(outState)
    }

    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            // The safe cast means a missing or differently typed entry simply skips reselection.
            val printer = it.getSerializable(EXTRA_PRODUCT_ORDER_PRINTER) as? PrinterEntity
            printer?.let { found ->
                requireView().findViewById<PrintersSpinner>(R.id.printerSpinner).selectPrinter(found)
            }
        }

        super.onViewStateRestored(savedInstanceState)
    }

    private fun showSnack(message: String, error: Boolean = false) {
        context?.let {
            Snack.build(it)
                .setText(message)
                .setBackgroundColor(if (error) Snack.COLOR_ERROR else Snack.COLOR_SUCCESS)
                .setAboveDialogFooterElements()
                .show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses a still-visible language dialog so it does not outlive the fragment.
        languageDialog?.let { dialog ->
            if (dialog.isShowing) dialog.dismiss()
        }
    }

    /**
     * Clears the guard so the wizard button works again.
     */
    override fun onCloseWizard() {
        settingDialogOpened = false
    }
}
