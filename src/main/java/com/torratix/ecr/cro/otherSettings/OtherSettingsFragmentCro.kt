/*
 * A settings screen that adds two admin-only features to the shared other-settings screen: a guest
 * PIN with its message, and a company logo. When the view is created, the PIN controls start out
 * disabled and hidden, and they are enabled only when the presenter reports an admin. The logo
 * section is shown only when the current user's role is "admin". Saving runs saveClicked, then
 * validateForm, then presenterCro.saveMessageAndPin, and the presenter answers through
 * messageAndPinSaved, which writes the values into a private shared-preferences file that the
 * getters read back. A picked logo goes through the system picker, is resized and is stored on the
 * company config, with a progress overlay shown until its callback returns.
 */
package com.torratix.ecr.cro.otherSettings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch

import androidx.appcompat.widget.AppCompatTextView

import com.bumptech.glide.Glide
import com.torratix.ecr.BaseActivity
import com.torratix.ecr.cro.MainActivityCro
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.settingwizard.settingWizardDialog.SettingWizardDialogFragmentCro
import com.torratix.ecr.screenSettings.othersetting.OtherSettingsFragment
import com.torratix.ecr.screenSettings.othersetting.OtherSettingsFragmentPresenter
import com.torratix.ecr.views.snacks.Snack
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.io.ByteArrayInputStream

class OtherSettingsFragmentCro: OtherSettingsFragment(), OtherSettingsFragmentViewCro{

    /**
     * Assigned only in createPresenter. onViewCreated reads it, so createPresenter must have run
     * first, or the lateinit access throws.
     */
    lateinit var presenterCro : OtherSettingsFragmentCroPresenterImpl

    override fun getViewStubLayoutResource()= R.layout.fragment_settings_others

    override fun createPresenter(): OtherSettingsFragmentPresenter {
        presenterCro = OtherSettingsFragmentCroPresenterImpl(this)
        return presenterCro
    }

    /**
     * Inflates a generic container that holds a ViewStub and points the stub at
     * getViewStubLayoutResource before inflating it, because a stub's layout must be set before
     * inflate(). afterViewStubInflated then receives the outer view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v  = inflater.inflate(R.layout.fragment_viewstub, container, false)

        val viewStub = v.findViewById(R.id.fragmentViewStub) as ViewStub
        viewStub.layoutResource = getViewStubLayoutResource()
        viewStub.inflate()

        afterViewStubInflated(v)

        return v
    }

    /**
     * The target fragment is set on the dialog so that it can report results back to this
     * fragment. The tag is built from TAG.
     */
    override fun openWizardDialog(){
        val dialog = SettingWizardDialogFragmentCro()
        dialog.show(getParentFragmentManager(), TAG+"SettingWizardDialogFragment")
        dialog.setTargetFragment(this,0)

    }

