/*
 * Shows a dialog with one partner's stored details and statistics built from that partner's closed
 * receipts. When the view is created, the partner's fields are written to text views first. Then a
 * ClosedReceiptsViewModel is queried by the closed flag and the partner id, and each non-null list
 * it emits reruns five methods: total spend, visits in the last 30 days, the top three items by
 * quantity, the last three receipts, and last visit with average spend. Any value that is missing
 * is shown as a dash string. Editing closes this dialog and opens PartnersDialogFragment for the
 * same partner.
 */
package com.torratix.ecr.screenSettings.partners

import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.paging.PagedList
import com.torratix.ecr.R
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.screenStatistics.closedReceipts.ClosedReceiptsViewModel
import com.torratix.ecr.utils.DateUtils
import com.torratix.ecrmodel.entity.partners.PartnerEntity
import com.torratix.ecrmodel.entity.receipt.ReceiptEntity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import org.bson.Document
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

/**
 * The partner comes in through the constructor, not an arguments bundle, so it lives only in this
 * instance. The class is open so subclasses can override displayPartnerDetailsOnDialog.
 */
open class PartnersDialogDetailsFragment(private var partner: PartnerEntity? = null) : BaseDialogFragment() {

    companion object {
        const val TAG = "PartnersDialogDetailsFragment"
        /**
         * Number of decimal places used for every money amount shown in this dialog.
         */
        const val PARTNER_DECIMAL_PLACES = 2
        /**
         * A negative day offset added to the current time to get the cutoff for counting recent
         * visits.
         */
        const val LAST_THIRTY_DAYS = -30
        /**
         * Day.month.four-digit-year pattern, used only for the three receipt activity dates.
         */
        const val LAST_RECEIPT_ACTIVITY_DATE_FORMAT = "dd.MM.yyyy"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes so the partner passed to the
        // constructor is not lost. If the fragment were rebuilt through the no-argument
        // constructor, partner would be null and the dialog would dismiss itself.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setWindowAppearance()
        // The window is resized before the layout is inflated; the dialog and its window already
        // exist at this point.
        changeDialogSize()
        // With no partner the dialog is dismissed, but the layout is still inflated and returned.
        // The UI methods must therefore handle a null partner, which they do by falling back to
        // dashes.
        if (partner == null) dialog?.dismiss()
        return inflater.inflate(R.layout.fragment_partners_dialog_details, container, false)
    }

    private fun changeDialogSize() {
        val currentDialog = dialog
        val window = currentDialog?.window
        val screenSize = Point()
        // getSize fills screenSize in place. If there is no window or display, the point stays 0,0
        // and the null-safe calls below do nothing.
        window?.windowManager?.defaultDisplay.also { it?.getSize(screenSize) }
        val width = screenSize.x
        val height = screenSize.y
        // Sets the window to 90% of each screen dimension, for example 1080x1920 becomes 972x1728.
        window?.setLayout((width * 0.9).toInt(), (height * 0.90).toInt())
        window?.setGravity(Gravity.CENTER)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val btnCancel = requireView().findViewById<MaterialButton>(R.id.cancelButton)
        btnCancel.setOnClickListener {
            closeDialog()
        }
        // Static partner fields are filled in first. The receipt statistics follow later, whenever
        // the live data emits.
        displayPartnerDetailsOnDialog()
        populatePartnerDetailsUI()
    }

    private fun populatePartnerDetailsUI(){
        // Matches only closed receipts whose partnerId equals the bytes of this partner's id.
        val query = Document().append("closed", true)
            .append("partnerId", partner?._id?.toByteArray())
        val receiptsViewModel = ClosedReceiptsViewModel(query)
        // Bound to the view lifecycle, so updates stop when the view is destroyed. Each emission
        // recomputes every statistic from the full list.
        receiptsViewModel.liveData.observe(viewLifecycleOwner) {
            if (it != null) {
                calculateTotalSpending(it)
                calculateFrequencyOfVisit(it)
                getThreeOfFrequentItems(it)
                getLastThreePartnerActivities(it)
                // Runs after calculateTotalSpending. For an empty list it overwrites the
                // total-spend text with a dash, so this call has to stay last.
                getPartnerVisitFrequency(it)
            }
        }
    }

    /**
     * Calculate total spending from closed receipts
     */
    private fun calculateTotalSpending(receipts: PagedList<ReceiptEntity>) {
        // Sums the totals of all receipts in the list; an empty list gives zero.
        val total = getTotalSpending(receipts)
        val txtPartnerTotalSpending =
            requireView().findViewById<MaterialTextView>(R.id.partnerTotalSpend)

        // The total is shown through the average_spending string resource, with the currency code
        // placed before the amount.
        txtPartnerTotalSpending.text = getString(
            R.string.average_spending, getDefaultCurrency(),
            priceFormatter.getString(total, PARTNER_DECIMAL_PLACES)
        )
    }
    /**
     * Get default currency
     */
    private fun getDefaultCurrency(): String? {
        // Read from the shared ECR config; the return type allows null.
        return ecrModel.configService.config.currency.getDefaultCurrencyCode()
    }

