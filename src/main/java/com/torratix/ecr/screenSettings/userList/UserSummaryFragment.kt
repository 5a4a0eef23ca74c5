/*
 * Shows one user's tracked time for the current day in a dialog. It sizes the dialog to the
 * visible window frame and loads the user's entries from the start to the end of the day. It pairs
 * each break, lunch and clock-in start with its end and sums the minutes. It hands a single
 * formatted row to a RecyclerView adapter. Tapping the row opens UserSummaryDetailsFragment for
 * the same user and date, and the back key or back button dismisses the dialog.
 */
package com.torratix.ecr.screenSettings.userList

import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenSettings.userList.adapter.SummaryDetailAdapter
import com.torratix.ecr.utils.DateUtils
import com.torratix.ecrmodel.user.User
import com.torratix.ecrmodel.userBreak.UserTimeTrackingAdapter
import com.google.android.material.button.MaterialButton
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The user may stay null; its id is then passed as null to both the log line and the summary
 * lookup.
 */
class UserSummaryFragment(var user: User? = null) : BaseDialogFragment() {

    /**
     * setAdapter appends to this list and never clears it, so each run of onViewCreated on the
     * same instance adds another row.
     */
    private val listSummary : ArrayList<UserSummaryModel> = arrayListOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()

        val activity = activity
        var window: Window? = null
        if (activity != null) {
            window = activity.window
        }
        // The rect stays empty when there is no activity window, which gives the dialog a width
        // and height of zero.
        val rectangle = Rect()
        if (window != null) {
            window.decorView.getWindowVisibleDisplayFrame(rectangle)
        }
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            // The dialog takes 80% of the visible width and 90% of the visible height, so a
            // 1000x600 frame gives 800x540.
            window?.setLayout((rectangle.width() * 0.8f).toInt(), (rectangle.height() * 0.9f).toInt())
        }

        return inflater.inflate(R.layout.fragment_user_summary_main_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("TAG" ,"onViewCreated: ${user?.id}")

        val currentDate = Date()
        val userBreakAdapter = UserTimeTrackingAdapter(ecrModel)
        val userSummary = userBreakAdapter.findSummeryWithTimeRange(user?.id, DateUtils.getStartOfDay(currentDate), DateUtils.getEndOfDay(currentDate))
        // Break and lunch minutes both add into minutesPause, and only clock-in intervals add into
        // minutesWorkedTotal.
        var minutesPause = 0L
        var minutesWorkedTotal = 0L
        var hoursBreak = 0
        var minutesBreak = 0
        var hoursWorked = 0
        var minutesWorked = 0
        var pauseStart: Date? = null
        var workStart: Date? = null
        var lunchEnd: Date? = null
        var pauseEnd: Date? = null
        var workEnd: Date? = null
        var lunchStart: Date? = null
        // Pair up start/end entries and sum each completed interval in minutes
        for (item in userSummary.indices) {
            // A start or end is kept across entries until both are set, so a breakStart of 10:00
            // in one entry and a breakEnd of 10:15 in the next count as 15 minutes.
            userSummary[item].breakStart?.let { pauseStart = it }
            userSummary[item].breakEnd?.let { pauseEnd = it }
            if (pauseEnd != null && pauseStart != null) {
                // An end at or before its start is not counted; both values stay until later
                // entries overwrite them.
                if (pauseEnd!!.after(pauseStart!!)) {
                    // toMinutes truncates, so 10:00:00 to 10:14:59 counts as 14 minutes.
                    minutesPause += TimeUnit.MILLISECONDS.toMinutes(pauseEnd!!.time - pauseStart!!.time)
                    pauseEnd = null
                    pauseStart = null
                }
            }
            // Lunch and clock-in pairs follow the same pairing and reset rule as breaks.
            userSummary[item].lunchStart?.apply {
                lunchStart = this
            }
            userSummary[item].lunchEnd?.apply {
                lunchEnd = this
            }
            if (lunchEnd != null && lunchStart != null) {
                if (lunchEnd!!.after(lunchStart!!)) {
                    minutesPause += TimeUnit.MILLISECONDS.toMinutes(lunchEnd!!.time - lunchStart!!.time)
                    lunchEnd = null
                    lunchStart = null
                }
            }
            userSummary[item].clockInStart?.apply {
                workStart = this
            }
            userSummary[item].clockInEnd?.apply {
                workEnd = this
            }
            if (workEnd != null && workStart != null) {
                if (workEnd!!.after(workStart!!)) {
                    minutesWorkedTotal += TimeUnit.MILLISECONDS.toMinutes(workEnd!!.time - workStart!!.time)
                    workEnd = null
                    workStart = null
                }
            }
        }
        // Totals split into hours and remaining minutes, so 135 minutes gives 2 and 15; the hours
        // are not capped at 24.
        hoursBreak = (minutesPause / 60).toInt()
        minutesBreak = (minutesPause % 60).toInt()
        hoursWorked = (minutesWorkedTotal / 60).toInt()
        minutesWorked = (minutesWorkedTotal % 60).toInt()
        setAdapter(currentDate, hoursBreak, minutesBreak, hoursWorked, minutesWorked)
        // requireView cannot fail here because onViewCreated runs only after the view exists.
        val backButton = requireView().findViewById<MaterialButton>(R.id.backButton)
        backButton.setOnClickListener { dismiss() }
    }

    private fun setAdapter(currentDate: Date, hoursBreak: Int, minutesBreak: Int, hoursWorked: Int, minutesWorked: Int) {
        // Each part is zero-padded to two digits, so 2 hours 5 minutes becomes "02:05", while 100
        // or more hours print with three digits.
        listSummary.add(UserSummaryModel(currentDate,
                "${String.format("%02d", hoursBreak)}:${String.format("%02d", minutesBreak)}",
                "${String.format("%02d", hoursWorked)}:${String.format("%02d", minutesWorked)}"))
        val adapter = SummaryDetailAdapter(listSummary, DateFormatter())
        // The RecyclerView is wired only while the fragment still has a context.
        if (context != null) {
            requireView().findViewById<RecyclerView>(R.id.userSummeryRecyclerView).adapter = adapter
            requireView().findViewById<RecyclerView>(R.id.userSummeryRecyclerView).layoutManager = LinearLayoutManager(context)
        }
        // Clicking a row passes its date to openSummaryDetails.
        adapter.onItemClicked = { date -> openSummaryDetails(date) }
    }

    override fun onResume() {
        super.onResume()

        // Returning true consumes the back key, and any other key goes on to the default handling.
        dialog?.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
    }

    private fun openSummaryDetails(date: Date) {
        val fragmentSummaryDetails = UserSummaryDetailsFragment(user, date)
        // The details dialog goes on the parent fragment manager, and this fragment is made its
        // target right after show.
        fragmentSummaryDetails.show(parentFragmentManager, "UserSummaryFragment" + "UserSummaryDetailsFragment")
        fragmentSummaryDetails.setTargetFragment(this, 0)
    }

    companion object {
        const val TAG = "UserSummaryFragment"
    }
}