    /**
     * Each PIN control is first disabled or hidden, then re-enabled only for an admin, so a
     * non-admin never gets a working switch or save button.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The message and PIN settings can be edited only by an admin
        view.findViewById<Switch>(R.id.messageAndPinSwitch).apply {
            this.isEnabled = false
        }

        view.findViewById<MaterialButton>(R.id.saveOtherSettingsButton).apply {
            this.isEnabled = false
        }

        view.findViewById<LinearLayout>(R.id.messageAndPinLayout).apply {
            this.visibility = View.GONE
        }

        if(presenterCro.isAdminLoggedIn()){
            view.findViewById<Switch>(R.id.messageAndPinSwitch).apply {
                this.isEnabled = true
                // The listener is attached before isChecked is restored below. Restoring a true
                // value therefore runs it, which reveals the layout and fills the fields.
                this.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        requireView().findViewById<LinearLayout>(R.id.messageAndPinLayout).apply {
                            this.visibility = View.VISIBLE
                        }
                    }
                    else requireView().findViewById<LinearLayout>(R.id.messageAndPinLayout).apply {
                        this.visibility = View.GONE
                    }
                    // Each toggle reloads the stored PIN and message, so unsaved edits in either
                    // field are replaced.
                    reloadMessageAndPin()
                }
                this.isChecked = presenterCro.isMessageAndPinChecked()
            }
            view.findViewById<MaterialButton>(R.id.saveOtherSettingsButton).apply {
                this.isEnabled = true
            }
            // Runs even when the switch stays off, so the hidden fields already hold the stored
            // values if the admin turns it on later.
            reloadMessageAndPin()
        }

        // The info view is looked up with ?., so a layout without it gets no click handler. A
        // click shows an informational snack.
        view.findViewById<View>(R.id.infoMessageAndPinPackaging)?.apply {
            this.setOnClickListener {
                this@OtherSettingsFragmentCro.context?.let {
                    Snack.build(it)
                        .setBackgroundColor(Snack.COLOR_INFO)
                        .setText(getString(R.string.info_message_and_pin))
                        .setTextCentered()
                        .show()
                }
            }
        }
        // The logo section is gated on the user's role string. This check is separate from the
        // presenter's admin check used above.
        val adminUser = ecrModel.userService.currentUser
        if(adminUser?.role == "admin"){
            requireView().findViewById<LinearLayout>(R.id.logoLayout)?.apply {
                    this.visibility = View.VISIBLE
                }
            getLogo()
        }else{
            requireView().findViewById<LinearLayout>(R.id.logoLayout)?.apply {
                this.visibility = View.GONE
            }
        }
        // The pick-logo button gets its listener for every user, whatever the role check above
        // decided.
        setUpPickLogo()

        requireView().findViewById<MaterialButton>(R.id.deleteLogo)?.apply{
            this.setOnClickListener {
                showSavingProgressBar()
                // The callback argument is null on success. On success the thumbnail is replaced
                // with the broken-image placeholder, and any non-null value shows a warning
                // instead.
                ecrModel.configService.config.company.deleteLogo {
                    hideSavingProgressBar()
                    if(it == null) {
                        this@OtherSettingsFragmentCro.context?.let {
                            Snack.build(it)
                                .setText(it.getString(R.string.logo_delete_success))
                                .setBackgroundColor(Snack.COLOR_SUCCESS)
                                .show()
                            Glide.with(it).asBitmap().load(R.drawable.ic_broken_image_white).centerCrop().into(requireView().findViewById<ImageView>(R.id.logoThumbnail))
                        }
                    }else{
                        this@OtherSettingsFragmentCro.context?.let {
                            Snack.build(it)
                                .setText(it.getString(R.string.logo_delete_fail))
                                .setBackgroundColor(Snack.COLOR_WARNING)
                                .show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Wrapped in runOnUiThread so it can be called from callbacks. With no activity attached,
     * nothing changes.
     */
    private fun showSavingProgressBar() {
        activity?.runOnUiThread {
            requireView().findViewById<LinearLayout>(R.id.progressSaving)?.apply {
                this.visibility = View.VISIBLE
            }
            requireView().findViewById<AppCompatTextView>(R.id.progressBarSavingText)?.apply {
                this.visibility = View.VISIBLE
            }
            requireView().findViewById<ProgressBar>(R.id.progressBarSaving)?.apply {
                this.visibility = View.VISIBLE
            }
        }
    }

    internal fun hideSavingProgressBar() {
        activity?.runOnUiThread {
            requireView().findViewById<LinearLayout>(R.id.progressSaving)?.apply {
                this.visibility = View.GONE
            }
            requireView().findViewById<AppCompatTextView>(R.id.progressBarSavingText)?.apply {
                this.visibility = View.GONE
            }
            requireView().findViewById<ProgressBar>(R.id.progressBarSaving)?.apply {
                this.visibility = View.GONE
            }
        }
    }

    /**
     * Loads the thumbnail only when the stored logo string is neither null nor empty. That string
     * is decoded here from base64, which may yield a null bitmap.
     */
    private fun getLogo() {
        if (ecrModel.configService.config.company.logo.isNullOrEmpty().not()) {
            ecrModel.configService.config.company.logo?.let { logo ->
                val bitmap = getBitmap(logo)
                context?.let {
                    Glide.with(it).asBitmap().load(bitmap).centerCrop().into(requireView().findViewById<ImageView>(R.id.logoThumbnail))
                }
            }
        }
    }

