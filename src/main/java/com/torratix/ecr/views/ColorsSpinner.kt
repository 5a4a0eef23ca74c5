/*
 * Shows product group colours in a drop-down, each row with a tinted icon, a localised name and
 * its hex code, and tracks which colour the user picked. Assigning ecrModel or fragmentManager
 * calls reload. Reload refills the colorView list from the model's configuration, refreshes the
 * adapter and tries to show the grey default. The adapter holds colorView itself, so reload's
 * changes reach it through notifyDataSetChanged. Tapping a row sets selectedColor, and selectColor
 * does the same from a hex string.
 */
package com.torratix.ecr.views

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import com.torratix.ecr.R
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.entities.ProductGroupColor
import com.google.android.material.textview.MaterialTextView
import kotlinx.android.synthetic.main.view_color_spinner.view.*
import java.util.regex.Pattern

class ColorsSpinner(context : Context, attributeSet: AttributeSet) : Spinner(context, R.layout.view_color_spinner, attributeSet) {

    /**
     * Each assignment, including null, clears and reloads the list; with null the list stays
     * empty.
     */
    var ecrModel: Model? = null
        set(value) {
            field = value
            reload()
        }

    var fragmentManager: FragmentManager? = null
        set(value) {
            field = value
            reload()
        }

    /**
     * Called at the end of every reload, after the completion argument has run.
     */
    var onReload: (() -> Unit)? = null

    /**
     * Shared by reference with the adapter; only reload changes its contents.
     */
    private val colorView : ArrayList<ProductGroupColor> = ArrayList()

    /**
     * Set only by row taps and selectColor, not by reload or selectItem, so it can be null while
     * the default colour is shown.
     */
    var selectedColor : ProductGroupColor? = null
        private set
    /**
     * Builds a new instance on each read; lookups find it by hex code, not by identity.
     */
    val defaultColor : ProductGroupColor
        get() = ProductGroupColor(DEFAULT_GROUP_COLOR_NAME, DEFAULT_GROUP_COLOR_STRING, DEFAULT_GROUP_COLOR_HEX)

    init
    {
        // Installs the adapter over colorView, which stays empty until a model is assigned.
        setList(colorView)

        // Replaces the click listener installed by setList
        spinnerDropDown.setOnItemClickListener { _, _, i, _ ->
            selectedColor = colorView[i]
            // Index i can index colorView directly because the adapter wraps the same list, so
            // positions match.
            applyIconAndText(selectedColor)
        }
    }

    private fun applyIconAndText(productGroupColor: ProductGroupColor?) {
        productGroupColor?.let {
            // A missing or malformed code falls back to the default: for example "blue" fails the
            // regex and the icon is tinted #eeeeee, while the hexCode label below still shows the
            // raw value.
            val parsedHexCode = Color.parseColor(
                if (context.validateHexColor(it.colorHexCode ?: ""))
                    it.colorHexCode
                else defaultColor.colorHexCode
            )
            colorIcon?.setColorFilter( parsedHexCode)
            // colorName is the name of a string resource, such as group_color_grey, looked up at
            // run time.
            spinnerDropDown.setText(getStringByIdName(context, it.colorName))
            hexCode?.text = it.colorHexCode
        }
    }

    fun selectColor(colorString : String?) {
        // This is an exact string match, so "#EEEEEE" won't find "#eeeeee". With no match
        // selectedColor becomes null, and the icon and text keep whatever they showed before.
        selectedColor = colorView.firstOrNull { it.colorHexCode == colorString }
        applyIconAndText(selectedColor)
    }

