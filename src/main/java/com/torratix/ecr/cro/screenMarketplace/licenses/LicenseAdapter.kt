/*
 * Shows licenses in a RecyclerView, one row per entry of the list passed in, and turns each row's
 * buttons into callbacks that the screen sets. onBindViewHolder passes the license, a new
 * DateFormatter, the adapter-wide click flag and tenant id, and the two callback properties to
 * ViewHolder.bind. bind fills the text fields, colours the toolbar from the computed status and
 * migration state, and decides which buttons appear. The actions button opens a one-item popup
 * built by setupOnClickListener, and choosing that item reports the license and its Actions value
 * to onOptionItemClicked. Both callback properties are read at bind time, so they should be set
 * before rows are bound.
 */
package com.torratix.ecr.cro.screenMarketplace.licenses

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListPopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.Device
import com.torratix.ecr.cro.R
import com.torratix.ecr.formatters.DateFormatter
import com.torratix.ecr.views.Spinner
import com.torratix.ecrmodel.entity.license.LicenseDuration
import com.torratix.ecrmodel.entity.license.LicenseEntityCro
import com.torratix.ecrmodel.entity.license.LicenseStatus
import com.torratix.ecrmodel.entity.license.LicenseStatusCB
import com.torratix.ecrmodel.entity.license.MigrationState
import com.google.android.material.button.MaterialButton
import kotlinx.android.synthetic.main.license_holder_2.view.*
import java.io.Serializable

/**
 * The list is kept as given and never changed here, so getItemCount and the positions used in
 * onBindViewHolder follow it directly. enableClickOnLicense and tenantIdStr apply to every row
 * alike.
 */