    /**
     * Strips a PNG or JPEG data-URI prefix so only the base64 payload is decoded. For example,
     * "data:image/png;base64,<payload>" becomes "<payload>", while a prefix for any other type
     * stays in place and decoding fails.
     */
    private fun getBitmap(image: String): Bitmap? {
        return base64ToBitMap(
            image.replace("data:image/png;base64,", "")
                .replace("data:image/jpeg;base64,", "")
        )
    }

    /**
     * Returns null in two cases: Base64.decode throws on malformed input, which is caught and
     * logged, or BitmapFactory returns null because the bytes are not a decodable image.
     */
    private fun base64ToBitMap(image: String): Bitmap? {
        var bmp: Bitmap? = null
        try {
            val encodeByte: ByteArray = Base64.decode(image, Base64.DEFAULT)
            bmp =  BitmapFactory.decodeStream(ByteArrayInputStream(encodeByte))
        } catch (e: Exception) {

            Log.e("LogoPrintJob", "Can't covert string to bitmap ${e.message}")
        }
        return bmp
    }
    /**
     * Opens the system document picker filtered to image types. The chosen file returns through
     * onActivityResult under READ_REQUEST_CODE_LOGO.
     */
    private fun setUpPickLogo(){
        requireView().findViewById<MaterialButton>(R.id.btnPickLogo)?.apply {
            this.setOnClickListener {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    type = "image/*"
                }
                startActivityForResult(intent, READ_REQUEST_CODE_LOGO)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        // Other request codes, cancelled picks and results without a URI are ignored.
        if (requestCode == READ_REQUEST_CODE_LOGO && resultCode == Activity.RESULT_OK) {
            resultData?.data?.also { uri ->
                Log.i(TAG, "Uri: $uri")
                setLogo(uri)
            }
        }
    }

    private fun setLogo(uri: Uri) {
        // Reads the full-size image from the content resolver. It is then resized to 400x400
        // before upload, so the stored logo always has those dimensions.
        val bitmap: Bitmap? = MediaStore.Images.Media.getBitmap(context?.contentResolver, uri)
        bitmap?.let {bitMap1 ->
            val resizedBitmap = getResizedBitmap(bitMap1, 400, 400)
            showSavingProgressBar()
            ecrModel.configService.config.company.setLogo(resizedBitmap){
                hideSavingProgressBar()
                // As with deletion, a null callback argument means the save succeeded, and only
                // then is the resized bitmap shown as the thumbnail.
                if(it == null) {
                    context?.let {
                        Snack.build(it)
                            .setText(it.getString(R.string.logo_save_success))
                            .setBackgroundColor(Snack.COLOR_SUCCESS)
                            .show()

                        Glide.with(it).asBitmap().load(resizedBitmap).centerCrop().into(requireView().findViewById<ImageView>(R.id.logoThumbnail))
                    }

                }else{
                    context?.let {
                        Snack.build(it)
                            .setText(it.getString(R.string.logo_save_failure))
                            .setBackgroundColor(Snack.COLOR_WARNING)
                            .show()
                    }
                }

            }
        }
    }

    /**
     * Scales each axis independently, so the aspect ratio is not kept. For example, 800x600 gives
     * scale factors 0.5 and 0.667, and both map to 400.
     */
    private fun getResizedBitmap(bm: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        val width = bm.width
        val height = bm.height
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        // CREATE A MATRIX FOR THE MANIPULATION
        val matrix = Matrix()
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight)

        // "RECREATE" THE NEW BITMAP
        val resizedBitmap = Bitmap.createBitmap(
            bm, 0, 0, width, height, matrix, false
        )
        // createBitmap can hand back the source itself (for example, when the source is already
        // the target size). Recycling it then would free the bitmap being returned, so only a
        // distinct source is recycled.
        if (resizedBitmap != bm) {
            bm.recycle()
        }
        return resizedBitmap
    }

