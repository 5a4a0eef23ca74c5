/*
 * Shows a dialog listing the active users other than the current one, so another user can take
 * over. Tapping a row hides the keyboard and checks the licence if the Application uses one. If
 * the check passes, it opens a PIN dialog with this fragment as its target. When onVerifyPin is
 * called, the current user is clocked in if needed, the target fragment is notified through
 * SwitchUserDialogCallback, and the dialog closes. The back button notifies and closes the same
 * way but does not clock anyone in.
 */
package com.torratix.ecr.screenSettings.userList

import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.Application
import com.torratix.ecr.Device
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.hostActivity
import com.torratix.ecr.screenAuth.viewModel.UserViewModel
import com.torratix.ecr.screenSettings.userList.adapter.SwitchUsersAdapter
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.user.User
import com.torratix.ecrmodel.userBreak.UserTimeTrackingAdapter
import com.google.android.material.button.MaterialButton

class SwitchUsersFragment : BaseDialogFragment(), VerifyPinDialogCallback {

    /**
     * Implemented by this fragment's target fragment, which is notified just before the dialog is
     * dismissed.
     */
    interface SwitchUserDialogCallback {
        fun onSwitchUserDialogClose()
    }

    companion object {
        const val TAG = "SwitchUsersFragment"
    }

    private lateinit var adapter: SwitchUsersAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.setWindowAppearance(false)
        val rect = Rect()
        activity?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
        // Sizes the dialog to 80% by 90% of the activity's visible frame, so a 1280 by 800 frame
        // gives 1024 by 720 pixels.
        dialog?.window?.setLayout((rect.width() * 0.8f).toInt(), (rect.height() * 0.9f).toInt())

        return inflater.inflate(R.layout.fragment_switch_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let { ctx ->
            adapter = SwitchUsersAdapter(ctx).apply {
                onItemClicked = { user ->
                    hostActivity().hideKeyboard()
                    val app = ctx.applicationContext as? Application

                    if (app?.useLicense == true && !validLicense()) {
                        // Reached only when the Application uses a licence and validLicense is
                        // false. A context that is not this Application skips the check.
                        Log.d(TAG, "License not valid")
                        Snack.build(ctx)
                                .setText(ctx.getString(R.string.licence_not_valid))
                                .setBackgroundColor(Snack.COLOR_ERROR)
                                .setDuration(5000L)
                                .setTextCentered()
                                .show()
                    } else {
                        openVerifyPinDialog(user)
                    }
                }
            }

            requireView().findViewById<RecyclerView>(R.id.usersRecyclerView).adapter = adapter
            val rect = Rect()
            dialog?.window?.decorView?.getWindowVisibleDisplayFrame(rect)

            // Phones always get one column. Other devices measure the dialog's frame and get two
            // grid columns only when it is wider than it is tall.
            if (Device.isPhone()) {
                requireView().findViewById<RecyclerView>(R.id.usersRecyclerView).layoutManager = LinearLayoutManager(ctx)
            } else {
                if (rect.height() < rect.width()) { // device in landscape mode (tablet)
                    requireView().findViewById<RecyclerView>(R.id.usersRecyclerView).layoutManager = GridLayoutManager(ctx, 2)
                } else {
                    requireView().findViewById<RecyclerView>(R.id.usersRecyclerView).layoutManager = LinearLayoutManager(ctx)
                }
            }

            // Passing the current user's id keeps that user out of the list. Observing with
            // viewLifecycleOwner stops updates once this view is destroyed.
            val vm = UserViewModel(ecrModel, this.currentUser?.id)
            vm.activeLiveDataExceptCurrent.observe(viewLifecycleOwner) { users ->
                adapter.submitList(users)
            }
        }

        requireView().findViewById<MaterialButton>(R.id.backButton)?.setOnClickListener {
            (this.targetFragment as? SwitchUserDialogCallback)?.onSwitchUserDialogClose()
            dialog?.dismiss()
        }
    }

    private fun openVerifyPinDialog(user: User) {
        val dialog = VerifyPinDialogFragment(user)

        dialog.show(this.parentFragmentManager, "SwitchUsersFragmentVerifyPinDialogFragment")
        // Makes this fragment, which implements VerifyPinDialogCallback, the target of the PIN
        // dialog.
        dialog.setTargetFragment(this, 0)
    }

    private val currentUser: User?
        get() = ecrModel.userService.currentUser

    private fun validLicense(): Boolean {
        val isActive = ecrModel.configService.getConfig().licence.activeStatus
        val isSuspended = ecrModel.configService.getConfig().licence.suspendedStatus
        // The result is false when activeStatus is false, or when both flags are true. Every other
        // combination counts as valid: for example, a null activeStatus with suspendedStatus true
        // gives true through the second clause.
        return isActive == true && isSuspended != true || isActive != false && (isActive != true || isSuspended != true)
    }

    /**
     * A PIN dialog closed without a verified PIN leaves this list open.
     */
    override fun onVerifyPinDialogClose() {
    }

    override fun onVerifyPin(pin: String) {
        // The pin itself is not used here. Clocking in happens before the target is notified.
        clockInSwitchedUser()
        (this.targetFragment as? SwitchUserDialogCallback)?.onSwitchUserDialogClose()
        dialog?.dismiss()
    }

    private fun clockInSwitchedUser() {
        val currentUser = ecrModel.userService.currentUser
        val userTimeTrackingAdapter = UserTimeTrackingAdapter(ecrModel)
        val clockIn = userTimeTrackingAdapter.isUserClockedIn(currentUser?.id)
        val clockOutExisting = UserTimeTrackingAdapter(ecrModel).isUserClockedOut(currentUser?.id)
        // With both records, it clocks in again only if the open clock-in started before the
        // clock-out ended, as with 09:00 before 17:00. With no clock-in it always clocks in. A
        // clock-in without a clock-out record changes nothing.
        if (clockOutExisting != null && clockIn != null) {
            if (clockOutExisting.clockInEnd != null
                    && clockIn.clockInStart != null && clockIn.clockInStart!!.before(clockOutExisting.clockInEnd)) {
                UserTimeTrackingAdapter(ecrModel).clockIn(currentUser?.id)
            }
        } else if (clockIn == null) {
            UserTimeTrackingAdapter(ecrModel).clockIn(currentUser?.id)
        }
    }
}
