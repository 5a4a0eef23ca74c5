/*
 * Lists time-tracking entries, and each row shows one action label and its short-form time. bind
 * checks eight nullable timestamps in a fixed order, and each non-null one overwrites both the
 * label and the time. The row therefore shows the last non-null field in that order, and if all of
 * them are null both texts are empty. summaryItems is a public var that getItemCount and
 * onBindViewHolder read directly; nothing here notifies the adapter when it changes.
 */
package com.torratix.ecr.screenSettings.userList.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecrmodel.userBreak.UserTimeTracking

class SummaryMoreDetailAdapter(

    var summaryItems: List<UserTimeTracking>,
    private val dateFormatter: DateFormatter,

    ) : RecyclerView.Adapter<SummaryMoreDetailAdapter.ViewHolder>() {

    companion object {
        const val TAG = "ShiftListAdapter"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.summary_details_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // No click listener is set, so rows are for display only.
        holder.bind(summaryItems[position], dateFormatter)
    }

    override fun getItemCount(): Int {
        return summaryItems.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(
            userTimeTracking: UserTimeTracking,
            dateFormatter: DateFormatter,

            ) {
            itemView.apply {
                // Both strings start empty, so a record with no timestamps clears text left in a
                // recycled row.
                var strAction = ""
                var strTime = ""
                // Later checks win. Example: with clockInStart at 09:00 and breakStart at 12:00
                // both set, the row shows the break_start label and the 12:00 time, and
                // clockInStart is not shown.
                userTimeTracking.clockInStart?.let {
                    strAction = resources.getString(R.string.clock_in)
                    strTime = dateFormatter.format(it, DateFormats.TIME_SHORT)
                }
                userTimeTracking.clockInEnd?.let {
                    strAction = resources.getString(R.string.clock_out)
                    strTime = dateFormatter.format(it, DateFormats.TIME_SHORT)
                }
                userTimeTracking.breakStart?.let {
                    strAction = resources.getString(R.string.break_start)
                    strTime = dateFormatter.format(it, DateFormats.TIME_SHORT)
                }
                userTimeTracking.breakEnd?.let {
                    strAction = resources.getString(R.string.break_end)
                    strTime = dateFormatter.format(it, DateFormats.TIME_SHORT)
                }
                userTimeTracking.lunchStart?.let {
                    strAction = resources.getString(R.string.lunch_start)
                    strTime = dateFormatter.format(it, DateFormats.TIME_SHORT)
                }
                userTimeTracking.lunchEnd?.let {
                    strAction = resources.getString(R.string.lunch_end)
                    strTime = dateFormatter.format(it, DateFormats.TIME_SHORT)
                }
                userTimeTracking.otherStart?.let {
                    strAction = resources.getString(R.string.other_start)
                    strTime = dateFormatter.format(it, DateFormats.TIME_SHORT)
                }
                userTimeTracking.otherEnd?.let {
                    strAction = resources.getString(R.string.other_end)
                    strTime = dateFormatter.format(it, DateFormats.TIME_SHORT)
                }

                // These calls use no null-safe access, so summary_details_item must contain both
                // tvAction and tvTime.
                findViewById<TextView>(R.id.tvAction).text = strAction
                findViewById<TextView>(R.id.tvTime).text = strTime
            }
        }
    }
}
