/*
 * Lists notification messages in a dialog and opens a details dialog for the row the user picks.
 * onViewCreated gives the MessageNotificationsDataTable the model, date formatter and a new view
 * model, then sets its readAction. That action looks the message up by its id and shows
 * MessageDetailsDialogFragment with this fragment as its target. When the details dialog is
 * confirmed it calls onDialogClosed, which redraws the table.
 */
package com.torratix.ecr.notificationMessages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecrmodel.entity.messages.MessagesAdapter
import com.google.android.material.button.MaterialButton

class MessageNotificationDialogFragment : BaseDialogFragment(), MessageDetailsDialogFragment.OnMessageDialogClosed {

    companion object {
        const val TAG = "MessageNotificationDialog"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_message_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view?.findViewById<MessageNotificationsDataTable>(R.id.dataTableMessageNotifications)?.ecrModel = ecrModel
        view?.findViewById<MessageNotificationsDataTable>(R.id.dataTableMessageNotifications)?.dateFormatter = dateFormatter
        view?.findViewById<MessageNotificationsDataTable>(R.id.dataTableMessageNotifications)?.setViewModel(
            MessageNotificationsViewModel(),
            this
        )
        // If the row has no _id, or the lookup finds nothing, a null message is passed on, and the
        // details dialog then shows an empty layout with no working confirm button.
        view?.findViewById<MessageNotificationsDataTable>(R.id.dataTableMessageNotifications)?.readAction = { _, messageNotification ->
            val selectedMessage = messageNotification._id?.let { MessagesAdapter().findMessageById(it)}

            val messageDetailsDialogFragment =
                MessageDetailsDialogFragment.newInstance(selectedMessage)
            messageDetailsDialogFragment.setTargetFragment(this, 0)
            messageDetailsDialogFragment.show(
                parentFragmentManager,
                "${TAG}MessageDetailsDialog"
            )

        }

        // The redraw runs after the model, formatter, view model and readAction have all been
        // assigned.
        view?.findViewById<MessageNotificationsDataTable>(R.id.dataTableMessageNotifications)?.invalidate()

        view?.findViewById<MaterialButton>(R.id.cancelButton)?.setOnClickListener {
            dialog?.dismiss()
        }
    }

    override fun onDialogClosed() {
        // This is called from the details dialog's confirm button, so rows redraw after a message
        // may have been marked read.
        view?.findViewById<MessageNotificationsDataTable>(R.id.dataTableMessageNotifications)?.invalidate()
    }
}
