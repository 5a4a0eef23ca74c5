/*
 * Lists the table-shape companions as catalog entries and shows each one's catalog name string and
 * thumbnail drawable. Items come straight from the array. getView inflates the layout when no
 * recycled view is passed in, then fills titleLabel and thumbnailImageView where the layout has
 * them.
 */
package com.torratix.ecr.screenParkedReceipts.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import com.torratix.ecr.R
import com.torratix.ecr.screenParkedReceipts.tables.TableViewCompanion
import com.google.android.material.textview.MaterialTextView

class TableAdapter(context: Context, private val resource: Int, private val objects: Array<TableViewCompanion>): ArrayAdapter<TableViewCompanion>(context, resource, objects) {
    override fun getCount(): Int {
        return objects.size
    }
    override fun getItem(position: Int): TableViewCompanion {
        // Unlike getView, this indexes directly, so a position outside the array throws.
        return objects[position]

    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (null == view) {
            val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflating with a null parent means the layout root's layout_ attributes produce no
            // layout params here.
            view = layoutInflater.inflate(resource, null)
        }

        // getOrNull returns an unfilled view, not an exception, for an out-of-range position.
        objects.getOrNull(position)?.let { companion ->
            view?.findViewById<MaterialTextView>(R.id.titleLabel)?.let { titleLabel ->
                titleLabel.text = context.resources.getString(companion.catalogName)
            }
            // The drawable is resolved with a null theme, so theme attributes are not applied to
            // it.
            view?.findViewById<ImageView>(R.id.thumbnailImageView)?.let { thumbnailImageView ->
                thumbnailImageView.setImageDrawable(
                    context.resources.getDrawable(companion.thumbnailResource, null)
                )
            }
        }

        view?.let { return it }
        throw Error("Missing View for TableAdapter")
    }
}
