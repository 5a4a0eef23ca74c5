/*
 * Shows users as buttons, each labelled with the user's name, and passes the tapped User to
 * onItemClicked. As a ListAdapter it gets its rows through submitList, and the differ compares old
 * and new lists with diffCallback. Items are matched by name and rebound when equals reports a
 * change.
 */
package com.torratix.ecr.screenSettings.userList.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.torratix.ecrmodel.user.User
import com.google.android.material.button.MaterialButton

class SwitchUsersAdapter(

    val context: Context,
) : ListAdapter<User, SwitchUsersAdapter.ViewHolder>(diffCallback) {


    companion object {
        var diffCallback: DiffUtil.ItemCallback<User> =
            object : DiffUtil.ItemCallback<User>() {
                // Name is the identity key, so two users with the same name count as the same row,
                // and a rename counts as a removal plus an insertion.
                override fun areItemsTheSame(oldItem: User, newItem: User): Boolean {
                    return oldItem.name == newItem.name
                }

                override fun areContentsTheSame(
                    oldItem: User,
                    newItem: User
                ): Boolean {
                    // Decides whether a matched row must be rebound, using whatever User.equals
                    // defines.
                    return oldItem.equals(newItem)
                }
            }

    }

    /**
     * Read in onBindViewHolder, so it should be set before rows are bound, or bound rows keep the
     * no-op until they are rebound.
     */
    var onItemClicked: (User) -> Unit = {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.switch_user_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holderReceipt: ViewHolder, position: Int) {
        // getItem reads from the list the differ most recently committed.
        val item = getItem(position)
        holderReceipt.bind(item, onItemClicked, position)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: User, listener: (User) -> Unit, position: Int) {
            itemView.apply {

                findViewById<MaterialButton>(R.id.btnUserName).text = item.name

                // The listener is set on the button, not on the row, so only taps on the button
                // count. It is reset on each bind, so a recycled button reports its current user.
                findViewById<MaterialButton>(R.id.btnUserName).setOnClickListener {
                    listener(item)
                }

            }
        }
    }
}
