/*
 * Shows a list of per-day user summaries, one row per item, with a long-form date, a break total
 * and an overall total. A time of exactly "00:00" is shown as the dash string resource instead of
 * the time. onBindViewHolder gives each holder its item, the shared formatter and the current
 * click callback, and tapping a row passes that item's date to the callback. summaryItems is a
 * public var read directly by getItemCount and onBindViewHolder, so a caller that replaces or
 * changes it must notify the adapter itself.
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
import com.torratix.ecr.screenSettings.userList.UserSummaryModel
import java.util.Date

class SummaryDetailAdapter(

    var summaryItems: ArrayList<UserSummaryModel>,
    private val dateFormatter: DateFormatter,

    ) : RecyclerView.Adapter<SummaryDetailAdapter.ViewHolder>() {
    /**
     * ZERO_CASE is matched against breakSum and total by exact string equality, so "0:00" or
     * "00:00:00" would not match and would be shown as given.
     */
    enum class SummaryTime(val display: String) {
        ZERO_CASE("00:00"),
    }

    companion object {
        const val TAG = "ShiftListAdapter"
    }

    /**
     * Defaults to a no-op, so tapping a row does nothing until a callback is set. It is read at
     * bind time, so rows already bound keep the old callback until they are rebound.
     */
    var onItemClicked: (Date) -> Unit = { _ -> }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.break_time, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(summaryItems[position], dateFormatter, onItemClicked)
    }

    override fun getItemCount(): Int {
        return summaryItems.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(
            userSummaryModel: UserSummaryModel,
            dateFormatter: DateFormatter,
            listener: (Date) -> Unit
        ) {
            // The findViewById results use ?., so a layout without one of these ids leaves that
            // field out instead of throwing.
            itemView.apply {
                findViewById<TextView>(R.id.tvDate)?.text =
                    dateFormatter.format(userSummaryModel.date, DateFormats.DATE_LONG)
                // Example: a breakSum of "00:00" shows the dash, and "00:15" is shown as "00:15".
                if (userSummaryModel.breakSum == SummaryTime.ZERO_CASE.display) {
                    findViewById<TextView>(R.id.tvBreak)?.text = resources.getString(R.string.dash)
                } else {
                    findViewById<TextView>(R.id.tvBreak)?.text = userSummaryModel.breakSum
                }
                if (userSummaryModel.total == SummaryTime.ZERO_CASE.display) {
                    findViewById<TextView>(R.id.tvTotal)?.text = resources.getString(R.string.dash)
                } else {
                    findViewById<TextView>(R.id.tvTotal)?.text = userSummaryModel.total
                }

                // The listener is replaced on every bind, so a recycled row reports the date of
                // its current item.
                setOnClickListener {
                    listener(userSummaryModel.date)
                }
            }
        }
    }
}
