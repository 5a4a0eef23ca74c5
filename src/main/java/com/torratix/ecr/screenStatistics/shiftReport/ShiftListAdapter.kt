/*
 * Lists shifts in a RecyclerView, with one row per shift showing its open and close times joined
 * by a dash, and can highlight one row. The caller sets selectedItemIndex and onItemClicked.
 * onBindViewHolder compares each position with that index and passes the result and the listener
 * to the holder's bind. A click reports the shift and the row's adapter position to the listener.
 */
package com.torratix.ecr.screenStatistics.shiftReport

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecrmodel.entity.eventLog.Shift
import com.google.android.material.textview.MaterialTextView

class ShiftListAdapter(private val shifts: List<Shift>, private val dateFormatter: DateFormatter) : RecyclerView.Adapter<ShiftListAdapter.ViewHolder>() {

    companion object {
        const val TAG = "ShiftListAdapter"
    }
    
    private var isItemSelected: Boolean = false
    /**
     * Null means no row is highlighted. Changing it does not redraw anything, because the
     * highlight is only read when a row is bound.
     */
    var selectedItemIndex: Int? = null
    /**
     * Each row keeps the listener it was given at bind time, so replacing it only reaches rows
     * bound afterwards.
     */
    var onItemClicked: (Shift, Int) -> Unit = { _, _ -> }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.holder_shift_item,parent,false)
        
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        isItemSelected = (selectedItemIndex == position)
        holder.bind(shifts[position], dateFormatter, isItemSelected, onItemClicked)
    }

    override fun getItemCount(): Int = shifts.size

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(shift: Shift, dateFormatter: DateFormatter, isItemSelected: Boolean, listener: (Shift, Int) -> Unit): Unit? {
            return itemView.context?.run {
                // If an event or its time is missing, that side is an empty string, so a shift
                // with no close event shows only its start and the dash.
                val openEventPeriod: String = shift.shiftOpenEvent?.eventTime?.let { eventTime ->
                    dateFormatter.formatShortDateTime(this, eventTime)
                } ?: ""

                val closeEventPeriod: String = shift.shiftCloseEvent?.eventTime?.let { eventTime ->
                    dateFormatter.formatShortDateTime(this, eventTime)
                } ?: ""

                itemView.findViewById<MaterialTextView>(R.id.shiftTextView).text = "$openEventPeriod — $closeEventPeriod"

                if (isItemSelected) {
                    itemView.findViewById<MaterialTextView>(R.id.shiftTextView)
                            .setBackgroundColor(itemView.resources.getColor(R.color.colorBackgroundVariant, null))
                }else{
                    itemView.findViewById<MaterialTextView>(R.id.shiftTextView)
                            .setBackgroundColor(itemView.resources.getColor(R.color.colorBackground, null))
                }
                // adapterPosition is read when the click happens, not when the row is bound.
                itemView.setOnClickListener {
                    listener.invoke(shift, adapterPosition)
                }
            }
        }
    }
}