    /**
     * Fills both fields from the presenter's current values and overwrites whatever the user has
     * typed.
     */
    private fun reloadMessageAndPin(){

        requireView().findViewById<TextInputEditText>(R.id.messageEditText)?.apply {
            this.setText(presenterCro.getPinMessage())
        }

        requireView().findViewById<TextInputEditText>(R.id.pinEditText)?.apply {
            this.setText(presenterCro.getPinForGuests())
        }
    }

    /**
     * Called by the presenter after a save. The same PIN is stored as both the current and the
     * training PIN, and the feature flag is read from the switch as it stands when the callback
     * arrives.
     */
    override fun messageAndPinSaved(pin: String, pinMessage: String, message: String){
        context?.let {
            Snack.build(it).setText(message).show()
        }

        setCurrentPinToSharedPrefs(pin)
        setTrainingPinToSharedPrefs(pin)
        setPinMessageToSharedPrefs(pinMessage)
        setPinFeatureEnabledToSharedPrefs(requireView().findViewById<Switch>(R.id.messageAndPinSwitch).isChecked)
    }
    /**
     * A non-admin click does nothing. When validation fails, the errors are shown on the fields
     * and nothing is sent to the presenter.
     */
    override fun saveClicked(){
        if(presenterCro.isAdminLoggedIn()){
            if(validateForm()) {
                presenterCro.saveMessageAndPin(
                    requireView().findViewById<TextInputEditText>(R.id.messageEditText).text.toString(),
                    requireView().findViewById<TextInputEditText>(R.id.pinEditText).text.toString(),
                    requireView().findViewById<Switch>(R.id.messageAndPinSwitch).isChecked
                )
            }
        }
    }
    /**
     * The getters open the file through ecrModel.applicationContext, while the setters use the
     * fragment's context. Both use the same name and MODE_PRIVATE, so they reach the same
     * preferences. Each getter returns null when the key is absent or no context is available.
     */
    override fun getCurrentPinFromSharedPrefs(): String?{
        val sharedPref = ecrModel.applicationContext?.getSharedPreferences(
            SHARED_PREFERENCES, Context.MODE_PRIVATE)
        return sharedPref?.getString(CURRENT_TOILET_PIN, null)
    }
    override fun getTrainingPinFromSharedPrefs(): String?{
        val sharedPref = ecrModel.applicationContext?.getSharedPreferences(
            SHARED_PREFERENCES, Context.MODE_PRIVATE)
        return sharedPref?.getString(TRAINING_TOILET_PIN, null)
    }
    override fun getCurrentMessageFromSharedPrefs(): String?{
        val sharedPref = ecrModel.applicationContext?.getSharedPreferences(
            SHARED_PREFERENCES, Context.MODE_PRIVATE)
        return sharedPref?.getString(CURRENT_PIN_MESSAGE, null)
    }
    /**
     * Writes with apply(), which stores the value asynchronously. With the fragment detached,
     * context is null and nothing is written.
     */
    private fun setPinMessageToSharedPrefs( pinMessage: String){
        val sharedPref = context?.getSharedPreferences(
            SHARED_PREFERENCES, Context.MODE_PRIVATE)
        val edit = sharedPref?.edit()
        edit?.putString(CURRENT_PIN_MESSAGE, pinMessage)
        edit?.apply()
    }
    /**
     * Returns false for a missing key, and returns null only when the application context is null.
     */
    override fun isPinFeatureEnabledFromSharedPrefs(): Boolean?{
        val sharedPref = ecrModel.applicationContext?.getSharedPreferences(
            SHARED_PREFERENCES, Context.MODE_PRIVATE)
        return sharedPref?.getBoolean(PIN_FEATURE_ENABLED, false)
    }
    private fun setPinFeatureEnabledToSharedPrefs(enabled: Boolean){
        val sharedPref = context?.getSharedPreferences(
            SHARED_PREFERENCES, Context.MODE_PRIVATE)
        val edit = sharedPref?.edit()
        edit?.putBoolean(PIN_FEATURE_ENABLED, enabled)
        edit?.apply()
    }
    private fun setCurrentPinToSharedPrefs(pin: String){
        val sharedPref = context?.getSharedPreferences(
            SHARED_PREFERENCES, Context.MODE_PRIVATE)
        val edit = sharedPref?.edit()
        edit?.putString(CURRENT_TOILET_PIN, pin)
        edit?.apply()
    }
    private fun setTrainingPinToSharedPrefs(pin: String){
        val sharedPref = context?.getSharedPreferences(
            SHARED_PREFERENCES, Context.MODE_PRIVATE)
        val edit = sharedPref?.edit()
        edit?.putString(TRAINING_TOILET_PIN, pin)
        edit?.apply()
    }

