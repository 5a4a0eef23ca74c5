/*
 * Shows users as rows with a name and a role label, diffing list updates by name. Each bound row's
 * click passes its user to onItemClicked, so the callback should be assigned before items are
 * bound.
 */
package com.torratix.ecr.screenAuth.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.torratix.ecrmodel.user.User
import com.google.android.material.textview.MaterialTextView

class UsersAdapter(val context: Context) : ListAdapter<User, UsersAdapter.ViewHolder>(diffCallback) {

  /**
   * The default does nothing, and a replacement only reaches rows bound after it is set.
   */
  var onItemClicked: (User) -> Unit = {}

  class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(item: User, listener: (User) -> Unit) = with(itemView) {
        findViewById<MaterialTextView>(R.id.usernameTextView).text = item.name

      // Only the exact string "admin" gets the admin label; any other value, including a different
      // case, shows the user label.
      if (item.role == "admin") findViewById<MaterialTextView>(R.id.userRole)?.text = context.getString(R.string.user_role_lbl_admin)
      else findViewById<MaterialTextView>(R.id.userRole)?.text = context.getString(R.string.user_role_lbl_user)

        setOnClickListener { listener(item) }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_user, parent, false))
  }

  override fun onBindViewHolder(holderReceipt: ViewHolder, position: Int) {
    val user = getItem(position)
    holderReceipt.bind(user, onItemClicked)
  }

  override fun onViewDetachedFromWindow(holder: ViewHolder) {
    super.onViewDetachedFromWindow(holder)
    // Clears any running animation when the row leaves the window, so a recycled view starts
    // without it.
    holder.itemView.clearAnimation()
  }

  companion object {
    var diffCallback: DiffUtil.ItemCallback<User> = object : DiffUtil.ItemCallback<User>() {
      // Two users with the same name count as the same row, so a renamed user is treated as
      // removed and re-added.
      override fun areItemsTheSame(oldItem: User, newItem: User): Boolean {
        return oldItem.name == newItem.name
      }

      // Uses User's equals, so a changed role under the same name rebinds that row.
      override fun areContentsTheSame(oldItem: User, newItem: User): Boolean {
        return oldItem == newItem
      }
    }
  }

}
