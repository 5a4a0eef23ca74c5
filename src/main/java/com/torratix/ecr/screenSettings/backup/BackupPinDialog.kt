/*
 * Asks for a PIN before a backup starts. Confirm shows an error when the field is empty or differs
 * from BACKUP_PIN. On a match it starts the host activity's automatic backup on the IO dispatcher,
 * and it calls onBackupPinEntered on the target fragment when that fragment is a
 * CreateBackupDialogFragment. The dialog then closes. A length filter caps input at PIN_LENGTH
 * characters.
 */
package com.torratix.ecr.screenSettings.backup

import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.hostActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BackupPinDialog : BaseDialogFragment() {

    /**
     * sendBackup reaches onBackupPinEntered by casting the target fragment to
     * CreateBackupDialogFragment, not to this interface.
     */
    interface OnBackupPinListener {
        fun onBackupPinEntered()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_backup_pin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<MaterialButton>(R.id.cancelSendingBackup)?.apply {
            setOnClickListener {
                dialog?.dismiss()
            }
        }
        requireView().findViewById<TextInputEditText>(R.id.backupPin)?.apply{
            filters = arrayOf(InputFilter.LengthFilter(PIN_LENGTH))
        }
        requireView().findViewById<MaterialButton>(R.id.confirmSendingBackup)?.apply {
            setOnClickListener {
                // The empty check runs first, so an empty field shows the empty-field message and
                // not the wrong-PIN one.
                if (requireView().findViewById<TextInputEditText>(R.id.backupPin)?.text.toString().isEmpty()) {
                    requireView().findViewById<TextInputLayout>(R.id.backupPinInputLayout)?.error = this@BackupPinDialog.context?.getString(R.string.error_field_empty)
                    return@setOnClickListener
                }
                // Clears any earlier message before the PIN comparison sets its own.
                requireView().findViewById<TextInputLayout>(R.id.backupPinInputLayout)?.error = null

                if (requireView().findViewById<TextInputEditText>(R.id.backupPin)?.text.toString() != BACKUP_PIN) {
                    requireView().findViewById<TextInputLayout>(R.id.backupPinInputLayout)?.error = this@BackupPinDialog.context?.getString(R.string.error_wrong_backup_pin)
                    return@setOnClickListener
                }

                sendBackup()
            }
        }
    }

    /**
     * The launch does not wait: onBackupPinEntered and dismiss run at once, while startAutoBackup
     * runs in a coroutine tied to this dialog's lifecycleScope.
     */
    private fun sendBackup() {
        lifecycleScope.launch(Dispatchers.IO) {
            hostActivity(this@BackupPinDialog).backupCustomManager?.startAutoBackup()
        }

        (targetFragment as? CreateBackupDialogFragment)?.onBackupPinEntered()
        dialog?.dismiss()
    }

    companion object {
        const val TAG = "BackupPinDialog"
        /**
         * The filter sets only a maximum, so shorter entries still reach the comparison with
         * BACKUP_PIN.
         */
        const val PIN_LENGTH = 6
        const val BACKUP_PIN = "443398"
    }
}
