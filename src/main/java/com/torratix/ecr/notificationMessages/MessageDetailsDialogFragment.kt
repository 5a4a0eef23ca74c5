/*
 * Shows one notification message in a dialog and marks it read. newInstance puts the message into
 * the fragment arguments, and onCreate reads it back into the message field. onViewCreated renders
 * the title and body from HTML, saves the read flag through ecrModel if it was not already set,
 * and sends a local broadcast. The confirm button tells the target
 * MessageNotificationDialogFragment that the dialog closed, so that list can redraw before this
 * dialog is dismissed.
 */
package com.torratix.ecr.notificationMessages

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecrmodel.entity.messages.MessageEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

class MessageDetailsDialogFragment : BaseDialogFragment() {

    companion object {
        const val TAG = "MessageDetailsDialog"
        private const val EXTRA_MESSAGE = "com.torratix.ecr.EXTRA_MESSAGE"

        /**
         * Create a new instance of MessageDetailsDialogFragment
         */
        fun newInstance(message: MessageEntity?): MessageDetailsDialogFragment {
            // The message travels in the arguments Bundle instead of a constructor parameter, so
            // onCreate can read it back when the fragment is recreated; a null message is stored
            // as is.
            val messageDialogFragment = MessageDetailsDialogFragment()
            val args = Bundle()
            args.putSerializable(EXTRA_MESSAGE, message)
            messageDialogFragment.arguments = args
            return messageDialogFragment
        }
    }

    private var message: MessageEntity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or non-MessageEntity argument leaves message null, and onViewCreated then
        // skips all of its work, including the confirm button listener.
        message = (arguments?.getSerializable(EXTRA_MESSAGE) as? MessageEntity)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_message_details, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        message?.let { message ->
            val title: CharSequence? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // FROM_HTML_MODE_COMPACT is only available from API 24 (N); older devices use the
                // single-argument overload.
                Html.fromHtml(message.title, Html.FROM_HTML_MODE_COMPACT)
            } else {
                Html.fromHtml(message.title)
            }

            val body = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(message.body, Html.FROM_HTML_MODE_COMPACT)
            } else {
                Html.fromHtml(message.body)
            }

            // The "Empty" fallback applies only when the parsed title is null.
            view?.findViewById<MaterialTextView>(R.id.messagesTitle)?.text = title ?: "Empty"
            view?.findViewById<MaterialTextView>(R.id.messagesBody)?.text = body

            // A null read flag counts as unread, so both null and false lead to an update.
            if (message.read != true) {
                // The flag is set on the entity before update is called, so the object passed to
                // the provider already carries read = true; the callback only logs the outcome and
                // never reverts the flag.
                message.read = true
                ecrModel.messageProvider.update(message) { updated, error ->
                    if (error == null) {
                        Log.d(TAG, "Message read ${updated?.title}")
                    } else {
                        Log.d(TAG, "Message not read ${updated?.title}")
                    }
                }
            }

            // This broadcast is sent every time the view is created, even if the message was
            // already read.
            val intent = Intent("com.torratix.ecrmodel.ACTION_NOTIFICATION_MESSAGE_READ")
            intent.addCategory("com.torratix.ecrmodel.CATEGORY_NOTIFICATION_MESSAGE")
            intent.putExtra("com.torratix.ecrmodel.EXTRA_NOTIFICATION_READ", false)
            LocalBroadcastManager.getInstance(ecrModel.baseContext).sendBroadcast(intent)

            view?.findViewById<MaterialButton>(R.id.confirmMessage)?.setOnClickListener {
                (targetFragment as? MessageNotificationDialogFragment)?.onDialogClosed()
                dismiss()
            }
        }
    }

    interface OnMessageDialogClosed {
        fun onDialogClosed()
    }
}