    /**
     * Get partner's last visit date and average spending per visit
     */
    private fun getPartnerVisitFrequency(receipts: PagedList<ReceiptEntity>) {
        // The total is recomputed here rather than shared with calculateTotalSpending.
        val total = getTotalSpending(receipts)
        val txtLastVisit = requireView().findViewById<MaterialTextView>(R.id.partnerLastVisit)

        if (receipts.size > 0) {
            // The first receipt in list order is taken as the last visit. The order comes from the
            // view model's query, not from this method. A null createdAt leaves the text null.
            val lastDate = receipts[0]?.createdAt?.let { date -> DateUtils.getCustomDateString(date) }
            txtLastVisit.text = lastDate

            val txtAverageSpend = requireView().findViewById<MaterialTextView>(R.id.partnerAverageSpend)
            // divide with a RoundingMode keeps the scale of total. For example, 10.05 over 2
            // receipts gives 5.025, which rounds HALF_EVEN to 5.02.
            txtAverageSpend.text = getString(
                R.string.average_spending, getDefaultCurrency(),
                priceFormatter.getString(
                    total.divide(receipts.size.toBigDecimal(), RoundingMode.HALF_EVEN),
                    PARTNER_DECIMAL_PLACES
                )
            )
        } else {
            // With no receipts, last visit, average spend and total spend are all set to a dash.
            txtLastVisit.text = getString(R.string.dash)
            requireView().findViewById<MaterialTextView>(R.id.partnerAverageSpend).text = getString(R.string.dash)
            requireView().findViewById<MaterialTextView>(R.id.partnerTotalSpend).text = getString(R.string.dash)
        }
    }

    /**
     * Shows the last three partner activities from closed receipts
     */
    private fun getLastThreePartnerActivities(receipts: PagedList<ReceiptEntity>) {

        // getOrNull covers lists with fewer than three receipts; each of the three slots is filled
        // or dashed on its own.
        val receiptOne = receipts.getOrNull(0)
        val receiptTwo = receipts.getOrNull(1)
        val receiptThree = receipts.getOrNull(2)

        if (receiptOne != null) {
            val partnerActivityFirst =
                requireView().findViewById<MaterialTextView>(R.id.partnerFirstActivity)
            // The partner_activities string takes the formatted amount first and the currency code
            // second.
            partnerActivityFirst.text = getString(
                R.string.partner_activities,
                priceFormatter.formatValue(receiptOne.total, PARTNER_DECIMAL_PLACES),
                getDefaultCurrency()
            )
            val txtFirstPartnerActivity =
                requireView().findViewById<MaterialTextView>(R.id.txtFirstActivity)
            // A receipt without createdAt sets the date text to null, which leaves the view empty
            // instead of showing a dash.
            txtFirstPartnerActivity.text =
                receiptOne.createdAt?.let {
                    SimpleDateFormat(
                        LAST_RECEIPT_ACTIVITY_DATE_FORMAT, Locale.getDefault()
                    ).format(it)
                }
        } else{
            // A missing first receipt dashes both the amount and the date views.
            requireView().findViewById<MaterialTextView>(R.id.partnerFirstActivity).text =
                getString(R.string.dash)
            requireView().findViewById<MaterialTextView>(R.id.txtFirstActivity).text =
                getString(R.string.dash)
        }

        // Same handling as the first slot, for the second receipt.
        if (receiptTwo != null) {
            val partnerActivitySecond =
                requireView().findViewById<MaterialTextView>(R.id.partnerSecondActivity)
            partnerActivitySecond.text = getString(
                R.string.partner_activities,
                priceFormatter.formatValue(receiptTwo.total, PARTNER_DECIMAL_PLACES),
                getDefaultCurrency()
            )
            val txtSecondPartnerActivity =
                requireView().findViewById<MaterialTextView>(R.id.txtSecondActivity)
            txtSecondPartnerActivity.text =
                receiptTwo.createdAt?.let {
                    SimpleDateFormat(
                        LAST_RECEIPT_ACTIVITY_DATE_FORMAT, Locale.getDefault()
                    ).format(it)
                }
        } else {
            requireView().findViewById<MaterialTextView>(R.id.partnerSecondActivity).text =
                getString(R.string.dash)
            requireView().findViewById<MaterialTextView>(R.id.txtSecondActivity).text =
                getString(R.string.dash)
        }

        // Same handling as the first slot, for the third receipt.
        if (receiptThree != null) {
            val partnerActivityThird =
                requireView().findViewById<MaterialTextView>(R.id.partnerThirdActivity)
            partnerActivityThird.text = getString(
                R.string.partner_activities,
                priceFormatter.formatValue(receiptThree.total, PARTNER_DECIMAL_PLACES),
                getDefaultCurrency()
            )
            val txtThirdPartnerActivity =
                requireView().findViewById<MaterialTextView>(R.id.txtThirdActivity)
            txtThirdPartnerActivity.text =
                receiptThree.createdAt?.let {
                    SimpleDateFormat(
                        LAST_RECEIPT_ACTIVITY_DATE_FORMAT, Locale.getDefault()
                    ).format(it)
                }
        } else {
            requireView().findViewById<MaterialTextView>(R.id.partnerThirdActivity).text =
                getString(R.string.dash)
            requireView().findViewById<MaterialTextView>(R.id.txtThirdActivity).text =
                getString(R.string.dash)
        }
    }

