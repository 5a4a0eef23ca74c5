/*
 * Edits the receipt header or footer as a list of numbered lines in a RecyclerView dialog. On view
 * creation the stored lines for the chosen kind are read through SharedPreferencesUtils, wrapped
 * in HeaderFooterLine objects in headerFooterList, and given to a HeaderFooterAdapter. The add and
 * delete buttons change the lines through that adapter. Save writes the non-null line texts back
 * to preferences and notifies the target fragment. On recreation the list and header flag return
 * from the saved-instance Bundle, and the adapter and title are rebuilt from them.
 */
package com.torratix.ecr.screenSettings.cashregister

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.torratix.ecr.SharedPreferencesUtils
import com.torratix.ecr.extensions.setWindowAppearance
import com.torratix.ecr.fragments.BaseDialogFragment
import com.torratix.ecr.views.snacks.Snack
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

/**
 * Only isHeader == true selects the header, so null and false both edit the footer; the
 * constructor value does not survive recreation, which is why it also goes into the Bundle.
 */
class AddHeaderFooterDialogFragment(var isHeader: Boolean? = null) : BaseDialogFragment() {

    /**
     * A var because onViewStateRestored may replace it with the deserialized list.
     */
    private var headerFooterList = mutableListOf<HeaderFooterLine>()
    private lateinit var adapter: HeaderFooterAdapter
    /**
     * Only ever appended to, so it holds every string read by setHeaderFooterData.
     */
    private val stringList: MutableList<String> = mutableListOf()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setWindowAppearance()
        return inflater.inflate(R.layout.dialog_add_footer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        context?.let { context ->
            setTitle()
            setHeaderFooterData()
            setAdapter()

            requireView().findViewById<MaterialButton>(R.id.saveHeaderFooter).setOnClickListener {
                // The current lines are always written, so deleting every line clears the stored
                // header or footer.
                run {
                    val textList = mutableListOf<String>()
                    for (line: HeaderFooterLine in headerFooterList) {
                        // Lines whose text is null are dropped, but empty strings from newly added
                        // lines are kept and saved as blank lines.
                        line.line?.let { textList.add(it) }
                    }

                    if (isHeader == true) {
                        val header = SharedPreferencesUtils.setHeaderAsString(textList)
                        SharedPreferencesUtils.setReceiptHeaderToSharedPreference(context.applicationContext, header)
                    } else {
                        val footer = SharedPreferencesUtils.setFooterAsString(textList)
                        SharedPreferencesUtils.setReceiptFooterToSharedPreference(context.applicationContext, footer)
                    }
                }
                (targetFragment as? CashRegisterSettingsFragment)?.onHeaderFooterDialogClosed(context.getString(R.string.saved))
                dialog?.dismiss()
            }

            requireView().findViewById<MaterialButton>(R.id.cancelHeaderFooter).setOnClickListener {
                dismiss()
            }

            requireView().findViewById<MaterialButton>(R.id.createNewLine).setOnClickListener {
                // Caps the list at MAX_LINES; with 10 lines a warning snack is shown instead of
                // adding another.
                if (headerFooterList.size < MAX_LINES) {
                    val newLine = HeaderFooterLine().apply {
                        line = ""
                        // With 3 existing lines the new one gets position 4, continuing the
                        // numbering from setHeaderFooterData.
                        position = headerFooterList.size + 1
                    }

                    adapter.addItem(newLine)

                    requireView().findViewById<RecyclerView>(R.id.footerHeaderRecyclerView).smoothScrollToPosition(headerFooterList.size )
                } else {
                    Snack.build(context, dialog?.window)
                        .setText(getString(R.string.settings_general_max_line, MAX_LINES.toString()))
                        .setBackgroundColor(Snack.COLOR_WARNING)
                        .setAboveDialogFooterElements()
                        .show()
                }

            }

            requireView().findViewById<MaterialButton>(R.id.deleteLastLine).setOnClickListener {
                adapter.removeLastItem()
            }
        }
    }

    /**
     * Called from both onViewCreated and onViewStateRestored; each call builds a new adapter over
     * whatever headerFooterList currently refers to, replacing the earlier adapter.
     */
    fun setAdapter() {
        adapter = HeaderFooterAdapter(headerFooterList)
        requireView().findViewById<RecyclerView>(R.id.footerHeaderRecyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.footerHeaderRecyclerView).layoutManager = LinearLayoutManager(context)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // mutableListOf produces an ArrayList on the JVM, so the cast normally succeeds; if it
        // failed, null would be stored and restore would keep the list loaded from preferences.
        outState.putSerializable(CURRENT_LIST, headerFooterList as? ArrayList<HeaderFooterLine>)
        // The flag is stored only when it is non-null.
        isHeader?.let { outState.putBoolean(EXTRA_IS_HEADER, it) }
    }

    /**
     * Runs after onViewCreated, so a saved list replaces the one just loaded from preferences and
     * the new adapter shows it.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        (savedInstanceState?.getSerializable(CURRENT_LIST) as? MutableList<HeaderFooterLine>)?.let { headerFooterList = it }
        setAdapter()
        // getBoolean gives false when the key is absent, so a null flag comes back as false, which
        // still means footer.
        savedInstanceState?.let { isHeader = it.getBoolean(EXTRA_IS_HEADER) }
        setTitle()
    }


    fun setTitle() {
        if (isHeader == true) {
            requireView().findViewById<MaterialTextView>(R.id.titleTextView)?.text = context?.getText(R.string.settings_general_header_receipt)
        } else {
            requireView().findViewById<MaterialTextView>(R.id.titleTextView)?.text = context?.getText(R.string.settings_general_header_footer)
        }
    }

    /**
     * Appends to both lists, so each call adds the stored lines again on top of any lines already
     * present.
     */
    private fun setHeaderFooterData() {

        if (isHeader == true) {
            stringList.addAll(SharedPreferencesUtils.getHeaders(ecrModel.applicationContext))
        } else {
            stringList.addAll(SharedPreferencesUtils.getFooters(ecrModel.applicationContext))
        }

        // Line positions are 1-based
        stringList.forEachIndexed { index, line ->
            headerFooterList.add(HeaderFooterLine().apply {
                this.line = line
                this.position = index+1
            })
        }
    }

    /**
     * Save calls this on the target fragment only when it is a CashRegisterSettingsFragment,
     * passing the saved message.
     */
    interface OnHeaderFooterDialogClosed {
        fun onHeaderFooterDialogClosed(message: String)
    }

    companion object {
        const val TAG = "AddHeaderFooterDialogFragment"
        /**
         * Bundle keys used by onSaveInstanceState and onViewStateRestored.
         */
        const val CURRENT_LIST = "list"
        const val MAX_LINES = 10
        const val EXTRA_IS_HEADER = "extra_is_header"
    }
}
