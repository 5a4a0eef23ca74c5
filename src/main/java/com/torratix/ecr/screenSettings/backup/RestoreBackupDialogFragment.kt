/*
 * Dialog that asks for a backup archive's password before a restore. The confirm button passes the
 * typed text to the presenter. A valid password is handed to the target fragment through
 * OnRestoreBackupDialogResult and the dialog closes, while an invalid one shows an error snack and
 * keeps it open. Cancel is routed through the presenter, and the dialog dismisses only when
 * onRestoreCancelled is called.
 */
package com.torratix.ecr.screenSettings.backup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.views.snacks.Snack
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView

/**
 * Fragment used for entering restore password.
 */
class RestoreBackupDialogFragment : BaseDialogFragment(), BackupView.RestoreBackup {

    companion object {

        const val TAG = "BackupFileDetailsDialogFragment"
    }

    private lateinit var presenter: BackupPresenter.RestoreDialog

    override fun setPresenter(presenter: BackupPresenter.RestoreDialog) {
        this.presenter = presenter
    }

    override fun createPresenter(): BackupPresenter.RestoreDialog {
       return BackupPresenterImpl.RestoreDialog(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        // The presenter is created here only if setPresenter has not supplied one.
        if (!::presenter.isInitialized) presenter = createPresenter()

        return inflater.inflate(R.layout.dialog_backup_restore, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<MaterialTextView>(R.id.titleTextView).text = getString(R.string.backup_title_data_restore)
        requireView().findViewById<TextView>(R.id.tvMessage).text = getString(R.string.backup_msg_data_restore)
        requireView().findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener { presenter.restoreCanceled() }
        requireView().findViewById<MaterialButton>(R.id.btnConfirm).setOnClickListener {
            // The field is read at click time, and the outcome comes back through
            // onPasswordValidateOk or onPasswordValidateFail rather than as a return value.
            presenter.validateArchivePassword(requireView().findViewById<TextInputEditText>(R.id.etPassword).text.toString())
        }

    }

    override fun onRestoreCancelled() {
        dismiss()
    }

    override fun onPasswordValidateFail() {
        accessView {
            Snack.build(it, dialog?.window).setBackgroundColor(Snack.COLOR_ERROR)
                    .setText(getString(R.string.backup_invalid_password)).show()
        }
    }

    /**
     * The password is read again from the field rather than stored, so it is whatever the field
     * holds at this point. If the target fragment lacks the result interface, the dialog closes
     * without reporting.
     */
    override fun onPasswordValidateOk() {
        (targetFragment as? OnRestoreBackupDialogResult)?.onRestoreBackupDialogFinished(requireView().findViewById<TextInputEditText>(R.id.etPassword).text.toString())
        dismiss()
    }

    interface OnRestoreBackupDialogResult {
        fun onRestoreBackupDialogFinished(password: String)
    }
}
