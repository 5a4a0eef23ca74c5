/*
 * Shows one user in one of two modes, chosen by userViewer: an edit/create form built from
 * dialog_user, or a time-tracking summary built from fragment_user_summary. In the form, Next
 * validates the input. A new user then goes through the PIN dialog, whose onPinSaved calls
 * createUser. An existing user goes through a chain of async calls (updateUsername,
 * updateUserRole, updateUserPermissions, updatePin), where each step starts only after the one
 * before it succeeds, and the chain ends in closeDialogWithReturnMessage. In the summary, clock
 * and break state is read through UserTimeTrackingAdapter, and the field isClockIn and the button
 * labels hold the current state between clicks. Child dialogs report back to this fragment as
 * their target fragment, and the user, permissions and pending PIN are kept across recreation in
 * the saved Bundle.
 */
package com.torratix.ecr.screenSettings.userList

import android.graphics.Rect
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.torratix.ecr.Device
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.formatters.DateFormats
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenAuth.adapter.UserPermissionsAdapter
import com.torratix.ecr.views.snacks.Snack
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.user.AppPermission
import com.torratix.ecrmodel.user.User
import com.torratix.ecrmodel.user.UserAppPermission
import com.torratix.ecrmodel.userBreak.UserTimeTracking
import com.torratix.ecrmodel.userBreak.UserTimeTrackingAdapter
import kotlinx.android.synthetic.main.dialog_user.view.*
import kotlinx.android.synthetic.main.fragment_user_summary.view.*
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * A null user puts the form into create mode, and userViewer == true selects the summary layout.
 * When the fragment is rebuilt with the default values, user and userViewer are read back from the
 * saved Bundle instead.
 */
