/*
 * Draws a top bar that sizes itself to the system's top window inset and shows the current user
 * name plus a notification icon, both driven by broadcasts. Attaching registers two receivers and
 * detaching unregisters them, so each attach must be matched by a detach. The user-name receiver
 * is registered directly on the view's context. The notification receiver goes through
 * LocalBroadcastManager on the application context, so it only hears broadcasts sent inside this
 * app.
 */
package com.torratix.ecr.views

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torratix.ecr.Device
import com.torratix.ecr.R
import com.google.android.material.textview.MaterialTextView

class StatusBar : ConstraintLayout {

    companion object {
        const val TAG = "StatusBar"
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_statusbar, this, true)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * For example, an 80 px inset with a 60 px cutout gives a height of 80 px plus 24 dp and a 60
     * px top margin on the user text. Without a cutout, the height is 80 px and the margin is
     * untouched. A zero inset leaves the layout as it is.
     */
    override fun onApplyWindowInsets(insets: WindowInsets?): WindowInsets {
        val cutoutTop = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) insets?.displayCutout?.safeInsetTop ?: 0 else 0
        val statusBarHeight = insets?.systemWindowInsetTop ?: 0

        if (statusBarHeight > 0) {
            layoutParams.height = if (cutoutTop > 0) {
                statusBarHeight + Device.convertDpToPx(24f)
            } else {
                statusBarHeight
            }
            (findViewById<MaterialTextView>(R.id.userTextView).layoutParams as? ViewGroup.MarginLayoutParams)?.let { mlp ->
                mlp.topMargin = cutoutTop
            }
        }
        return super.onApplyWindowInsets(insets)
    }

    /**
     * The boolean extra drives visibility directly. A missing extra shows the icon for a new
     * message and hides it for a read message.
     */
    private val newMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent?.action == "com.torratix.ecrmodel.ACTION_NOTIFICATION_MESSAGE") {
                val readStatus = intent.getBooleanExtra("com.torratix.ecrmodel.EXTRA_NOTIFICATION_READ", true)
                showNotificationMessagePopup(readStatus)

            } else if (intent?.action == "com.torratix.ecrmodel.ACTION_NOTIFICATION_MESSAGE_READ") {
                val readStatus = intent.getBooleanExtra("com.torratix.ecrmodel.EXTRA_NOTIFICATION_READ", false)
                showNotificationMessagePopup(readStatus)
            }
        }
    }

    /**
     * Intents without the user-name extra are ignored.
     */
    private val usernameReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            intent?.getStringExtra("com.torratix.ecrmodel.USER_NAME")?.let { userName ->
                setUserName(userName)
            }
        }
    }

    /**
     * A null value is treated like false and hides the icon.
     */
    private fun showNotificationMessagePopup(show: Boolean?) {
        if (show == true) {
            findViewById<ImageView>(R.id.notificationMessage)?.visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.notificationMessage)?.visibility = View.GONE
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        registerUserReceiver()
        registerNotificationMessageReceiver()
    }

    private fun registerUserReceiver() {
        val usernameFilter = IntentFilter()
        usernameFilter.addCategory("com.torratix.ecrmodel.USER")
        usernameFilter.addAction("com.torratix.ecrmodel.USER_CHANGED")
        // On API 33 and later the exported flag is passed explicitly, which lets broadcasts from
        // other apps reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // TIRAMISU 33
            context?.registerReceiver(usernameReceiver, usernameFilter, Context.RECEIVER_EXPORTED)
        } else {
            context?.registerReceiver(usernameReceiver, usernameFilter)
        }
    }

    private fun registerNotificationMessageReceiver() {
        // The application context is also used for unregistering, so both calls reach the same
        // LocalBroadcastManager. Without it, nothing is registered.
        val appCtx = context?.applicationContext ?: return

        val intentFilter = IntentFilter()
        intentFilter.addAction("com.torratix.ecrmodel.ACTION_NOTIFICATION_MESSAGE")
        intentFilter.addAction("com.torratix.ecrmodel.ACTION_NOTIFICATION_MESSAGE_READ")
        intentFilter.addCategory("com.torratix.ecrmodel.CATEGORY_NOTIFICATION_MESSAGE")

        LocalBroadcastManager.getInstance(appCtx).registerReceiver(newMessageReceiver, intentFilter)
    }

    override fun onDetachedFromWindow() {
        context
        unregisterUserReceiver()
        unregisterNotificationReceiver()
        super.onDetachedFromWindow()
    }

    private fun unregisterNotificationReceiver() {
        context?.applicationContext?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(newMessageReceiver)
        }
    }

    private fun unregisterUserReceiver() {
        // Registered on the context directly, not through LocalBroadcastManager
        context?.unregisterReceiver(usernameReceiver)
    }

    /**
     * The text is set only if the layout contains the user text view.
     */
    private fun setUserName(name: String) {
        findViewById<MaterialTextView>(R.id.userTextView)?.text = name
    }
}
