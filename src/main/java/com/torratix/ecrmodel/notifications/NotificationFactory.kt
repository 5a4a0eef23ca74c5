/*
 * Builds the print-service notification. create first obtains the print channel from Channels,
 * which registers it on first use, then loads the title and message strings. It returns the
 * notification paired with a fixed id for posting. build wraps NotificationCompat.Builder with
 * default arguments, so create varies only the channel and texts.
 */
package com.torratix.ecrmodel.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.torratix.ecrmodel.R

object NotificationFactory {

    /**
     * The same id is returned with every notification, so posting a later one under it replaces
     * the earlier one.
     */
    private const val PRINT_SERVICE_ID = 1

    fun create(context: Context): Pair<Int, Notification> {

        // Fetching the channel here guarantees it is registered before the builder refers to its
        // id.
        val channelId = Channels.get(context).id

        val title = context.getString(R.string.channel_print_service_title)
        val msg = context.getString(R.string.channel_print_service_msg)

        val notification = build(context, channelId, title, msg)
        return Pair(PRINT_SERVICE_ID, notification)
    }

    /**
     * With create's call, vibration defaults apply, the notification is dismissible, and it has no
     * tap intent. Priority is the default and no timeout is set.
     */
    private fun build(context: Context, channelId: String, contentTitle: String, msg: String = "", defaults: Int = NotificationCompat.DEFAULT_VIBRATE,
                      isPermanent: Boolean=false, contentIntent: PendingIntent? = null,
                      priority: Int = NotificationCompat.PRIORITY_DEFAULT, timeoutAfter: Long? = null): Notification =
            NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_fab_print)
                    .setSound(null)
                    .setDefaults(defaults)
                    .setContentTitle(contentTitle)
                    .setContentText(msg)
                    .setContentIntent(contentIntent)
                    .setOngoing(isPermanent)
                    .setPriority(priority)
                    .also {
                        // The timeout is applied only when given. A null value leaves the
                        // notification without automatic dismissal.
                        if (timeoutAfter != null)
                            it.setTimeoutAfter(timeoutAfter)
                    }.build()
}