    /**
     * Applies the new language to the activity and the model, then finishes the current activity
     * and starts MainActivityCro so screens are rebuilt.
     */
    override fun restartApplication(){
        (activity as? BaseActivity)?.updateLanguage()
        ecrModel.updateLanguage()
        val mainActivityIntent = Intent(activity, MainActivityCro::class.java)
        activity?.finish()
        startActivity(mainActivityIntent)
    }

    /**
     * Checks the fields only while the switch is on; when it is off, the form always passes. The
     * PIN must be non-empty and parse as an Int without a leading zero, and the message must be
     * non-empty. Checks stop at the first failure, so at most one error is shown.
     */
    private fun validateForm(): Boolean{
        if(requireView().findViewById<Switch>(R.id.messageAndPinSwitch).isChecked) {
            val pin =
                requireView().findViewById<TextInputEditText>(R.id.pinEditText).text.toString()

            // Earlier errors are cleared first, so a field the user has corrected loses its stale
            // message.
            requireView().findViewById<TextInputLayout>(R.id.pinInputLayout).error = null
            requireView().findViewById<TextInputLayout>(R.id.messageInputLayout)?.apply {
                this.error = null
            }
            if (pin.isNotEmpty()) {
                // Check if string is Integer
                try {
                    // Parsed only as a check, and the value is discarded. "12a" fails here, and so
                    // does a digit string beyond the Int range, such as "99999999999".
                    Integer.parseInt(pin)
                } catch (e: Exception) {
                    e.printStackTrace()
                    requireView().findViewById<TextInputLayout>(R.id.pinInputLayout)?.apply {
                        this.error = getString(R.string.must_be_a_number)
                    }
                    return false
                }
                // "0123" parses as an Int but is rejected by this separate leading-zero rule.
                if (pin.startsWith("0")) {
                    requireView().findViewById<TextInputLayout>(R.id.pinInputLayout)?.apply {
                        this.error = getString(R.string.cant_start_with_zero)
                    }
                    return false
                }
                if(requireView().findViewById<TextInputEditText>(R.id.messageEditText)?.text.toString().isEmpty()){
                    requireView().findViewById<TextInputLayout>(R.id.messageInputLayout)?.apply {
                        this.error = getString(R.string.error_field_empty)
                    }
                    return false
                }

            } else {
                requireView().findViewById<TextInputLayout>(R.id.pinInputLayout)?.apply {
                    this.error = getString(R.string.error_field_empty)
                }
                return false
            }
        }
        return true
    }

    /**
     * Keys and names shared by the preference getters and setters. All the preference values live
     * in one file named SHARED_PREFERENCES.
     */
    companion object{
        const val TAG = "OTHER_SETTINGS"

        /**
         * Used to match the logo picker's result in onActivityResult.
         */
        const val READ_REQUEST_CODE_LOGO = 43

        const val SHARED_PREFERENCES = "SHARED_PREFERENCES"
        const val CURRENT_TOILET_PIN = "CURRENT_TOILET_PIN"
        const val TRAINING_TOILET_PIN = "TRAINING_TOILET_PIN"
        const val CURRENT_PIN_MESSAGE = "CURRENT_PIN_MESSAGE"
        const val PIN_FEATURE_ENABLED = "PIN_FEATURE_ENABLED"
    }
}
