/*
 * Shows transaction database rows as a table with four text columns (realm, type, offset and
 * content) followed by an actions column that holds one view button per row. Each of the three
 * constructors runs the same setup after its DataTable super call, so a change to columns or
 * actions must be made in all three. Each cell's text comes from toString() of the row's field,
 * and onViewUpdate writes it into the cell only when the cell is a TextView. Clicking the button
 * passes the clicked view and its row to primaryAction, which the owner assigns after
 * construction.
 */
package com.torratix.ecr.screenSettings.trxDatabase

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.torratix.ecr.R
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.entity.trx.TrxDatabaseRowEntity

class TrxDatabaseRowsDataTable : DataTable<TrxDatabaseRowEntity> {
    /**
     * The button reads this only when clicked, so a value set after rows are built still applies
     * to them. While it is null, a click does nothing.
     */
    var primaryAction: ((v: View, item: TrxDatabaseRowEntity) -> Unit)? = null

    constructor(context: Context) : super(context) {
        // Content is shortened for display only, to its first 30 characters plus "...". A
        // 45-character value shows as 33 characters, while one of exactly 30 shows unchanged. The
        // text lambda still returns the full string.
        this.addColumns(
                Column(this, "Realm")
                        .text { it.realm.toString() }
                        .onViewUpdate { view, item, _ -> onViewUpdate(view, item.realm.toString()) },
                Column(this, "Type")
                        .text { it.type.toString() }
                        .onViewUpdate { view, item, _ -> onViewUpdate(view, item.type.toString()) },
                Column(this, "Offset")
                        .text { it.offset.toString() }
                        .onViewUpdate { view, item, _ -> onViewUpdate(view, item.offset.toString()) },
                Column(this, "Content")
                        .text { it.content.toString() }
                        .onViewUpdate { view, item, _ ->
                            onViewUpdate(view,
                                    if (item.content.toString().length > 30) item.content.toString().substring(0, 30) + "..." else item.content.toString())
                        }
        )

        // Added after the four data columns, and in every constructor.
        addColumn(ActionsColumn(this))
        // Both lambda arguments are ignored, so every row gets the same single view action, in a
        // new list built on each call.
        this.adapter.setOnSetRowActions { _, _ ->
            mutableListOf(
                RowAction(context.getString(R.string.button_view), null)
                { v, o ->
                    primaryAction?.invoke(v, o)
                }
            )
        }
    }

    /**
     * This is the constructor Android uses when inflating from a layout. It repeats the
     * one-argument constructor's column and action setup exactly.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.addColumns(
                Column(this, "Realm")
                        .text { it.realm.toString() }
                        .onViewUpdate { view, item, _ -> onViewUpdate(view, item.realm.toString()) },
                Column(this, "Type")
                        .text { it.type.toString() }
                        .onViewUpdate { view, item, _ -> onViewUpdate(view, item.type.toString()) },
                Column(this, "Offset")
                        .text { it.offset.toString() }
                        .onViewUpdate { view, item, _ -> onViewUpdate(view, item.offset.toString()) },
                Column(this, "Content")
                        .text { it.content.toString() }
                        .onViewUpdate { view, item, _ ->
                            onViewUpdate(view,
                                    if (item.content.toString().length > 30) item.content.toString().substring(0, 30) + "..." else item.content.toString())
                        }
        )

        addColumn(ActionsColumn(this))
        this.adapter.setOnSetRowActions { _, _ ->
            mutableListOf(
                RowAction(context.getString(R.string.button_view), null)
                { v, o ->
                    primaryAction?.invoke(v, o)
                }
            )
        }
    }

    /**
     * The same setup again, for the constructor that also takes a default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.addColumns(
            Column(this, "Realm")
                .text { it.realm.toString() }
                .onViewUpdate { view, item, _ -> onViewUpdate(view, item.realm.toString()) },
            Column(this, "Type")
                .text { it.type.toString() }
                .onViewUpdate { view, item, _ -> onViewUpdate(view, item.type.toString()) },
            Column(this, "Offset")
                .text { it.offset.toString() }
                .onViewUpdate { view, item, _ -> onViewUpdate(view, item.offset.toString()) },
            Column(this, "Content")
                .text { it.content.toString() }
                .onViewUpdate { view, item, _ ->
                    onViewUpdate(view,
                            if (item.content.toString().length > 30) item.content.toString().substring(0, 30) + "..." else item.content.toString())
                }
        )

        addColumn(ActionsColumn(this))
        this.adapter.setOnSetRowActions { _, _ ->
            mutableListOf(
                RowAction(context.getString(R.string.button_view), null)
                { v, o ->
                    primaryAction?.invoke(v, o)
                }
            )
        }
    }

    /**
     * Only a TextView cell receives the text. Any other view type is left as it was.
     */
    private fun onViewUpdate(view: View, text: CharSequence?) {
        when (view) {
            is TextView -> view.text = text
            else -> {
            }
        }
    }

    companion object {
        const val TAG = "TrxDatabaseRowsDataTable"
    }
}
