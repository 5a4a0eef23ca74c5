/*
 * Lists subgroup tiles from an ArrayList held by reference. Each tile shows the item's name in
 * bold and the group icon, tinted with the group's hex colour or the theme text colour. Callers
 * that change the list must notify the adapter themselves. Taps are reported through onItemClick.
 */
package com.torratix.ecr.cro.screenCashRegister.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.torratix.ecr.cro.R
import com.torratix.ecrmodel.entity.catalogItem.CatalogItemEntity
import com.torratix.ecrmodel.entity.catalogItem.GroupCatalogItemEntity
import com.google.android.material.textview.MaterialTextView

import java.util.ArrayList

class SubgroupAdapterCro(
    private val subgroupsList: ArrayList<CatalogItemEntity>
) : RecyclerView.Adapter<SubgroupAdapterCro.ProductSubGroupViewHolder>() {

    /**
     * The current value is passed into each bind, so rows bound before this is reassigned keep the
     * previous listener until they are rebound.
     */
    var onItemClick: (CatalogItemEntity) -> Unit = {}

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ProductSubGroupViewHolder =
        ProductSubGroupViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.sub_group_holder,
                parent,
                false
            )
        )

    /**
     * Positions index the list directly, so the list must not shrink without a matching notify
     * call.
     */
    override fun onBindViewHolder(holder: ProductSubGroupViewHolder, position: Int) {
        subgroupsList[position].let {
            holder.bind(it, onItemClick)
        }
    }

    override fun getItemCount() = subgroupsList.size

    inner class ProductSubGroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: CatalogItemEntity, listener: (CatalogItemEntity) -> Unit) {
            val productName = itemView.findViewById<MaterialTextView>(R.id.productName)
            val cMaterialImage = itemView.findViewById<ImageView>(R.id.productImage)
            productName.text = item.name
            cMaterialImage.setImageDrawable(itemView.context.resources.getDrawable(R.drawable.group_icon, null))
            productName.typeface = Typeface.DEFAULT_BOLD // this is a group so use bold font

            // Items that are not GroupCatalogItemEntity, and groups without a colour, get the
            // colorText tint. Color.parseColor throws on a malformed hex code.
            val hexColorCode = (item as? GroupCatalogItemEntity)?.hexColorCode
            if (hexColorCode != null) {
                cMaterialImage.setColorFilter(Color.parseColor(hexColorCode))
            } else {
                cMaterialImage.setColorFilter(ContextCompat.getColor(itemView.context, R.color.colorText))
            }

            // The click hands back the item bound at this moment, rebound on every bind.
            itemView.setOnClickListener {
                listener(item)
            }
        }
    }

}
