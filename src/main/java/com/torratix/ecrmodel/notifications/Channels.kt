/*
 * Lazily builds the print-service notification channel, registers it with the system and caches it
 * for later calls. The channel is low-importance, silent and shows a badge flag from its
 * descriptor. It is registered only once per process, through the in-memory map.
 */
package com.torratix.ecrmodel.notifications

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.torratix.ecrmodel.R

object Channels {

    private val printChannel =
            Channel("PrintChannel", NotificationManagerCompat.IMPORTANCE_LOW, R.string.channel_print_service_title, false)
    /**
     * Keyed by the Channel data class, so lookups match by value. A rebuilt descriptor with equal
     * fields finds the cached entry.
     */
    private val channels: HashMap<Channel, NotificationChannelCompat> = HashMap()



    fun get(context: Context): NotificationChannelCompat {
        var channel = channels[printChannel]
        // The first call builds and registers the channel. Later calls return the cached instance
        // without contacting NotificationManagerCompat again.
        if (null == channel) {
            channel = buildChannel(context, printChannel)
            channels[printChannel] = channel
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.createNotificationChannel(channel)
        }
        return channel
    }

    /**
     * Passing null sound and audio attributes makes the channel silent, whatever the importance
     * level would otherwise allow.
     */
    private fun buildChannel(context: Context, channel: Channel): NotificationChannelCompat =
            NotificationChannelCompat.Builder(channel.channelId, channel.importance)
                    .setName(context.getString(channel.title))
                    .setShowBadge(channel.showBadge)
                    .setSound(null, null)
                    .build()

    private data class Channel(val channelId: String, val importance: Int, val title: Int, val showBadge: Boolean)
}
