/*
 * Shows, in a dialog, one user's time-tracking summaries for a single day. The dialog is sized to
 * 80% by 90% of the activity's visible frame. The user and date are read from the arguments, and
 * the list covers that date's start of day to its end of day. Entries appear in the reverse of the
 * order findSummeryWithTimeRange returns, and the title shows the date in the long format.
 */
package com.torratix.ecr.screenSettings.userList

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.graphics.Rect
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenSettings.userList.adapter.SummaryMoreDetailAdapter
import com.torratix.ecr.utils.DateUtils
import com.torratix.ecrmodel.user.User
import com.torratix.ecrmodel.userBreak.UserTimeTrackingAdapter
import com.google.android.material.button.MaterialButton
import java.util.Date

class UserSummaryDetailsFragment() : BaseDialogFragment() {

    // The user and date are kept in the arguments, so a fragment the system recreates still has them.
    constructor(user: User?, date: Date) : this() {
        arguments = Bundle().apply { putSerializable(USER, user); putSerializable(DATE, date) }
    }

    companion object {
        const val TAG = "UserSummaryDetailsFragment"
        private const val USER = "user"
        private const val DATE = "date"
    }

    /**
     * Both getters read the arguments on every access, so requireArguments throws if no arguments
     * were set. The user may be null, but a missing date fails the cast.
     */
    val user get() = requireArguments().getSerializable(USER) as User?
    val date get() = requireArguments().getSerializable(DATE) as Date

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.setWindowAppearance(false)
        val rect = Rect()
        activity?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
        dialog?.window?.setLayout((rect.width() * 0.8f).toInt(), (rect.height() * 0.9f).toInt())
        return inflater.inflate(R.layout.fragment_user_summary_more_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("TAG", "onViewCreated: ${user?.id}")

        // A null user id is passed through as is. Whatever findSummeryWithTimeRange returns is
        // reversed before it is shown.
        var summeryList = UserTimeTrackingAdapter(ecrModel).findSummeryWithTimeRange(user?.id, DateUtils.getStartOfDay(date), DateUtils.getEndOfDay(date)).reversed()
        var adapter=SummaryMoreDetailAdapter(summeryList,DateFormatter())

        // The list is attached only while a context exists, but the title and back button below
        // are always set up.
        context?.let { ctx ->
            requireView().findViewById<RecyclerView>(R.id.userSummeryDetailsRecyclerView).adapter = adapter
            requireView().findViewById<RecyclerView>(R.id.userSummeryDetailsRecyclerView).layoutManager = LinearLayoutManager(ctx)
        }
        requireView().findViewById<TextView>(R.id.txtDate).text=getString(R.string.lbl_shift,dateFormatter.format(date, DateFormats.DATE_LONG))
        requireView().findViewById<MaterialButton>(R.id.backButton).setOnClickListener {
            dismiss()
        }
    }
}
