/*
 * Custom numeric keypad that inflates its key layout and reports each tap as a string token
 * through onKeyPressed. Digit keys send their digit text, and the enter, multiplier and back keys
 * send the KEY_ constants. A Configuration chosen in XML or in code hides or shows the operator
 * keys, the 00 key and a blank filler view. It also moves three column guidelines, switching
 * between a four-column and a three-column grid.
 */
package com.torratix.ecr.views

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.torratix.ecr.R
import com.google.android.material.button.MaterialButton

class Numpad : ConstraintLayout {

    companion object {
        const val TAG = "Numpad"

        /**
         * Tokens sent for the non-digit keys, so listeners can tell them apart from digit strings
         * such as "0" or "00".
         */
        const val KEY_ADD = "add"
        const val KEY_MULTI = "multi"
        const val KEY_BACK = "back"
    }

//    region ======== Attributes ========================================

    enum class Configuration{
        CALCULATOR, NUMBERS_ONLY, PINPAD
    }

    fun setConfiguration(configuration: Configuration) { this.configuration = configuration }
    /**
     * Assigning a value reconfigures the layout at once, but the initial CALCULATOR value does not
     * run the setter, so reconfigure has not run until something assigns the property.
     */
    @set:JvmName("assignConfiguration") var configuration: Configuration = Configuration.CALCULATOR
    set(value) {
        field = value
        reconfigure(configuration)
    }

    /**
     * The XML constructor overwrites this default from the numpadSpaceColor attribute, and the
     * setter paints the filler view right away.
     */
    var spaceColor: Int = 0xFFFF0000.toInt()
    set(value) {
        field = value
        applySpaceColor(value)
    }

    fun setOnKeyPressed(onKeyPressed: (String) -> Unit) { this.onKeyPressed = onKeyPressed }
    /**
     * Each key's click lambda reads this property when clicked, so a listener assigned after
     * construction still receives every tap.
     */
    @set:JvmName("assignOnKeyPressed") var onKeyPressed: (String) -> Unit = {}

//    endregion

//    region ======== Constructors =======================================

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        // The key lookups and the reconfigure and applySpaceColor calls below depend on this
        // inflated layout, which the other constructors do not create.
        LayoutInflater.from(context).inflate(R.layout.view_numpad, this, true)

        setKeyListener<View>(this,R.id.key_0_button, "0")
        setKeyListener<View>(this,R.id.key_1_button, "1")
        setKeyListener<View>(this,R.id.key_2_button, "2")
        setKeyListener<View>(this,R.id.key_3_button, "3")
        setKeyListener<View>(this,R.id.key_4_button, "4")
        setKeyListener<View>(this,R.id.key_5_button, "5")
        setKeyListener<View>(this,R.id.key_6_Button, "6")
        setKeyListener<View>(this,R.id.key_7_button, "7")
        setKeyListener<View>(this,R.id.key_8_button, "8")
        setKeyListener<View>(this,R.id.key_9_button, "9")
        setKeyListener<View>(this,R.id.key_00_button, "00")
        setKeyListener<View>(this,R.id.key_enter_button, KEY_ADD)
        setKeyListener<View>(this,R.id.key_multiplier_button, KEY_MULTI)
        setKeyListener<View>(this,R.id.key_back_button, KEY_BACK)

        // read attributes from XML
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.Numpad)
        // The enum attribute maps 0, 1 and 2 to the three configurations. A missing attribute
        // reads as 0 and applies CALCULATOR. Any other value leaves the property unassigned, so
        // the layout keeps its XML state.
        when(typedArray.getInt(R.styleable.Numpad_numpadConfiguration, 0)) {
            0 -> configuration = Configuration.CALCULATOR
            1 -> configuration = Configuration.NUMBERS_ONLY
            2 -> configuration = Configuration.PINPAD
        }
        // Without the attribute the color falls back to -1, which as an ARGB int is opaque white.
        spaceColor = typedArray.getColor(R.styleable.Numpad_numpadSpaceColor, -1)
        // A TypedArray must be recycled once its values are read.
        typedArray.recycle()

    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

//    endregion

//    region ======== Private Functions ===================================

    private fun <T : View> setKeyListener(view: View, id: Int, key: String) {
        // A key id not found in the layout is skipped instead of failing.
        view.findViewById<T>(id)?.setOnClickListener { onKeyPressed(key) }
    }

    private fun applySpaceColor(color: Int) {
        findViewById<View>(R.id.num_ghost_view).background = ColorDrawable(color)
    }

    /**
     * Every lookup is nullable, so views missing from the layout are skipped.
     */
    private fun reconfigure(toConfiguration: Configuration) {
        val mulButton = findViewById<MaterialButton?>(R.id.key_multiplier_button)
        val eqButton = findViewById<MaterialButton?>(R.id.key_enter_button)
        val spaceView = findViewById<View?>(R.id.num_ghost_view)
        val zeroTwiceButton = findViewById<MaterialButton?>(R.id.key_00_button)

        val guideline1 = findViewById<Guideline?>(R.id.guideline_col1)
        val guideline2 = findViewById<Guideline?>(R.id.guideline_col2)
        val guideline3 = findViewById<Guideline?>(R.id.guideline_col3)

        when (toConfiguration) {
            // Numbers only: the operator keys and the filler are hidden and 00 stays, on a
            // three-column grid whose third guideline sits at 100%. The fourth column therefore
            // has no width.
            Configuration.NUMBERS_ONLY -> {
                mulButton?.visibility = GONE
                eqButton?.visibility = GONE
                spaceView?.visibility = GONE
                zeroTwiceButton?.visibility = VISIBLE

                guideline1?.setGuidelinePercent(0.33F)
                guideline2?.setGuidelinePercent(0.67F)
                guideline3?.setGuidelinePercent(1F)
            }
            // Pinpad: like numbers only, but the blank filler view is shown and the 00 key is
            // hidden.
            Configuration.PINPAD -> {
                mulButton?.visibility = GONE
                eqButton?.visibility = GONE
                spaceView?.visibility = VISIBLE
                zeroTwiceButton?.visibility = GONE

                guideline1?.setGuidelinePercent(0.33F)
                guideline2?.setGuidelinePercent(0.67F)
                guideline3?.setGuidelinePercent(1F)
            }
            else -> {
                // Calculator: every key except the filler is visible, on four equal columns split
                // at 25%, 50% and 75%.
                mulButton?.visibility = VISIBLE
                eqButton?.visibility = VISIBLE
                spaceView?.visibility = GONE
                zeroTwiceButton?.visibility = VISIBLE

                guideline1?.setGuidelinePercent(0.25F)
                guideline2?.setGuidelinePercent(0.5F)
                guideline3?.setGuidelinePercent(0.75F)
            }
        }

        // Requests a new measure pass so the changed visibilities and guideline positions take
        // effect.
        requestLayout()
    }

//    endregion

}