    private fun reload(completion: (() -> Unit)? = null) {
        // Disabled while the list is rebuilt and enabled again before the callbacks run.
        isEnabled = false
        colorView.clear()
        ecrModel?.let {
            val colors = it.configService.getConfig().productGroupColor.allProductGroupColors
            colorView.addAll(colors)
        }
        (spinnerDropDown.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
        // Shows grey only if the loaded colours include one whose hex code is exactly #eeeeee;
        // otherwise selectItem does nothing and the previous display remains.
        selectItem(defaultColor)
        isEnabled = true
        completion?.invoke()
        onReload?.invoke()
    }

    override fun <T> setList(list: ArrayList<T>) {
        if (isCb701()) {
            spinnerDropDown.dropDownHeight = 300
        } else {
            spinnerDropDown.dropDownHeight = 350
        }

        spinnerDropDown.setAdapter(
            ColorSpinnerAdapter(
                context,
                R.layout.holder_spinner_color_item,
                list
            )
        )

        // For ColorsSpinner this listener is replaced in init as soon as setList returns.
        spinnerDropDown.setOnItemClickListener { parent, _, i, _ ->
            selectItem(parent.getItemAtPosition(i))
            spinnerDropDown.setSelection(0)
        }
    }

    /**
     * Applies the item only if it is a ProductGroupColor whose hex code is in the adapter list;
     * other types and unknown codes are ignored silently.
     */
    override fun <T> selectItem(item: T) {
        (spinnerDropDown.adapter as? ColorSpinnerAdapter<T>)?.let { adapter ->
            (item as? ProductGroupColor)?.let { productGroupColor ->
                if (adapter.hasItem(item)) {
                    applyIconAndText(productGroupColor)
                    setSelectedItem(productGroupColor)
                }
            }
        }
    }

    class ColorSpinnerAdapter<T>(
        context: Context,
        private val resource: Int,
        private val objects: ArrayList<T>
    ) : ArrayAdapter<T>(context, resource, objects) {

        /**
         * Reuses the recycled row when one is given; otherwise it inflates the item layout without
         * a parent.
         */
        override fun getView(position: Int, row: View?, parent: ViewGroup): View {
            var rowView = row
            val item = objects.getOrNull(position)
            if (rowView == null) {
                val layoutInflater =
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
                rowView = layoutInflater?.inflate(resource, null)
            }

            rowView?.findViewById<MaterialTextView>(R.id.colorName)?.let {
                it.text = getStringByIdName(context, (item as? ProductGroupColor)?.colorName)
            }

            rowView?.findViewById<AppCompatImageView>(R.id.colorIcon)?.let { icon ->
                (item as? ProductGroupColor)?.colorHexCode?.let {
                    // An invalid code leaves the icon's tint as it was.
                    if (context.validateHexColor(it)) {
                        icon.setColorFilter(Color.parseColor(it))
                    }
                }
            }

            rowView?.findViewById<MaterialTextView>(R.id.hexCode)?.let { hex ->
                (item as? ProductGroupColor)?.colorHexCode?.let {
                    if (context.validateHexColor(it)) {
                        hex.setBackgroundColor(Color.parseColor(it))
                    }
                }
            }
            // Reached only when no row was passed in and inflation produced nothing.
            return rowView ?: throw Error("Missing View for VatsAdapter")
        }

        override fun getCount(): Int = objects.size

        override fun getItem(position: Int): T? = objects.getOrNull(position)

        /**
         * Matches by hex code alone, so two colours sharing a code count as the same; an argument
         * that is not a ProductGroupColor gives false.
         */
        fun hasItem(item : T?) : Boolean {
            val color = item as? ProductGroupColor ?: return false
            return objects.any { it is ProductGroupColor && it.colorHexCode == color.colorHexCode }
        }
    }

    companion object {
        /**
         * Compiles the pattern from a string resource on each call; matches() requires the whole
         * string to fit the pattern.
         */
        private fun Context.validateHexColor(hexColor: String): Boolean {
            val pattern = Pattern.compile(getString(R.string.regex_for_hex_color))
            return pattern.matcher(hexColor).matches()
        }

        fun getStringByIdName(context: Context, idName: String?): String {
            val resources: Resources = context.resources
            // For a name with no string resource, getIdentifier returns 0, and getString(0) then
            // throws Resources.NotFoundException.
            val resourceId = resources.getIdentifier(idName, "string", context.packageName)
            return resources.getString(resourceId)
        }
        /**
         * Default grey entry; only its hex code is public.
         */
        private const val DEFAULT_GROUP_COLOR_NAME = "group_color_grey"
        private const val DEFAULT_GROUP_COLOR_STRING = "GREY"
        const val DEFAULT_GROUP_COLOR_HEX = "#eeeeee"
        const val TAG = "ColorsSpinner"
    }
}
