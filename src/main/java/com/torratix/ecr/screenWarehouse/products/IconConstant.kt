/*
 * Describes a selectable product icon: a numeric iconId, a drawable resource and a localized
 * label. The companion holds a fixed catalogue of fifteen icons with ids 1 to 15 and resolves a
 * stored iconId back to its entry. Id 1, the blank broken-image icon, is also the default.
 * Instances are Serializable, so they can be passed in a Bundle.
 */
package com.torratix.ecr.screenWarehouse.products

import android.content.Context
import com.torratix.ecr.R
import java.io.Serializable

open class IconConstant(
    var iconId: Int,
    var resourceId: Int,
    var label: String
) : Serializable {

    companion object {
        /**
         * Matches the first catalogue entry, so the default and the blank icon share an id.
         */
        private const val DEFAULT_ICON_ID = 1

        fun getDefaultIconId() = DEFAULT_ICON_ID

        fun getDefaultIcon(context: Context) = IconConstant(
                getDefaultIconId(),
                R.drawable.ic_broken_image,
                context.getString(R.string.product_icon_blank))

        /**
         * Builds a new list and resolves every label on each call. Lookups use the iconId values,
         * so an id that changes would make stored values resolve to a different icon.
         */
        fun getIconConstants(context: Context): ArrayList<IconConstant> = arrayListOf(
                IconConstant(getDefaultIconId(), R.drawable.ic_broken_image, context.getString(R.string.product_icon_blank)),
                IconConstant(2, R.drawable.product_icon_cars, context.getString(R.string.product_icon_cars)),
                IconConstant(3, R.drawable.product_icon_clothing, context.getString(R.string.product_icon_clothing)),
                IconConstant(4, R.drawable.product_icon_community, context.getString(R.string.product_icon_community)),
                IconConstant(5, R.drawable.product_icon_education, context.getString(R.string.product_icon_education)),
                IconConstant(6, R.drawable.product_icon_entertainment, context.getString(R.string.product_icon_entertainment)),
                IconConstant(7, R.drawable.product_icon_drinks, context.getString(R.string.product_icon_drinks)),
                IconConstant(8, R.drawable.product_icon_fruits, context.getString(R.string.product_icon_fruits)),
                IconConstant(9, R.drawable.product_icon_games, context.getString(R.string.product_icon_games)),
                IconConstant(10, R.drawable.product_icon_health, context.getString(R.string.product_icon_health)),
                IconConstant(11, R.drawable.product_icon_kids, context.getString(R.string.product_icon_kids)),
                IconConstant(12, R.drawable.product_icon_snacks, context.getString(R.string.product_icon_snacks)),
                IconConstant(13, R.drawable.product_icon_sports, context.getString(R.string.product_icon_sports)),
                IconConstant(14, R.drawable.product_icon_technology, context.getString(R.string.product_icon_technology)),
                IconConstant(15, R.drawable.product_icon_tools, context.getString(R.string.product_icon_tools))
        )

        fun lookupByIconId(context: Context, iconId: Int): IconConstant {
            // Linear search of a freshly built list: for example, iconId 7 returns the drinks
            // entry, while 0 or 16 finds nothing.
            val result = getIconConstants(context).firstOrNull { it.iconId == iconId }
            // An unknown id falls back to a new default instance with id 1, so the result is never
            // null.
            return if (result != null) result else getDefaultIcon(context)
        }
    }
}
