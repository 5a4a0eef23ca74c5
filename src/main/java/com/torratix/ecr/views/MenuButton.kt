/*
 * Compound menu entry that inflates a label-and-icon layout into itself and fills it from the
 * android:text and android:src attributes of its XML tag. Assigning text or image re-runs redraw,
 * which copies both values into the inflated label and icon views.
 */
package com.torratix.ecr.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import com.torratix.ecr.MainActivity
import com.torratix.ecr.R
import com.google.android.material.textview.MaterialTextView

class MenuButton: LinearLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Only this constructor inflates the child layout, and redraw looks its views up in that
        // layout, so the setters rely on the view being built from XML this way.
        LayoutInflater.from(context).inflate(R.layout.view_menu_button, this, true)

        // getAttributeResourceValue reads the attribute only as a resource reference in the
        // android namespace, with 0 as the fallback id.
        attrs?.let {attributeSet ->
            text = context.getString(
                attributeSet.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res/android",
                    "text",
                    0
                )
            )
        }

        attrs?.let {attributeSet ->
            image = context.getDrawable(
                attributeSet.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res/android",
                    "src",
                    0
                )
            )
        }

        this.isClickable = true

    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    var text: String = ""
        set(value) {
            field = value
            redraw()
        }

    var image: Drawable? = null
    set(value) {
        field = value
        redraw()
    }


    /**
     * The setters call this with no activity, so they leave the background alone; passing an
     * activity resets the row to main_menu_item_background. The label text doubles as the icon's
     * content description.
     */
    fun redraw(activity: MainActivity? = null) {

        activity?.let {
            findViewById<LinearLayout>(R.id.menuButtonsLayout)
                .background = activity.getDrawable(R.drawable.main_menu_item_background)
        }

        findViewById<MaterialTextView>(R.id.labelTextView).text = text
        findViewById<ImageView>(R.id.iconImageView).contentDescription = text
        findViewById<ImageView>(R.id.iconImageView).setImageDrawable(image)
    }

}
