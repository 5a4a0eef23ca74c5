/*
 * Dialog that collects an archive password twice before a backup is created. The first confirm
 * sends the typed text to the presenter for validation. On success the dialog switches to
 * confirmation mode, clears the field and changes its title, and the second confirm asks the
 * presenter to compare both entries. When they match, the target fragment gets the backup folder
 * and password, and the dialog closes. The mode flag and both entries are saved in the instance
 * state so a recreated dialog resumes at the same step.
 */
package com.torratix.ecr.screenSettings.backup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.torratix.ecr.R
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.utils.Environment
import com.torratix.ecr.views.snacks.Snack
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

/**
 * Fragment used for entering backup password and pin.
 */
class CreateBackupDialogFragment : BaseDialogFragment(), BackupView.CreateBackup, BackupPinDialog.OnBackupPinListener {
    private val environment: Environment by KoinJavaComponent.inject(Environment::class.java)

    companion object {
        const val TAG = "BackupFileDetailsDialogFragment"

        const val KEY_DIALOG_MODE = "KEY_DIALOG_MODE"
        const val KEY_FIRST_PASSWORD_ENTRY = "KEY_FIRST_PASSWORD_ENTRY"
        const val KEY_SECOND_PASSWORD_ENTRY = "KEY_SECOND_PASSWORD_ENTRY"
    }

    /**
     * False while the first password is typed, true once the presenter accepts it; the confirm
     * button and setDialogMode branch on it.
     */
    var isPasswordConfirmationMode = false
    /**
     * Filled only from the confirm button; an empty string is also the fallback when the bundle
     * has no saved value.
     */
    var firstPasswordEntry = ""
    var secondPasswordEntry = ""

    private lateinit var presenter: BackupPresenter.BackupDialog

    override fun setPresenter(presenter: BackupPresenter.BackupDialog) {
        this.presenter = presenter
    }

    override fun createPresenter(): BackupPresenter.BackupDialog {
       return BackupPresenterImpl.BackupDialog(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If setPresenter has not been called by now, a presenter bound to this view is built
        // here.
        if (!::presenter.isInitialized) presenter = BackupPresenterImpl.BackupDialog(this)

        // Restoring before the view exists lets setDialogMode in onViewCreated already see the
        // saved mode.
        savedInstanceState?.let {
            restoreData(it)
        }
        return inflater.inflate(R.layout.dialog_backup_create, container, false)
    }

    private fun openBackupPinDialog() {
        // Returns without showing anything if the fragment has no fragment manager.
        lifecycleScope.launch(Dispatchers.Main) {
            val manager = fragmentManager ?: return@launch

            val dialog = BackupPinDialog()
            dialog.show(manager, "BackupFragmentBackupFileDetailsDialogFragment")
            dialog.setTargetFragment(this@CreateBackupDialogFragment, 0)
        }
    }

    private fun restoreData(savedInstanceState: Bundle) {
        isPasswordConfirmationMode = savedInstanceState.getBoolean(KEY_DIALOG_MODE)
        firstPasswordEntry = savedInstanceState.getString(KEY_FIRST_PASSWORD_ENTRY, "")
        secondPasswordEntry = savedInstanceState.getString(KEY_SECOND_PASSWORD_ENTRY, "")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_DIALOG_MODE, isPasswordConfirmationMode)
        outState.putString(KEY_FIRST_PASSWORD_ENTRY, firstPasswordEntry)
        outState.putString(KEY_SECOND_PASSWORD_ENTRY, secondPasswordEntry)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDialogMode()
        requireView().findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener { presenter.backupCanceled() }
        requireView().findViewById<MaterialButton>(R.id.btnConfirm).setOnClickListener {
            // One field serves both steps, so the mode decides which entry it fills. For example,
            // the first confirm stores and validates the text, and after onPasswordValidateOk the
            // next confirm stores it as the second entry and compares the two.
            if (isPasswordConfirmationMode) {
                secondPasswordEntry = requireView().findViewById<TextInputEditText>(R.id.etPassword).text.toString()
                presenter.checkPasswordEquality(firstPasswordEntry, secondPasswordEntry)
            } else {
                firstPasswordEntry = requireView().findViewById<TextInputEditText>(R.id.etPassword).text.toString()
                presenter.validateArchivePassword(firstPasswordEntry)
            }
        }
        // The button is looked up as nullable, so if the layout lacks it no listener is attached.
        requireView().findViewById<MaterialButton?>(R.id.btnSendBackup)?.setOnClickListener {
            openBackupPinDialog()
        }
    }

    override fun onBackupCancelled() {
        dismiss()
    }

    /**
     * Switching mode also empties the field through setDialogMode, so the password must be typed
     * again.
     */
    override fun onPasswordValidateOk() {
        isPasswordConfirmationMode = true
        setDialogMode()
    }

    override fun onPasswordValidateFail() {
        accessView {
            Snack.build(it, dialog?.window).setBackgroundColor(Snack.COLOR_ERROR)
                    .setText(getString(R.string.backup_invalid_password)).show()
        }
    }

    /**
     * The password is read from the field, which in confirmation mode holds the second entry that
     * just matched. If the target fragment is not an OnCreateBackupDialogResult, nothing is
     * reported, but the dialog still closes.
     */
    override fun onPasswordsEqualityOk() {
        (targetFragment as? OnCreateBackupDialogResult)?.onCreateBackupDialogFinished(
                environment.getBackupFolderLocation(),
                requireView().findViewById<TextInputEditText>(R.id.etPassword).text.toString(),
            )
        dismiss()
    }

    override fun onPasswordsEqualityFail() {
        accessView {
            Snack.build(it, dialog?.window).setBackgroundColor(Snack.COLOR_ERROR)
                    .setText(getString(R.string.backup_invalid_password)).show()
        }
    }

    override fun onBackupPinEntered() {
        accessView {
            Snack.build(it, dialog?.window).setBackgroundColor(Snack.COLOR_SUCCESS).setAboveDialogFooterElements().setTextCentered()
                    .setText(getString(R.string.send_backup_in_progress)).show()
        }
    }

    /**
     * Always clears the field before setting the title and message, so after recreation the field
     * starts empty even though the entries are restored.
     */
    fun setDialogMode() {
        requireView().findViewById<TextInputEditText>(R.id.etPassword).setText("")
        if (isPasswordConfirmationMode) {
            requireView().findViewById<MaterialTextView>(R.id.titleTextView).text = getString(R.string.backup_title_confirm_password)
            requireView().findViewById<TextView>(R.id.tvMessage).text = getString(R.string.backup_msg_insert_password)
        } else {
            requireView().findViewById<MaterialTextView>(R.id.titleTextView).text = getString(R.string.backup_title_data_backup)
            requireView().findViewById<TextView>(R.id.tvMessage).text = getString(R.string.backup_msg_password_rules)
        }
    }

    interface OnCreateBackupDialogResult {
        fun onCreateBackupDialogFinished(directory:String, password: String)
    }
}
