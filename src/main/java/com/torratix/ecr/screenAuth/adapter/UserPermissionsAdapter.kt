/*
 * Binds a list of app permissions to rows that each hold a title and a switch, and writes every
 * switch change straight back into that item's state in dataSet. A null state shows the
 * permission's default value instead. When isAdmin is true, all rows are disabled and the list is
 * read-only.
 */
package com.torratix.ecr.screenAuth.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.torratix.ecr.R
import com.torratix.ecrmodel.user.UserAppPermission
import com.google.android.material.textview.MaterialTextView

class UserPermissionsAdapter(
    var dataSet: ArrayList<UserAppPermission>,
    var isAdmin: Boolean
) :
    RecyclerView.Adapter<UserPermissionsAdapter.ViewHolder>() {

    /**
     * Only stores the flag; rows already on screen keep their enabled state until they are bound
     * again, for example after notifyDataSetChanged.
     */
    fun setIsAdmin(isAdmin: Boolean){
        this.isAdmin = isAdmin;
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val permissionName: MaterialTextView = view.findViewById(R.id.permissionNameTextView)
        val permissionsState: Switch = view.findViewById(R.id.permissionStateSwitch)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.holder_user_permissions, viewGroup, false)
        )
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.permissionName.text = dataSet[position].permission.title
        // The listener is removed before isChecked is set; otherwise setting it on a recycled
        // holder would fire the old listener and write into another item's state.
        viewHolder.permissionsState.setOnCheckedChangeListener(null)
        viewHolder.permissionsState.isChecked = dataSet[position].state ?: dataSet[position].permission.default
        viewHolder.permissionsState.setOnCheckedChangeListener { _, isChecked ->
            dataSet[position].state = isChecked
        }
        viewHolder.permissionName.isEnabled = !isAdmin
        viewHolder.permissionsState.isEnabled = !isAdmin
    }

    override fun getItemCount(): Int = dataSet.size

}