    /**
     * Shows the three items bought most often, ranked by total quantity
     */
    private fun getThreeOfFrequentItems(receipts: PagedList<ReceiptEntity>) {
        // Maps each line description, which may be null, to its summed quantity across every line
        // of every receipt.
        val freqMap = HashMap<String?, Int?>()
        // Does one receiptLineProvider lookup per receipt. Receipts without an _id are skipped.
        receipts.forEach { r ->
            r._id?.let {  id ->
                ecrModel.receiptLineProvider.find(id).forEach { receiptLine ->
                if (freqMap.containsKey(receiptLine.description)) {
                    // For a description already seen, the line quantity, converted with toInt, is
                    // added to the stored count. If this line's quantity is null, the stored value
                    // becomes null.
                    freqMap[receiptLine.description] = (
                            receiptLine.quantity?.toInt()
                                ?.let { quantity -> freqMap[receiptLine.description]?.plus(quantity) }
                            )
                } else {
                    // For a new description, the line quantity is stored as is, possibly null.
                    freqMap[receiptLine.description] = receiptLine.quantity?.toInt()
                }
            }
        }}

        // Sorts by count, highest first, and null counts sort last. toMap keeps that order. Ties
        // keep HashMap iteration order. For example, {A:3, B:5, C:1} ranks B, A, C.
        val descQuantityRank = freqMap.toList().sortedByDescending { (_, value) -> value }.toMap()

        // Takes ranks one, two and three. Each is null when fewer distinct descriptions exist.
        val threeFrequentOfItems = descQuantityRank.toList().getOrNull(0)

        val secondFrequentOfItems = descQuantityRank.toList().getOrNull(1)

        val lastFrequentOfItems = descQuantityRank.toList().getOrNull(2)

        if (threeFrequentOfItems != null) {
            // If the top count is null, the view is left unchanged rather than dashed.
            threeFrequentOfItems.second?.let { count ->
                if (count > 1)
                    requireView().findViewById<MaterialTextView>(R.id.partnerFirstPurchases).text = getString(
                        R.string.partner_purchases,
                        threeFrequentOfItems.first, threeFrequentOfItems.second.toString()
                    )
                else
                    requireView().findViewById<MaterialTextView>(R.id.partnerFirstPurchases).text = getString(
                        R.string.partner_single_purchase,
                        threeFrequentOfItems.first, threeFrequentOfItems.second.toString()
                    )
            }
        } else
            requireView().findViewById<MaterialTextView>(R.id.partnerFirstPurchases).text = getString(R.string.dash)

        // Same rules for the second-ranked item.
        if (secondFrequentOfItems != null) {
            secondFrequentOfItems.second?.let { count ->
                if (count > 1) {
                    requireView().findViewById<MaterialTextView>(R.id.partnerSecondPurchases).text = getString(
                        R.string.partner_purchases,
                        secondFrequentOfItems.first, secondFrequentOfItems.second.toString()
                    )
                }
                else {
                    requireView().findViewById<MaterialTextView>(R.id.partnerSecondPurchases).text = getString(R.string.partner_single_purchase,
                        secondFrequentOfItems.first, secondFrequentOfItems.second.toString())
                }
            }

        } else
            requireView().findViewById<MaterialTextView>(R.id.partnerSecondPurchases).text = getString(R.string.dash)

        // Same rules for the third-ranked item.
        if (lastFrequentOfItems != null) {
            lastFrequentOfItems.second?.let { count ->
                if (count > 1) {
                    requireView().findViewById<MaterialTextView>(R.id.partnerThirdPurchases).text = getString(
                        R.string.partner_purchases,
                        lastFrequentOfItems.first, lastFrequentOfItems.second.toString()
                    )
                }
                else {
                    requireView().findViewById<MaterialTextView>(R.id.partnerThirdPurchases).text =
                        getString(R.string.partner_single_purchase,
                            lastFrequentOfItems.first, lastFrequentOfItems.second.toString())
                }
            }

        } else
            requireView().findViewById<MaterialTextView>(R.id.partnerThirdPurchases).text = getString(R.string.dash)
    }