open class UserDialogFragment(
    var user: User? = null,
    var userViewer: Boolean? = false
) : BaseDialogFragment(), UserView.UserDialog, PinDialogCallback, VerifyPinDialogCallback,
    SwitchUsersFragment.SwitchUserDialogCallback {

    /**
     * Keeps onChangePinButtonPressed from stacking a second PIN dialog. It is set when the dialog
     * opens and cleared in both onPinSaved and onPinDialogClose.
     */
    var pinDialogOpened = false
    /**
     * Holds the PIN entered in the PIN dialog but not yet stored. isPinChanged compares it with
     * user.pin, updatePin or createUser writes it, and onSaveInstanceState keeps it.
     */
    var pinNumber: String? = null
    /**
     * Read from userService on every access, so after a user switch it already returns the new
     * current user.
     */
    private val currentUser get() = ecrModel.userService.currentUser
    private var presenter: UserPresenter.UserDialog? = null
    private lateinit var adapter: UserPermissionsAdapter
    /**
     * Summary-mode clock state. The break, lunch and other handlers do nothing while it is false,
     * and it decides whether the switch-user button shows.
     */
    private var isClockIn: Boolean = false
    /**
     * Set just before the summary dialog opens. The key listener in onResume consumes it to let
     * one key event through instead of closing this dialog.
     */
    var isUserSummaryDialogOpened = false

    override fun setPresenter(presenter: UserPresenter.UserDialog) {
        this.presenter = presenter
    }

    /**
     * Stores the new presenter as well as returning it, so the bare call in onCreateView is enough
     * to set presenter.
     */
    override fun createPresenter(): UserPresenter.UserDialog {
        return UserPresenterImpl.UserDialog(this).also { presenter = it }
    }

    companion object {
        const val TAG = "UserDialogFragment"
        private const val EXTRA_USER = "com.torratix.ecr.extra.EXTRA_USER"
        private const val EXTRA_USER_PERMISSION_DATA =
            "com.torratix.ecr.extra.EXTRA_USER_PERMISSION_DATA"
        private const val EXTRA_USER_PIN = "com.torratix.ecr.extra.EXTRA_USER_PIN"
        private const val EXTRA_USER_VIEWER = "com.torratix.ecr.extra.EXTRA_USER_VIEWER"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setWindowAppearance()
        if (presenter == null) {
            createPresenter()
        }
        val view: View
        // Checked before a layout is chosen, because after recreation userViewer has its default
        // value of false and only the Bundle still knows this was the summary.
        if (savedInstanceState?.getBoolean(EXTRA_USER_VIEWER) == true) {
            userViewer = true
            // Falls back to the constructor user when the Bundle holds no User.
            user = savedInstanceState?.getSerializable(EXTRA_USER) as? User ?: user
        }
        if (userViewer == true) {
            // Sizes the summary to 80% of the width and 90% of the height of the activity's
            // visible frame. For example, a 1280×800 frame gives a 1024×720 dialog, and toInt
            // truncates any fraction.
            val rectangle = Rect()
            val window = activity?.window
            window?.decorView?.getWindowVisibleDisplayFrame(rectangle)

            val dialogWidth = (rectangle.width() * 0.80f).toInt()
            val dialogHeight = (rectangle.height() * 0.90f).toInt()
            dialog?.window?.setLayout(dialogWidth, dialogHeight)
            view = inflater.inflate(R.layout.fragment_user_summary, container, false)
        } else view = inflater.inflate(R.layout.dialog_user, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d("UserDialogFragment", "onViewCreated: $userViewer")
        if (userViewer == true) {
            setupUserSummaryDetailsViewer()
        } else {
            // This is where the lateinit adapter is assigned. The restore of permission data just
            // below reads it, so this call has to come first.
            setPermissionsView()
            // The edit form restores user here, because onCreateView restores it only in viewer
            // mode.
            user = savedInstanceState?.getSerializable(EXTRA_USER) as? User ?: user
            // A saved permission list replaces the one built in setPermissionsView, so unsaved
            // toggles survive rotation. If the cast fails, the list is rebuilt from the restored
            // user.
            savedInstanceState?.getSerializable(EXTRA_USER_PERMISSION_DATA)?.let {
                adapter.dataSet = (it as? ArrayList<UserAppPermission>) ?: getUserPermissions()
                adapter.notifyDataSetChanged()
            }
            savedInstanceState?.getString(EXTRA_USER_PIN)?.let {
                pinNumber = it
            }
            // Shows the alert when a restored pending PIN differs from the stored one.
            if (isPinChanged()) requireView().pinChangedAlert.visibility = View.VISIBLE
            else requireView().pinChangedAlert.visibility = View.GONE
            // Runs after user is restored, so the title, the name field and the admin switch
            // reflect the restored user.
            initializeDialog()
            context?.resources?.let { AppPermission.setResources(it) }
            // Next is disabled first so that repeated taps can't start a second save. Every
            // failing branch enables it again, and a successful save closes the dialog instead.
            requireView().buttonNext.setOnClickListener {
                if (requireView().buttonNext?.isEnabled != true) return@setOnClickListener
                requireView().buttonNext?.isEnabled = false
                val newName =
                    requireView().usernameInputEditText.text?.trim().toString().replace("\n", "")
                // The name is validated only when it differs from the stored name. For a new user,
                // user?.name is null, so the name is always validated.
                if (newName != user?.name) {
                    ecrModel.userService.validateUsername(newName)?.also {
                        showSnackError(it.message.toString())
                        requireView().buttonNext?.isEnabled = true
                        return@setOnClickListener
                    }
                }
                // areAllFieldsValid runs the same three checks again and, on failure, shows the
                // error and enables Next itself.
                if (!areAllFieldsValid()) return@setOnClickListener

                ecrModel.userService.validateUserRole()?.also {
                    showSnackError(it.message.toString())
                    requireView().buttonNext?.isEnabled = true
                    return@setOnClickListener
                }

                ecrModel.userService.validateUserPermissions()?.also {
                    showSnackError(it.message.toString())
                    requireView().buttonNext?.isEnabled = true
                    return@setOnClickListener
                }

                // A new user needs a PIN first. Creation continues in onPinSaved → createUser, and
                // Next stays disabled until that callback or onPinDialogClose.
                if (user == null)
                    onChangePinButtonPressed()
                else {
                    // Only a PIN that differs from the stored one is validated, with isCreateUser
                    // = false. An unchanged PIN goes straight into the update chain.
                    if (isPinChanged())
                        ecrModel.userService.validateUserPin(pinNumber ?: "", isCreateUser = false)
                            ?.also {
                                showSnackError(it.message.toString())
                                requireView().buttonNext?.isEnabled = true
                                return@setOnClickListener
                            }
                    startUserUpdate()
                }
            }

            requireView().buttonCancelEditingUser?.setOnClickListener {
                // Cancel and Change PIN are ignored while Next is disabled, which is while a save
                // is in progress or the PIN dialog is open; in the read-only form, where Change
                // PIN is disabled too, Cancel still closes the dialog.
                if (requireView().buttonNext?.isEnabled != true &&
                    requireView().changePinButton?.isEnabled == true
                ) return@setOnClickListener
                (targetFragment as? UserDialogCallback)?.onDialogDismiss()
                dialog?.dismiss()
            }

            // Uses the same Next-enabled guard as Cancel, so the PIN dialog can't be opened while
            // a save is running or in the read-only form.
            requireView().changePinButton?.setOnClickListener {
                if (requireView().buttonNext?.isEnabled != true) return@setOnClickListener
                onChangePinButtonPressed()
            }
            if (context != null) setDefaultDialogSizing()
        }
    }

    /**
     * Works out the clock state from two records: the one returned by isUserClockedIn and the one
     * returned by isUserClockedOut. If both exist and the clock-in start is before the clock-out
     * end, the user counts as clocked out. For example, a start of 09:00 and an end of 17:00 the
     * same day gives "Clock in" and a status showing 09:00. A later start, a null clockInEnd, or a
     * clock-in record alone counts as clocked in. Having no clock-in record at all shows "never
     * clocked in".
     */
    private fun setupUserSummaryDetailsViewer() {
        Log.d("UserDialogFragment", "SetupUserSummaryDetailsViewer: USER FOUND")
        // Reset because onSwitchUserDialogClose runs this method again for another user.
        isClockIn = false

        requireView().txtUserName.text = user?.name

        val userAdapter = UserTimeTrackingAdapter(ecrModel)
        val isUserClockIn = userAdapter.isUserClockedIn(user?.id)
        val isUserClockOut = UserTimeTrackingAdapter(ecrModel).isUserClockedOut(user?.id)

        // Writes the start time first. The clocked-out branch below then replaces it with the
        // status_and_time text.
        isUserClockIn?.let {
            requireView().tvStatusTime.text =
                getString(R.string.day_started, getFormattedDate(it.clockInStart))
        }

        if (isUserClockOut != null && isUserClockIn != null) {
            when {
                isUserClockOut.clockInEnd != null &&
                        isUserClockIn.clockInStart?.before(isUserClockOut.clockInEnd) == true -> {
                    requireView().btnClockIn.text = getString(R.string.clock_in)
                    enableOrDisableButtons(UserTimeTrackingStatus.CLOCK_OUT)
                    requireView().tvStatusTime.text =
                        getString(
                            R.string.status_and_time,
                            getFormattedDate(isUserClockIn.clockInStart)
                        )
                }
                else -> {
                    isClockIn = true
                    requireView().btnClockIn.text = getString(R.string.clock_out)
                    enableOrDisableButtons(UserTimeTrackingStatus.CLOCK_IN)
                }
            }
        } else {
            when {
                isUserClockIn != null -> {
                    isClockIn = true
                    requireView().btnClockIn.text = getString(R.string.clock_out)
                    enableOrDisableButtons(UserTimeTrackingStatus.CLOCK_IN)
                }
                else -> {
                    requireView().tvStatusTime.text = getString(R.string.never_clocked_in)
                    requireView().btnClockIn.text = getString(R.string.clock_in)
                    enableOrDisableButtons(UserTimeTrackingStatus.CLOCK_OUT)
                }
            }
        }

        // These helpers run only after isClockIn has its final value, since all three branch on
        // it.
        showWorkingHours(isClockIn, isUserClockIn)
        showBreakActions(isClockIn)
        showSwitchUserButton(isClockIn)
        setActionUpClickListener()
    }

    private fun showSwitchUserButton(isClockIn: Boolean) {
        // Shown only for a clocked-in user who is not the current user. INVISIBLE keeps the
        // button's space in the layout.
        if (isClockIn && currentUser?.id != user?.id) {
            requireView().btnSwitchUser.visibility = View.VISIBLE
        } else {
            requireView().btnSwitchUser.visibility = View.INVISIBLE
        }
    }

    /**
     * Restores a break, lunch or other period left running. The first non-null start wins, checked
     * in the order break, lunch, other. That period's button is relabelled "end" and becomes the
     * only enabled one. Labels are never set back to "start" here, which is why
     * onSwitchUserDialogClose resets them before calling in.
     */
    private fun showBreakActions(isClockIn: Boolean) {
        if (isClockIn) {
            UserTimeTrackingAdapter(ecrModel).isLunchBreakOtherInProgress(user?.id)
                ?.let { userTimeTracking ->
                    when {
                        userTimeTracking.breakStart != null -> {
                            requireView().btnBreak.text = getString(R.string.break_end)
                            setEnableButtons(false, true, false)
                            applyTintColor(UserTimeTrackingStatus.BREAK_IN)
                        }
                        userTimeTracking.lunchStart != null -> {
                            requireView().btnLunch.text = getString(R.string.lunch_end)
                            setEnableButtons(true, false, false)
                            requireView().btnBreak.isEnabled = false
                            requireView().btnOthers.isEnabled = false
                            applyTintColor(UserTimeTrackingStatus.LUNCH_IN)
                        }
                        userTimeTracking.otherStart != null -> {
                            requireView().btnOthers.text = getString(R.string.other_end)
                            setEnableButtons(false, false, true)
                            applyTintColor(UserTimeTrackingStatus.OTHER_IN)
                        }
                    }
                }
        }
    }

    /**
     * Counts whole hours since clock-in, rounded down. For example, 2 h 59 min shows 2, and
     * anything under one hour shows the "less than one hour" text. A null clockInStart leaves the
     * text as it is.
     */
    private fun showWorkingHours(isClockIn: Boolean, isUserClockIn: UserTimeTracking?) {
        if (isClockIn) {
            requireView().tvWeekHours.visibility = View.VISIBLE

            isUserClockIn?.clockInStart?.let { clockInStart ->
                val diff = Date().time - clockInStart.time
                val hours = TimeUnit.MILLISECONDS.toHours(diff).toInt()
                val workingHours = if (hours > 0) hours else getString(R.string.less_than_one_hour_lablel)
                requireView().tvWeekHours.text = getString(R.string.current_working_hours, workingHours)
            }
        } else {
            requireView().tvWeekHours.visibility = View.INVISIBLE
        }
    }

    /**
     * Each toggle decides what to do by comparing the button's current text with a string
     * resource, so the label is the state. Clocking in waits for PIN verification, which continues
     * in onVerifyPin. Clocking out takes effect at once.
     */
    private fun setActionUpClickListener() {
        requireView().btnClockIn.setOnClickListener {
            if (requireView().btnClockIn.text.toString() == getString(R.string.clock_in))
                openVerifyPinDialog()
            else {
                // Clearing isClockIn turns the break, lunch and other handlers into no-ops, and
                // CLOCK_OUT disables and greys out those three buttons.
                isClockIn = false
                val clockOutDate = UserTimeTrackingAdapter(ecrModel).clockOut(user?.id)
                requireView().tvStatusTime.text =
                    getString(R.string.status_and_time, getFormattedDate(clockOutDate))
                enableOrDisableButtons(UserTimeTrackingStatus.CLOCK_OUT)
                requireView().btnClockIn.text = getString(R.string.clock_in)
            }
        }

        // Starting a break leaves only the break button enabled. Ending it enables all three and
        // restores the CLOCK_IN tints.
        requireView().btnBreak.setOnClickListener {
            if (isClockIn) {
                if (requireView().btnBreak.text.toString() == getString(R.string.break_start)) {
                    requireView().btnBreak.text = getString(R.string.break_end)
                    UserTimeTrackingAdapter(ecrModel).breakIn(user?.id)
                    setEnableButtons(false, true, false)
                    applyTintColor(UserTimeTrackingStatus.BREAK_IN)
                } else {
                    requireView().btnBreak.text = getString(R.string.break_start)
                    UserTimeTrackingAdapter(ecrModel).breakOut(user?.id)
                    setEnableButtons(true, true, true)
                    applyTintColor(UserTimeTrackingStatus.CLOCK_IN)
                }
            }
        }

        // Lunch works the same way: while lunch runs, only the lunch button stays enabled, and
        // ending lunch brings back all three buttons.
        requireView().btnLunch.setOnClickListener {
            if (isClockIn) {
                if (requireView().btnLunch.text.toString() == getString(R.string.lunch_start)) {
                    requireView().btnLunch.text = getString(R.string.lunch_end)
                    UserTimeTrackingAdapter(ecrModel).lunchIn(user?.id)
                    setEnableButtons(true, false, false)
                    applyTintColor(UserTimeTrackingStatus.LUNCH_IN)
                } else {
                    requireView().btnLunch.text = getString(R.string.lunch_start)
                    UserTimeTrackingAdapter(ecrModel).lunchOut(user?.id)
                    setEnableButtons(true, true, true)
                    applyTintColor(UserTimeTrackingStatus.CLOCK_IN)
                }
            }
        }

        // The other-period toggle follows the same start/end pattern, with only btnOthers enabled
        // while the period runs.
        requireView().btnOthers.setOnClickListener {
            if (isClockIn) {
                if (requireView().btnOthers.text.toString() == getString(R.string.other_start)) {
                    requireView().btnOthers.text = getString(R.string.other_end)
                    UserTimeTrackingAdapter(ecrModel).otherIn(user?.id)
                    setEnableButtons(false, false, true)
                    applyTintColor(UserTimeTrackingStatus.OTHER_IN)
                } else {
                    requireView().btnOthers.text = getString(R.string.other_start)
                    UserTimeTrackingAdapter(ecrModel).otherOut(user?.id)
                    setEnableButtons(true, true, true)
                    applyTintColor(UserTimeTrackingStatus.CLOCK_IN)
                }
            }
        }

        requireView().btnSummary.setOnClickListener { openSummaryDetails() }
        requireView().btnSwitchUser.setOnClickListener { openSwitchUserDialog() }

        // Summary-mode close. It notifies the target fragment before dismissing, just like Back in
        // onResume.
        requireView().buttonCancel.setOnClickListener {
            (targetFragment as? UserDialogCallback)?.onDialogDismiss()
            dismiss()
        }
    }

    private fun openSummaryDetails() {
        // Must be set before show, so that the key event that closes the summary is not taken as
        // Back on this dialog.
        isUserSummaryDialogOpened = true
        UserSummaryFragment(user).also {
            it.show(parentFragmentManager, "UserDialogFragmentUserSummaryFragment")
            it.setTargetFragment(this@UserDialogFragment, 0)
        }
    }

    private fun openVerifyPinDialog() {
        // The verified PIN comes back through onVerifyPin, because this fragment is set as the
        // target.
        VerifyPinDialogFragment(user).also {
            it.show(parentFragmentManager, "UserDialogFragmentVerifyPinDialogFragment")
            it.setTargetFragment(this@UserDialogFragment, 0)
        }
    }

    private fun openSwitchUserDialog() {
        // Returns without opening anything if the fragment is not attached to a manager. The
        // result comes back through onSwitchUserDialogClose.
        val newFragmentManager = fragmentManager
        if (newFragmentManager == null) return
        SwitchUsersFragment().also {
            it.show(newFragmentManager, "UserDialogFragmentSwitchUsersFragment")
            it.setTargetFragment(this@UserDialogFragment, 0)
        }
    }

    /**
     * CLOCK_IN enables all three activity buttons, and every other status disables them. Tints
     * follow the same status.
     */
    private fun enableOrDisableButtons(currentStatus: UserTimeTrackingStatus) {
        if (currentStatus == UserTimeTrackingStatus.CLOCK_IN) {
            setEnableButtons(true, true, true)
        } else {
            setEnableButtons(false, false, false)
        }
        applyTintColor(currentStatus)
    }

    private fun setEnableButtons(
        isEnableBtnLunch: Boolean,
        isEnableBtnBreak: Boolean,
        isEnableBtnOthers: Boolean
    ) {
        requireView().btnLunch.isEnabled = isEnableBtnLunch
        requireView().btnBreak.isEnabled = isEnableBtnBreak
        requireView().btnOthers.isEnabled = isEnableBtnOthers
    }

    /**
     * Each status maps to five colours in the order header, clock button, break, lunch, others. A
     * button that can't be used in that state gets the inactive colour. The else branch covers
     * CLOCK_OUT, with a green header and the clock-in colour.
     */
    private fun applyTintColor(currentStatus: UserTimeTrackingStatus) {
        when (currentStatus) {
            UserTimeTrackingStatus.CLOCK_IN -> {
                setUpButtonColorTints(
                    R.color.group_color_pink, R.color.colorClockOut, R.color.colorBreak,
                    R.color.colorLunch, R.color.colorOther
                )
            }
            UserTimeTrackingStatus.BREAK_IN -> {
                setUpButtonColorTints(
                    R.color.group_color_pink, R.color.colorClockOut, R.color.colorBreak,
                    R.color.colorFilterButtonInactive, R.color.colorFilterButtonInactive
                )
            }
            UserTimeTrackingStatus.LUNCH_IN -> {
                setUpButtonColorTints(
                    R.color.group_color_pink, R.color.colorClockOut,
                    R.color.colorFilterButtonInactive, R.color.colorLunch,
                    R.color.colorFilterButtonInactive
                )
            }
            UserTimeTrackingStatus.OTHER_IN -> {
                setUpButtonColorTints(
                    R.color.group_color_pink, R.color.colorClockOut,
                    R.color.colorFilterButtonInactive, R.color.colorFilterButtonInactive,
                    R.color.colorOther
                )
            }
            else -> {
                setUpButtonColorTints(
                    R.color.color_green, R.color.colorClockIn,
                    R.color.colorFilterButtonInactive, R.color.colorFilterButtonInactive,
                    R.color.colorFilterButtonInactive
                )
            }
        }
    }

    private fun setUpButtonColorTints(
        headerTint: Int,
        btnClockInTint: Int,
        btnBreakTint: Int,
        btnLunchTint: Int,
        btnOthersTint: Int
    ) {
        ViewCompat.setBackgroundTintList(
            requireView().btnClockIn,
            ContextCompat.getColorStateList(requireContext(), btnClockInTint)
        )
        ViewCompat.setBackgroundTintList(
            requireView().constraintLayout,
            ContextCompat.getColorStateList(requireContext(), headerTint)
        )
        ViewCompat.setBackgroundTintList(
            requireView().btnLunch,
            ContextCompat.getColorStateList(requireContext(), btnLunchTint)
        )
        ViewCompat.setBackgroundTintList(
            requireView().btnBreak,
            ContextCompat.getColorStateList(requireContext(), btnBreakTint)
        )
        ViewCompat.setBackgroundTintList(
            requireView().btnOthers,
            ContextCompat.getColorStateList(requireContext(), btnOthersTint)
        )
    }

    /**
     * A null date formats as an empty string, so the status text shows a blank time rather than
     * failing.
     */
    private fun getFormattedDate(date: Date?): String {
        return if (date != null) {
            formatters.dateFormatter.format(date, DateFormats.DATETIME_SHORT)
        } else ""
    }

    /**
     * Unlike the Next handler, this runs all three checks without stopping at the first failure.
     * Each failure shows its own snack and enables Next, and any single failure makes the result
     * false.
     */
    open fun areAllFieldsValid(): Boolean {
        var result = true

        val newName =
            requireView().usernameInputEditText.text?.trim().toString().replace("\n", "")
        val userError = if (newName == user?.name) null
        else ecrModel.userService.validateUsername(newName)
        if (userError != null) {
            showSnackError(userError.message.toString())
            requireView().buttonNext?.isEnabled = true
            result = false
        }

        val roleError = ecrModel.userService.validateUserRole()
        if (roleError != null) {
            showSnackError(roleError.message.toString())
            requireView().buttonNext?.isEnabled = true
            result = false
        }

        val permissionsError = ecrModel.userService.validateUserPermissions()
        if (permissionsError != null) {
            showSnackError(permissionsError.message.toString())
            requireView().buttonNext?.isEnabled = true
            result = false
        }

        return result
    }

    /**
     * With no pending PIN this is false. Otherwise it is true when verifyPin reports that the
     * pending PIN does not match the stored user.pin, which is null for a new user.
     */
    fun isPinChanged(): Boolean {
        pinNumber?.let {
            return !ecrModel.userService.verifyPin(it, user?.pin)
        }
        return false
    }

    open fun initializeDialog() {
        // Resetting the adapter makes the permission rows render again with the new admin flag.
        requireView().userAdminSwitch.setOnCheckedChangeListener { _, isChecked ->
            adapter.setIsAdmin(isAdmin = isChecked)
            requireView().userPermissionsRecyclerView.setAdapter(adapter)
            adapter.notifyDataSetChanged()
        }

        // The listener is attached first, so setting isChecked to true here also fires it and
        // applies the admin flag to the adapter.
        requireView().userAdminSwitch.isChecked = user?.role == "admin"

        // Limits names to 40 characters at input time.
        requireView().usernameInputEditText
            .setFilters(arrayOf(InputFilter.LengthFilter(40)))
        when (user) {
            null -> {
                requireView().titleTextView.text = getString(R.string.settings_users_create_new_user)
                requireView().buttonNext.text = getString(R.string.button_create)
                requireView().changePinButton.visibility = View.GONE
            }
            else -> {
                requireView().titleTextView.text = getString(R.string.settings_users_edit_user)
                requireView().buttonNext.text = getString(R.string.button_save)
                requireView().usernameInputEditText.setText(user?.name)
                requireView().usernameInputEditText
                    .setSelection(requireView().usernameInputEditText.length())
                // A non-admin viewing someone else gets a read-only form. Disabling Next is also
                // what lets Cancel close it, through Cancel's guard.
                if (ecrModel.userService.currentUser?.role != "admin") {
                    requireView().usernameInputEditText.isEnabled = false
                    requireView().buttonNext.isEnabled = false
                    requireView().userPermissionsRecyclerView.isEnabled = false
                    requireView().userAdminSwitch.isEnabled = false
                    requireView().userAdminSwitchText.isEnabled = false
                    requireView().changePinButton.isEnabled = false
                }
                // Users may edit themselves but not change their own role
                if (user?._id == ecrModel.userService.currentUser?._id) {
                    requireView().userAdminSwitch.isEnabled = false
                    requireView().userAdminSwitchText.isEnabled = false
                    requireView().buttonNext.isEnabled = true
                    requireView().changePinButton.isEnabled = true
                }
            }
        }
    }

    /**
     * Phones list the permissions in one column and other devices in a two-column grid. The
     * divider is added only if its drawable loads.
     */
    private fun setPermissionsView() {
        context?.let { context ->
            adapter = UserPermissionsAdapter(getUserPermissions(), false)
            requireView().userPermissionsRecyclerView.setAdapter(adapter)
            when {
                Device.isPhone() -> requireView().userPermissionsRecyclerView
                    .setLayoutManager(LinearLayoutManager(context))
                else -> requireView().userPermissionsRecyclerView
                    .setLayoutManager(GridLayoutManager(context, 2))
            }
            val divider = DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
            context.resources?.getDrawable(R.drawable.login_table_divider, null)
                ?.let {
                    divider.setDrawable(it)
                    requireView().userPermissionsRecyclerView.addItemDecoration(divider)
                }
        }
    }

    /**
     * Gives the role as the strings "admin" or "user", the same value initializeDialog compares
     * user.role against.
     */
    fun getUserRoleAsString(): String =
        if (requireView().userAdminSwitch != null && requireView().userAdminSwitch.isChecked) {
            "admin"
        } else {
            "user"
        }

    fun startUserUpdate() {
        updateUsername()
    }

    /**
     * First step of the update chain. It needs an existing user with an _id and does nothing
     * without one. An unchanged name skips the service call and moves straight on to the role
     * step.
     */
    open fun updateUsername() {
        val newName = requireView().usernameInputEditText.text?.trim().toString().replace("\n", "")
        val userId = user?._id ?: return
        if (newName == (user?.name ?: "")) {
            updateUserRole()
            return
        }
        ecrModel.userService.setUserName(userId, newName) { _, error ->
            when (error) {
                null -> updateUserRole()
                else -> {
                    showSnackError(error.message.toString())
                    requireView().buttonNext?.isEnabled = true
                }
            }
        }
    }

    /**
     * The role is sent only when the switch differs from the stored role. Either way, success
     * moves on to the permissions step.
     */
    fun updateUserRole() {
        if (user?.role == getUserRoleAsString()) {
            updateUserPermissions()
            return
        }
        val userId = user?._id ?: return
        ecrModel.userService.setUserRole(userId, getUserRoleAsString()) { _, error ->
            when (error) {
                null -> updateUserPermissions()
                else -> {
                    requireView().buttonNext?.isEnabled = true
                    showSnackError(error.message.toString())
                }
            }
        }
    }

    /**
     * Permissions are always sent as the full map, even if nothing was toggled.
     */
    fun updateUserPermissions() {
        val userId = user?._id ?: return
        ecrModel.userService.setUserPermissions(userId, getFormattedUserPermissions()) { _, error ->
            when (error) {
                null -> updatePin()
                else -> {
                    requireView().buttonNext?.isEnabled = true
                    showSnackError(error.message.toString())
                }
            }
        }
    }

    /**
     * Last step of the chain. With no pending change it closes at once; otherwise it stores the
     * new PIN and closes only on success.
     */
    override fun updatePin() {
        if (!isPinChanged()) {
            closeDialogWithReturnMessage()
            return
        }
        val userId = user?._id ?: return
        val newPin = pinNumber ?: return
        ecrModel.userService.setUserPin(userId, newPin) { _, error ->
            when (error) {
                null -> closeDialogWithReturnMessage()
                else -> {
                    requireView().buttonNext?.isEnabled = true
                    showSnackError(error.message.toString())
                }
            }
        }
    }

    /**
     * Starts with the default state of every AppPermission, then overrides each one whose enum
     * name matches a key in the user's stored map. Stored keys that match no permission are
     * ignored.
     */
    open fun getUserPermissions(): ArrayList<UserAppPermission> {
        val permissionData = ArrayList<UserAppPermission>()
        for (permission in AppPermission.values().toList()) {
            permissionData.add(UserAppPermission(permission, permission.default))
        }
        user?.permissions?.let {
            for (permission in it) {
                val results = permissionData.filter { it.permission.name == permission.key }
                if (results.size == 1) {
                    results.first().state = permission.value
                }
            }
        }
        return permissionData
    }

    /**
     * A row with a null state falls back to its permission's default. Keys are enum names, the
     * same form getUserPermissions matches against.
     */
    fun getFormattedUserPermissions(): HashMap<String, Boolean> {
        val formattedUserPermissions = hashMapOf<String, Boolean>()
        adapter.dataSet.forEach {
            formattedUserPermissions[it.permission.name] = it.state ?: it.permission.default
        }
        return formattedUserPermissions
    }

    fun showSnackError(errorTxt: String) {
        // Does nothing when the fragment is detached, so late service callbacks don't try to show
        // a snack without a context.
        context?.let {
            Snack.build(it, dialog?.window)
                .setText(errorTxt)
                .setBackgroundColor(Snack.COLOR_ERROR)
                .setAboveDialogFooterElements()
                .show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The summary saves only the mode flag and the user. The form also saves the permission
        // rows and the pending PIN, which onViewCreated restores.
        if (userViewer == true) {
            outState.putBoolean(EXTRA_USER_VIEWER, true)
            outState.putSerializable(EXTRA_USER, user)
            return
        }

        outState.putSerializable(EXTRA_USER, user)
        outState.putSerializable(EXTRA_USER_PERMISSION_DATA, adapter.dataSet)
        outState.putString(EXTRA_USER_PIN, pinNumber)
    }

    private fun onChangePinButtonPressed() {
        // Also reached from Next for a new user. The trimmed name is passed to the PIN dialog
        // through its arguments.
        if (pinDialogOpened) return
        val username =
            requireView().usernameInputEditText?.text?.trim().toString().replace("\n", "")
        val newFragment = NewUserPinDialogFragment()
        val bundle = Bundle()
        bundle.putString("com.torratix.ecr.extra.EXTRA_USERNAME", username)
        newFragment.arguments = bundle
        newFragment.show(parentFragmentManager, "UserDialogFragmentNewUserPinDialog")
        newFragment.setTargetFragment(this@UserDialogFragment, 0)
        pinDialogOpened = true
    }

    /**
     * For a new user, a saved PIN means the account is created right away. For an existing user,
     * only the alert is updated, and the PIN is stored later by updatePin when Next is pressed.
     */
    override fun onPinSaved(
        pin: String,
        completion: (User?, ECRError?) -> Unit
    ) {
        pinNumber = pin
        pinDialogOpened = false
        when (user) {
            null -> createUser()
            else -> {
                if (isPinChanged())
                    requireView().pinChangedAlert.visibility = View.VISIBLE
                else requireView().pinChangedAlert.visibility = View.GONE
            }
        }
    }

    /**
     * Enables Next again, because Next was left disabled when it opened the PIN dialog for a new
     * user.
     */
    override fun onPinDialogClose() {
        pinDialogOpened = false
        requireView().buttonNext?.isEnabled = true
    }

    /**
     * Returns without registering if no PIN has been entered. Next is enabled again in the
     * callback whatever the result.
     */
    override fun createUser() {
        val username = requireView().usernameInputEditText?.text?.trim().toString().replace("\n", "")
        val userPin = pinNumber ?: return
        setButtonNextEnabled(false)
        ecrModel.userService.registerUser(
            username,
            null,
            userPin,
            getUserRoleAsString(),
            getFormattedUserPermissions(),
            null
        ) { _, error ->
            requireView().buttonNext.isEnabled = true
            when (error) {
                null -> closeDialogWithReturnMessage()
                else -> showSnackError(error.message.toString())
            }
        }
    }

    override fun setButtonNextEnabled(enabled: Boolean) {
        requireView().buttonNext.isEnabled = enabled
    }

    /**
     * Passes the trimmed name to the target fragment before closing.
     */
    fun closeDialogWithReturnMessage() {
        val username = requireView().usernameInputEditText?.text?.trim().toString().replace("\n", "")
        (targetFragment as? UserDialogCallback)?.onEditUserComplete(username)
        dialog?.dismiss()
    }

    /**
     * Runs after the PIN is verified. A clock-in that has just started always shows the "less than
     * one hour" text.
     */
    override fun onVerifyPin(pin: String) {
        val userAdapter = UserTimeTrackingAdapter(ecrModel)
        val clockInDate = userAdapter.clockIn(user?.id)
        requireView().tvStatusTime.text =
            getString(R.string.day_started, getFormattedDate(clockInDate))

        requireView().tvWeekHours.text =
            getString(R.string.current_working_hours, getString(R.string.less_than_one_hour_lablel))
        enableOrDisableButtons(UserTimeTrackingStatus.CLOCK_IN)
        requireView().btnClockIn.text = getString(R.string.clock_out)
        isClockIn = true
        showSwitchUserButton(isClockIn)
    }

    override fun onVerifyPinDialogClose() {

    }

    /**
     * Shows the current user after a switch. The activity labels are reset to "start" first,
     * because setupUserSummaryDetailsViewer only ever sets them to "end".
     */
    override fun onSwitchUserDialogClose() {
        user = ecrModel.userService.currentUser
        requireView().btnBreak.text = getString(R.string.break_start)
        requireView().btnLunch.text = getString(R.string.lunch_start)
        requireView().btnOthers.text = getString(R.string.other_start)
        setupUserSummaryDetailsViewer()
        requireView().btnSwitchUser.visibility = View.INVISIBLE
    }

    /**
     * The listener is attached again on every resume. Returning true consumes Back after notifying
     * the target fragment.
     */
    override fun onResume() {
        super.onResume()
        // Back closes this dialog, except for the key event that returns from the summary dialog
        dialog?.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK && !isUserSummaryDialogOpened) {
                (targetFragment as? UserDialogCallback)?.onDialogDismiss()
                dismiss()
                true
            } else {
                isUserSummaryDialogOpened = false
                false
            }
        }
    }
}
