/*
 * Shows the active users in a spinner, with the current user preselected, next to a PIN field.
 * Confirm passes the chosen user's id and the typed PIN to the user service. On success the target
 * fragment gets exactly one callback, split or single, and the dialog closes. Otherwise an error
 * text appears and the PIN field is emptied for another try. The users list and the spinner share
 * one order, so a spinner position is also an index into users.
 */
package com.torratix.ecr.screenCashRegister.pinEntryDialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecrmodel.config.entities.PaymentMethod
import com.torratix.ecrmodel.config.entities.SplitAmountProcessData
import com.torratix.ecrmodel.user.User
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView

/**
 * Asks a user to log in with a PIN before a payment is completed (login before printing). The user
 * whose PIN matches becomes the current user, and the target fragment, a [PinDialogClosed], is told
 * to go on with the payment method or split payment this dialog carries.
 */
class PinEntryDialogFragment : BaseDialogFragment() {

    /**
     * Implemented by the target fragment; a target that does not implement it gets no callback,
     * but the dialog still closes.
     */
    interface PinDialogClosed {
        fun pinVerificationSuccess(paymentMethod: PaymentMethod?)
        fun pinVerificationSplitSuccess(paymentData: List<SplitAmountProcessData>?)
    }

    /** The single payment to go on with; null for a split payment. */
    var paymentMethod: PaymentMethod? = null

    /** The split payment to go on with; null for a single payment. */
    var paymentData: List<SplitAmountProcessData>? = null

    private var users: List<User> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_pin_entry, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        users = ecrModel.userService.findActive()
        val spinner = view.findViewById<Spinner>(R.id.pinUserSpinner)
        // Null names become empty entries, so every user keeps its position.
        spinner?.adapter = ArrayAdapter(view.context, android.R.layout.simple_spinner_dropdown_item, users.map { it.name ?: "" })
        val current = ecrModel.userService.getCurrentUser()
        // When the current user is not among the active users, indexOfFirst gives -1 and the
        // spinner keeps its default selection.
        users.indexOfFirst { it._id == current?._id }.takeIf { it >= 0 }?.let { spinner?.setSelection(it) }

        view.findViewById<MaterialButton>(R.id.pinCancelButton)?.setOnClickListener { dismiss() }
        view.findViewById<MaterialButton>(R.id.pinConfirmButton)?.setOnClickListener { verifyPin() }
    }

    private fun verifyPin() {
        val view = view ?: return
        // A missing spinner or no selection gives -1, which getOrNull turns into null, and the
        // method stops.
        val user = users.getOrNull(view.findViewById<Spinner>(R.id.pinUserSpinner)?.selectedItemPosition ?: -1)
        val userId = user?._id ?: return
        val pin = view.findViewById<TextInputEditText>(R.id.pinEditText)?.text?.toString() ?: ""

        // Success needs both a user back and no error; any other combination is treated as a
        // failed login.
        ecrModel.userService.logInUser(userId, pin) { loggedIn, error ->
            if (loggedIn != null && error == null) {
                val delegate = targetFragment as? PinDialogClosed
                // When both are set, paymentData takes precedence.
                if (paymentData != null) {
                    delegate?.pinVerificationSplitSuccess(paymentData)
                } else {
                    delegate?.pinVerificationSuccess(paymentMethod)
                }
                dismissAllowingStateLoss()
            } else {
                // view is read again because the callback can come after the view is gone; the
                // service's message is preferred over the generic wrong-PIN text.
                this.view?.findViewById<MaterialTextView>(R.id.pinErrorText)?.apply {
                    text = error?.message ?: getString(R.string.pin_entry_wrong_pin)
                    visibility = View.VISIBLE
                }
                this.view?.findViewById<TextInputEditText>(R.id.pinEditText)?.setText("")
            }
        }
    }
}
