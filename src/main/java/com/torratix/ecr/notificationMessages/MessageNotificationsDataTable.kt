/*
 * Shows messages in a data table with a title column, a short date/time column and an actions
 * column, colouring each cell's text by the message's read flag. All three constructors register
 * the same columns and the same single row action, which forwards to the caller-supplied
 * readAction. Assigning ecrModel and each invalidate() call refetch the cached message list from a
 * new MessagesAdapter. dateFormatter and readAction are read inside the column and action lambdas
 * at use time, so setting them after construction still takes effect on the next render or tap.
 */
package com.torratix.ecr.notificationMessages

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.torratix.ecr.R
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.entity.messages.MessageEntity
import com.torratix.ecrmodel.entity.messages.MessagesAdapter
import com.torratix.ecrmodel.user.User

class MessageNotificationsDataTable : DataTable<MessageEntity> {
    private var allMessages: List<MessageEntity> = emptyList()
    /**
     * Invoked with the tapped view and the row's entity by the read row action; while it is null,
     * tapping the action does nothing.
     */
    var readAction: ((View, MessageEntity) -> Unit)? = null
    var deleteAction: ((View, MessageEntity) -> Unit)? = null
    /**
     * Read each time a date cell is rendered; while it is null, every date cell shows an empty
     * string.
     */
    var dateFormatter: DateFormatter? = null

    var ecrModel: Model? = null
        set(value) {
            field = value
            // Runs on every assignment, null included, so the message list is refetched whenever
            // the model reference is set.
            reload()
        }

    private val currentUser: User?
        get() = ecrModel?.userService?.currentUser


    constructor(context: Context) : super(context) {
        // The date value is formatted twice, once for the column text and once for onViewUpdate;
        // both fall back to "" when the date or the formatter is null.
        this.addColumns(
            Column<MessageEntity>(this, context.getString(R.string.messages_title))
                .text { it.title ?: "" }
                .onViewUpdate { view, it, _ -> onViewUpdate(view, it, it.title) },
            Column<MessageEntity>(this, context.getString(R.string.lbl_date))
                .text { it.date?.let { dateFormatter?.formatShortDateTime(context, it) } ?: "" }.onViewUpdate { view, it, _ -> onViewUpdate(view, it, it.date?.let { dateFormatter?.formatShortDateTime(context, it) } ?: "") },
            ActionsColumn(this)
        )
        // Both lambda parameters are ignored, so every row gets a fresh list holding the same
        // single read action regardless of its entity.
        this.adapter.setOnSetRowActions { _, _ ->
            val actions = mutableListOf<RowAction<MessageEntity>>()
                val action = RowAction<MessageEntity>(
                    context.getString(R.string.lbl_read_message),
                    null,
                    { view, entity -> readAction?.invoke(view, entity) })
                actions.add(action)
            actions
        }
    }

    /**
     * Runs synchronously on the calling thread; toList() builds a new list from whatever
     * findAllMessages returns, so allMessages is replaced rather than mutated.
     */
    private fun reload() {
        allMessages = MessagesAdapter().findAllMessages().toList()
    }

    /**
     * Used when the view is inflated from XML; it repeats the column and action setup of the
     * single-argument constructor, so a change to one setup must be mirrored in all three.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.addColumns(
            Column<MessageEntity>(this, context.getString(R.string.messages_title))
                .text { it.title ?: "" }
                .onViewUpdate { view, it, _ -> onViewUpdate(view, it, it.title) },
            Column<MessageEntity>(this, context.getString(R.string.lbl_date))
                .text { it.date?.let { dateFormatter?.formatShortDateTime(context, it) } ?: "" }.onViewUpdate { view, it, _ -> onViewUpdate(view, it, it.date?.let { dateFormatter?.formatShortDateTime(context, it) } ?: "") },
            ActionsColumn(this)
        )
        this.adapter.setOnSetRowActions { _, _ ->
            val actions = mutableListOf<RowAction<MessageEntity>>()
            val action = RowAction<MessageEntity>(
                context.getString(R.string.lbl_read_message),
                null,
                { view, entity -> readAction?.invoke(view, entity) })
            actions.add(action)
            actions
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        this.addColumns(
            Column<MessageEntity>(this, context.getString(R.string.messages_title))
                .text { it.title ?: "" }
                .onViewUpdate { view, it, _ -> onViewUpdate(view, it, it.title) },
            Column<MessageEntity>(this, context.getString(R.string.lbl_date))
                .text { it.date?.let { dateFormatter?.formatShortDateTime(context, it) } ?: "" }.onViewUpdate { view, it, _ -> onViewUpdate(view, it, it.date?.let { dateFormatter?.formatShortDateTime(context, it) } ?: "") },
            ActionsColumn(this)
        )
        this.adapter.setOnSetRowActions { _, _ ->
            val actions = mutableListOf<RowAction<MessageEntity>>()
            val action = RowAction<MessageEntity>(
                context.getString(R.string.lbl_read_message),
                null,
                { view, entity -> readAction?.invoke(view, entity) })
            actions.add(action)
            actions
        }
    }

    /**
     * Shared by both text columns; views that are not a TextView are left untouched. Since read is
     * nullable, a message with read == null is drawn in colorText like an unread one, and only an
     * explicit true switches to colorFilter.
     */
    fun onViewUpdate(view: View, entity: MessageEntity, text: String?) {
        if (view is TextView) {
            view.text = text
            // Read messages are shown dimmed
            if (entity.read == true) {
                view.setTextColor(context.getColor(R.color.colorFilter))
            } else {
                view.setTextColor(context.getColor(R.color.colorText))
            }
        }
    }

    companion object {
        const val TAG = "NotificationsDataTable"
    }

    override fun invalidate() {
        // Reloading before super.invalidate() means each redraw request comes after a fresh fetch,
        // which also makes every invalidate() pay for a full query.
        reload()
        super.invalidate()
    }
}