    /**
     * Get partner's frequency of visit within last 30 days
     */
    private fun calculateFrequencyOfVisit(receipts: PagedList<ReceiptEntity>) {
        // Counts the receipts created after the cutoff; for example, 4 receipts with 2 inside the
        // window shows 2.
        var frequency = 0

        receipts.forEach { receipt ->
            val calendar: Calendar = Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_MONTH, LAST_THIRTY_DAYS)

            // The comparison is strictly after the cutoff, and receipts without createdAt are
            // never counted.
            if (receipt.createdAt?.after(calendar.time) == true) {
                frequency++
            }
        }

        // Shows the count through the average_visits resource, so zero receipts displays 0.
        requireView().findViewById<MaterialTextView>(R.id.partnerVisitFrequency).text =
            getString(R.string.average_visits, frequency.toString())
    }

    /**
     * Loops through closed receipts and return total spending
     */
    private fun getTotalSpending(receipts: PagedList<ReceiptEntity>): BigDecimal {
        // Starts from zero, so an empty list returns zero. Each receipt total is added as a
        // BigDecimal, so precision is kept.
        var total = BigDecimal.ZERO
        receipts.forEach {
            total = total.add(it.total)
        }
        return total
    }

    /**
     * Display partner details on dialog details
     */
    open fun displayPartnerDetailsOnDialog() {

        // The edit control is looked up as a MaterialTextView and used as a button.
        val btnChangePartnerInformation =
            requireView().findViewById<MaterialTextView>(R.id.editPartnerButton)
        btnChangePartnerInformation.setOnClickListener {
            // This dialog is dismissed before the edit dialog is shown on the parent fragment
            // manager. The edit dialog gets this fragment's target fragment, so its result goes to
            // the same receiver.
            dialog?.dismiss()
            val newFragment = PartnersDialogFragment(partner)
            newFragment.show(parentFragmentManager, "PartnersFragmentPartnersDialogFragment")
            newFragment.setTargetFragment(targetFragment, 0)
        }

        // Each missing name part falls back to a dash on its own, so a partner with only a first
        // name shows the name and one dash.
        requireView().findViewById<MaterialTextView>(R.id.partnerNames).text = getString(
            R.string.setting_partner_names,
            partner?.firstName ?: getString(R.string.dash), partner?.lastName ?: getString(R.string.dash)
        )

        requireView().findViewById<MaterialTextView>(R.id.partnerLocation).text = getString(
            R.string.setting_partner_location,
            partner?.addressLine1 ?: getString(R.string.dash), partner?.city ?: getString(R.string.dash),
            partner?.zipCode ?: getString(R.string.dash)
        )

        // Both dates go through DateUtils and stay null when the partner or the date is missing.
        val creationDate: String? = partner?.createdAt?.let { DateUtils.getCustomDateString(it) }
        val formattedDate: String? = partner?.birthDate?.let { DateUtils.getCustomDateString(it) }


        requireView().findViewById<MaterialTextView>(R.id.partnerEmail).text =
            partner?.email ?: getString(R.string.dash)
        requireView().findViewById<MaterialTextView>(R.id.partnerBirthday).text =
            formattedDate ?: getString(R.string.dash)
        requireView().findViewById<MaterialTextView>(R.id.partnerPhoneNumber).text =
            partner?.phone ?: getString(R.string.dash)
        requireView().findViewById<MaterialTextView>(R.id.partnerSlogan).text =
            partner?.companyInformation ?: getString(R.string.dash)
        // Unlike the fields above, since-date and company have no dash fallback, so a null value
        // shows an empty view.
        requireView().findViewById<MaterialTextView>(R.id.partnerSince).text = creationDate
        requireView().findViewById<MaterialTextView>(R.id.partnerCompany).text = partner?.companyId

        // Number, points and discount are always set to a dash; no partner data is read for them.
        requireView().findViewById<MaterialTextView>(R.id.partnerNumber).text =
            getString(R.string.dash)
        requireView().findViewById<MaterialTextView>(R.id.partnerPoints).text =
            getString(R.string.dash)
        requireView().findViewById<MaterialTextView>(R.id.partnerDiscount).text =
            getString(R.string.dash)
    }

    /**
     * Public so callers can close the dialog; the cancel button uses it too.
     */
    fun closeDialog() {
        dialog?.dismiss()
    }
}