class LicenseAdapter(
    private val licenses: List<LicenseEntityCro>,
    private val enableClickOnLicense: Boolean,
    private val tenantIdStr: String
) :
    RecyclerView.Adapter<LicenseAdapter.ViewHolder>() {

    /**
     * Called when a row's take-license button is tapped, with the license and the holder's
     * adapterPosition read at tap time. The default does nothing, so taps are ignored until the
     * screen assigns a handler.
     */
    var onItemClicked: (LicenseEntityCro, Int) -> Unit = { _, _ -> }
    /**
     * Called when the single item in an actions popup is chosen, with the license and the action
     * that popup offered (SLEEP, WAKEUP or RENEW). The default does nothing.
     */
    var onOptionItemClicked: (LicenseEntityCro, Actions) -> Unit = { _, _ -> }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.license_holder_2, parent, false)
        )
    }

    /**
     * The current values of onItemClicked and onOptionItemClicked are captured into the row's
     * listeners here. A handler assigned later reaches only rows that are bound after the
     * assignment.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val license = licenses[position]
        holder.bind(
            license,
            DateFormatter(),
            enableClickOnLicense,
            tenantIdStr,
            onItemClicked,
            onOptionItemClicked
        )
    }

    override fun getItemCount(): Int {
        return licenses.size
    }

    /**
     * Keeps no state of its own: every bind rewrites the views of itemView, so a recycled row must
     * have each view it uses reset or set again in bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Returns null and changes nothing when the view has no context; otherwise it applies all
         * row fields in one pass. The order matters in one place: the actions button is hidden
         * first and is then revealed by at most one of the later action rules.
         */
        fun bind(
            license: LicenseEntityCro,
            dateFormatter: DateFormatter,
            enableClickOnLicense: Boolean,
            tenantIdStr: String,
            listener: (LicenseEntityCro, Int) -> Unit,
            optionListener: (LicenseEntityCro, Actions) -> Unit
        ): Unit? = with(itemView) {
            val ctx = context ?: return null

            // Computed once and used for the toolbar colour, the take-license button and the
            // action rules; the raw license.status is consulted only in the yearly renew rule
            // further down.
            val status = license.calculateStatusCB()
            // Only the take-license button depends on this flag. It is cleared for SLEEP_SUSPEND
            // and for any status not listed in the when below.
            var showActionButton = true

            // A null or empty id shows the not-assigned text instead of a blank.
            licenceId.text = if (license.id.isNullOrEmpty()) {
                ctx.getString(R.string.license_not_assigned)
            } else {
                license.id
            }
            // Compared with the literal four-letter text "null", so only that value gets the
            // no-device label; any other value, including an empty string, is shown as it is.
            if (license.deviceId == "null") {
                deviceId.text = ctx.getString(R.string.lbl_no_device_id)
            } else {
                deviceId.text = license.deviceId
            }
            tenantLicenseId.text = if (license.tenantLicenseId.isNullOrEmpty()) {
                ""
            } else {
                license.tenantLicenseId
            }
            // Every row shows the same adapter-wide tenant id, and an empty one stays empty.
            tenantId.text = if (tenantIdStr.isEmpty()) {
                ""
            } else {
                tenantIdStr
            }
            // A missing date makes let yield null, and that null is what the text is set to.
            createdAt.text =
                license.createdAt?.let { date -> dateFormatter.formatShortDateTime(ctx, date) }
            validFrom.text =
                license.validFrom?.let { date -> dateFormatter.formatShortDateTime(ctx, date) }
            // The label and the value are shown or hidden together, and only when the location has
            // at least one character.
            if ((license.deviceLocation?.length ?: 0) > 0) {
                deviceLocation.visibility = View.VISIBLE
                deviceLocationLabel.visibility = View.VISIBLE
                deviceLocation.text = license.deviceLocation
            } else {
                deviceLocationLabel.visibility = View.GONE
                deviceLocation.visibility = View.GONE
            }
            licenseDuration.text = ctx.getString(license.duration.resId)
            licenseStatus.text = ctx.getString(status.resId)
            // The message row is shown only when messageId is present, non-empty and not exactly
            // "false"; the comparison is case-sensitive. An id that getMessageById does not know
            // still shows the row, with an empty message.
            if (
                license.additional?.messageId.isNullOrEmpty().not()
                && license.additional?.messageId.equals("false").not()
            ) {
                // findViewById with a safe call skips a view that is missing from the layout
                // instead of throwing.
                this.findViewById<TextView>(R.id.lblStatusLicense)?.visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.licenceMessage)?.visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.licenceMessage)?.text =
                    getMessageById(license.additional?.messageId, this.context)
            } else {
                this.findViewById<TextView>(R.id.lblStatusLicense)?.visibility = View.GONE
                this.findViewById<TextView>(R.id.licenceMessage)?.visibility = View.GONE
            }
            // Hidden first so that a recycled row does not keep the button from its earlier
            // license; the sleep and renew rules below show it again when they apply.
            actionsButton.visibility = View.GONE
            // The toolbar colour is chosen only when additional is present. In every listed
            // status, RUNNING, REQUEST, REQUESTED and FINISHED give orange and ERROR gives red;
            // any other migration state gets the status's own colour. For example, ACTIVE with no
            // migration gives green, SLEEP gives blue, and both suspend states give red.
            when (status) {

                LicenseStatusCB.ACTIVE -> {
                    license.additional?.also {
                        when (it.migrationState) {
                            MigrationState.RUNNING -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.REQUEST -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.REQUESTED -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.FINISHED -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.ERROR -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_red
                                )
                            else -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.backround_selector_green
                                )
                        }
                    }
                }

                LicenseStatusCB.ACTIVE_WARNING -> {
                    license.additional?.also {
                        when (it.migrationState) {
                            MigrationState.RUNNING -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.REQUEST -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.REQUESTED -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.FINISHED -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.ERROR -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_red
                                )
                            else -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_yellow
                                )
                        }
                    }
                }

                LicenseStatusCB.ACTIVE_SUSPEND -> {
                    license.additional?.also {
                        when (it.migrationState) {
                            MigrationState.RUNNING -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.REQUEST -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.REQUESTED -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.FINISHED -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.ERROR -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_red
                                )
                            else -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_red
                                )
                        }
                    }
                }

                LicenseStatusCB.SLEEP -> {
                    license.additional?.also {
                        when (it.migrationState) {
                            MigrationState.RUNNING -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.REQUEST -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.REQUESTED -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.FINISHED -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.ERROR -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_red
                                )
                            else -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_blue
                                )
                        }
                    }
                }

                LicenseStatusCB.SLEEP_WARNING -> {
                    license.additional?.also {
                        when (it.migrationState) {
                            MigrationState.RUNNING -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.REQUEST -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.REQUESTED -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.FINISHED -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.ERROR -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_red
                                )
                            else -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_dark_blue
                                )
                        }
                    }
                }

                LicenseStatusCB.SLEEP_SUSPEND -> {
                    license.additional?.also {
                        when (it.migrationState) {
                            MigrationState.RUNNING -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.REQUEST -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.REQUESTED -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.FINISHED -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_orange
                                )
                            MigrationState.ERROR -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_red
                                )
                            else -> licenceToolbar.background =
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.background_selector_red
                                )
                        }
                    }
                    // A license that is sleeping and suspended cannot be taken, so the
                    // take-license button stays hidden.
                    showActionButton = false
                }
                else -> {
                    showActionButton = false
                }
            }

            // Falls back to "-" both when additional is missing and when it has no establishment
            // mark.
            val establishmentMark = license.additional?.let { it.establishmentMark ?: "-" } ?: "-"
            val posMark = license.additional?.posMark
            var posEstMark = establishmentMark
            // Worked cases: mark "A1" and pos "P3" give "A1 / P3"; no mark and pos "P3" give "P3";
            // no pos mark leaves the establishment mark alone, so "-" when neither is set.
            if (posMark != null) {
                posEstMark = if (establishmentMark != "-") {
                    "$establishmentMark / $posMark"
                } else {
                    posMark
                }
            }
            estMarkPosMark.text = posEstMark
            // Both the adapter-wide flag and the status must allow it; in every other case the
            // button is hidden, so a recycled row cannot keep an old listener visible.
            if (enableClickOnLicense && showActionButton) {
                takeLicenseButton.visibility = View.VISIBLE
                takeLicenseButton.setOnClickListener {
                    // adapterPosition is read when the tap happens, not when the row is bound, so
                    // the index reflects the holder's position at that moment.
                    listener(license, adapterPosition)
                }
            } else {
                takeLicenseButton.visibility = View.GONE
            }

            // Runs only when the sleep flag is known. It applies to monthly licenses that are in
            // neither suspend state.
            license.additional?.sleep?.let { sleep ->
                //Sleep Section
                if (
                    license.duration == LicenseDuration.MONTHLY
                    && status != LicenseStatusCB.ACTIVE_SUSPEND
                    && status != LicenseStatusCB.SLEEP_SUSPEND
                ) {
                    actionsButton.visibility = View.VISIBLE
                    // A sleeping license offers WAKEUP and an awake one offers SLEEP, so the popup
                    // always proposes the opposite of the current state.
                    var action = Actions.SLEEP
                    if (sleep) {
                        action = Actions.WAKEUP
                    }

                    setupOnClickListener(
                        action,
                        license,
                        actionsButton,
                        itemView.context,
                        optionListener
                    )
                }
            }

            //Yearly
            //RENEW
            license.additional?.expired?.let { expired ->
                if (
                    license.duration == LicenseDuration.YEARLY
                    && status == LicenseStatusCB.ACTIVE_SUSPEND
                ) {
                    if (expired) {
                        actionsButton.visibility = View.VISIBLE
                        setupOnClickListener(
                            Actions.RENEW,
                            license,
                            actionsButton,
                            itemView.context,
                            optionListener
                        )
                    }
                }
            }

            // Second yearly renew rule, for active licenses in the warning state. The sleep rule
            // needs MONTHLY and the two renew rules need different statuses, so at most one of the
            // three rules installs a listener in a given bind.
            if (
                license.status == LicenseStatus.ACTIVE
                && license.duration == LicenseDuration.YEARLY
                && status == LicenseStatusCB.ACTIVE_WARNING
            ) {
                actionsButton.visibility = View.VISIBLE
                setupOnClickListener(
                    Actions.RENEW,
                    license,
                    actionsButton,
                    itemView.context,
                    optionListener
                )
            }

            // Shows the source of the migration when one is recorded; otherwise, also when
            // additional is missing, the run branch hides both views.
            license.additional?.migratedFrom?.also { migratedFrom ->
                migratedFromLayout.visibility = View.VISIBLE
                findViewById<TextView>(R.id.migratedFrom).visibility = View.VISIBLE
                findViewById<TextView>(R.id.migratedFrom).text = migratedFrom
            } ?: run {
                migratedFromLayout.visibility = View.GONE
                findViewById<TextView>(R.id.migratedFrom).visibility = View.GONE
            }

            // UNKNOWN hides the migration status, and any other state shows its string resource.
            // Nothing here runs when additional or its migration state is missing.
            license.additional?.migrationState?.let { migration ->
                if (migration == MigrationState.UNKNOWN) {
                    findViewById<TextView>(R.id.migrationStatusLayout).visibility = View.GONE
                    findViewById<TextView>(R.id.migrationStatus).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.migrationStatusLayout).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.migrationStatus).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.migrationStatus).text = ctx.getString(migration.resId)
                }
            }
        }

        /**
         * Maps the known message ids to their string resources; null or any other id gives an
         * empty string, which the caller shows as it is.
         */
        private fun getMessageById(messageId: String?, context: Context): String {
            var messageText = ""
            when (messageId) {
                SLEEP_1 -> messageText = context.getString(R.string.msg_sleep_1)
                WARNING_1 -> messageText = context.getString(R.string.msg_warning_1)
                WARNING_2 -> messageText = context.getString(R.string.msg_warning_2)
                WAKEUP_1 -> messageText = context.getString(R.string.msg_wakeup_1)
                SUSPEND_1 -> messageText = context.getString(R.string.msg_suspend_1)
                SUSPEND_2 -> messageText = context.getString(R.string.msg_suspend_2)
            }
            return messageText
        }


        /**
         * Replaces any earlier click listener on the button, so the last action installed for this
         * row is the one offered.
         */
        private fun setupOnClickListener(
            action: Actions,
            license: LicenseEntityCro,
            actionsButton: MaterialButton,
            context: Context,
            optionListener: (LicenseEntityCro, Actions) -> Unit
        ) {
            // A new popup is built on every tap, anchored to the tapped button, so no popup state
            // is kept between taps.
            actionsButton.setOnClickListener { v ->
                val window = ListPopupWindow(context)
                window.anchorView = v
                // POPUP_WIDTH is passed through Device.convertDpToPx and the result is used as the
                // popup's content width.
                window.setContentWidth(
                    Device.convertDpToPx(
                        POPUP_WIDTH
                    )
                )

                // The list holds exactly one entry, the label of the action chosen in bind, so any
                // item click means that action.
                val items: ArrayList<String> = ArrayList()
                items.add(context.getString(action.type))

                val adapter =
                    Spinner.SpinnerAdapter(
                        context,
                        R.layout.holder_spinner_item,
                        items
                    )
                adapter.setDropDownViewResource(R.layout.holder_spinner_item)

                window.setAdapter(adapter)
                // The clicked index is ignored; the captured action is reported and the popup is
                // closed afterwards.
                window.setOnItemClickListener { _, _, _, _ ->
                    optionListener(license, action)
                    window.dismiss()
                }

                window.show()
            }
        }

    }

    /**
     * position is the lookup key used by fromPosition, and type holds the string resource used as
     * the popup label. Being Serializable lets a value be stored wherever Java serialization is
     * accepted.
     */
    enum class Actions(val position: Int, val type: Int) : Serializable {
        SLEEP(0, R.string.license_action_sleep),
        WAKEUP(1, R.string.license_action_awake),
        RENEW(2, R.string.license_action_renew);

        companion object {
            /**
             * Built once from all constants keyed by position; for example, 0 maps to SLEEP and 2
             * maps to RENEW.
             */
            private val map = values().associateBy(Actions::position)
            /**
             * Returns null for a position that matches no constant, such as 3 or -1.
             */
            fun fromPosition(type: Int) = map[type]
        }

    }

    companion object {
        const val TAG = "LicensesAdapter"

        /**
         * A width in dp, read by setupOnClickListener for every popup.
         */
        const val POPUP_WIDTH = 280.0F

        /**
         * These ids are matched exactly against additional.messageId in getMessageById; each one
         * selects one message string.
         */
        const val SLEEP_1 = "SLEEP_1"
        const val WARNING_1 = "WARNING_1"
        const val WARNING_2 = "WARNING_2"
        const val WAKEUP_1 = "WAKEUP_1"
        const val SUSPEND_1 = "SUSPEND_1"
        const val SUSPEND_2 = "SUSPEND_2"
    }
}
