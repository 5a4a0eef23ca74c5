/*
 * UsersDataTable lists users in three columns: name, role label and per-row actions. Each of the
 * three constructors builds the same columns and registers the same row-actions callback on the
 * adapter. That callback offers Edit and Delete only when the model's current user has the
 * WRITE_USER permission, and offers Summary when the Application reports multiple login enabled.
 * Each action forwards the tapped view and row to primaryAction, deleteAction or summaryAction,
 * which callers set through the setters.
 */
package com.torratix.ecr.screenSettings.userList

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.torratix.ecr.Application
import com.torratix.ecr.R
import com.torratix.ecr.views.datatable.DataTable
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.user.User

class UsersDataTable : DataTable<User> {
    /**
     * Invoked by the Edit row action and read when the action runs, so it can be set after
     * construction; while null, tapping Edit does nothing.
     */
    private var primaryAction: ((view: View, row: User) -> Unit)? = null
    private var deleteAction: ((view: View, row: User) -> Unit)? = null
    private var summaryAction: ((view: View, row: User) -> Unit)? = null

    /**
     * While this is null, currentUser is null too, so rows get no Edit or Delete actions; the
     * setter also calls getRoleName for the model's current user.
     */
    var ecrModel: Model? = null
        set(value) {
            field = value
            getRoleName(value?.userService?.currentUser)
        }

    /**
     * Read again on every access, so it follows changes to the model's current user.
     */
    internal val currentUser get():User? = ecrModel?.userService?.currentUser

    fun getPrimaryAction(): ((view: View, row: User) -> Unit)? {
        return primaryAction
    }

    fun setPrimaryAction(primaryAction: ((view: View, row: User) -> Unit)?) {
        this.primaryAction = primaryAction
    }

    fun getDeleteAction(): ((view: View, row: User) -> Unit)? {
        return deleteAction
    }

    fun setDeleteAction(deleteAction: ((view: View, row: User) -> Unit)?) {
        this.deleteAction = deleteAction
    }

    fun getSummaryAction(): ((view: View, row: User) -> Unit)? {
        return summaryAction
    }

    fun setSummaryAction(summaryAction: ((view: View, row: User) -> Unit)?) {
        this.summaryAction = summaryAction
    }

    constructor(context: Context) : super(context) {
        // The name cell shows u.name through toString.
        val nameColumn = Column(this, context.getString(R.string.settings_users_name)).text { u -> u.name.toString() }
        val roleColumn = Column(this, context.getString(R.string.settings_users_role)).text { u -> getRoleName(u) }
        val actionsColumn = ActionsColumn(this)
        addColumns(nameColumn, roleColumn, actionsColumn)

        // Both callback arguments are ignored, so every row gets the same list, rebuilt on each
        // call from the current user, the model and the Application flag.
        this.adapter.setOnSetRowActions { _, _ ->
            val actions = mutableListOf<DataTable.RowAction<User>>()
            currentUser?.let {
                // Comparing with true treats a null model, a null userService or a null result as
                // no permission.
                if (ecrModel?.userService?.userHasPermission(it, "WRITE_USER") == true) {
                    actions.add(DataTable.RowAction(context.getString(R.string.button_edit), null) { view, obj ->
                        primaryAction?.invoke(view, obj)
                    })
                    actions.add(DataTable.RowAction(context.getString(R.string.button_delete), null) { view, obj ->
                        deleteAction?.invoke(view, obj)
                    })
                }
            }

            (context?.applicationContext as? Application)?.let {
                // If the application context is not this app's Application, the cast yields null
                // and no Summary action is added.
                if (it.userMultipleLoginEnabled) {
                    actions.add(DataTable.RowAction(this.context.getString(R.string.button_summary), null) { view, obj ->
                        summaryAction?.invoke(view, obj)
                    })
                }
            }
            // The order is Edit, Delete, Summary; when neither condition holds, the list is empty.
            actions
        }
    }


    /**
     * Used when inflated from XML; it repeats the columns and action rules of the context-only
     * constructor.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val nameColumn = Column(this, context.getString(R.string.settings_users_name)).text { u -> u.name.toString() }
        val roleColumn = Column(this, context.getString(R.string.settings_users_role)).text { u -> getRoleName(u) }
        val actionsColumn = ActionsColumn(this)
        addColumns(nameColumn, roleColumn, actionsColumn)

        this.adapter.setOnSetRowActions { _, _ ->
            val actions = mutableListOf<DataTable.RowAction<User>>()
            currentUser?.let {
                if (ecrModel?.userService?.userHasPermission(it, "WRITE_USER") == true) {
                    actions.add(DataTable.RowAction(context.getString(R.string.button_edit), null) { view, obj ->
                        primaryAction?.invoke(view, obj)
                    })
                    actions.add(DataTable.RowAction(context.getString(R.string.button_delete), null) { view, obj ->
                        deleteAction?.invoke(view, obj)
                    })
                }
            }

            (context?.applicationContext as? Application)?.let {
                if (it.userMultipleLoginEnabled) {
                    actions.add(DataTable.RowAction(this.context.getString(R.string.button_summary), null) { view, obj ->
                        summaryAction?.invoke(view, obj)
                    })
                }
            }
            actions
        }
    }

    /**
     * Same setup as the other constructors, with a default style attribute passed to DataTable.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        val nameColumn = Column(this, context.getString(R.string.settings_users_name)).text { u -> u.name.toString() }
        val roleColumn = Column(this, context.getString(R.string.settings_users_role)).text { u -> getRoleName(u) }
        val actionsColumn = ActionsColumn(this)
        addColumns(nameColumn, roleColumn, actionsColumn)

        this.adapter.setOnSetRowActions { _, _ ->
            val actions = mutableListOf<DataTable.RowAction<User>>()
            currentUser?.let {
                if (ecrModel?.userService?.userHasPermission(it, "WRITE_USER") == true) {

                    actions.add(DataTable.RowAction(context.getString(R.string.button_edit), null) { view, obj ->
                        primaryAction?.invoke(view, obj)
                    })
                    actions.add(DataTable.RowAction(context.getString(R.string.button_delete), null) { view, obj ->
                        deleteAction?.invoke(view, obj)
                    })
                }
            }

            (context?.applicationContext as? Application)?.let {
                if (it.userMultipleLoginEnabled) {
                    actions.add(DataTable.RowAction(this.context.getString(R.string.button_summary), null) { view, obj ->
                        summaryAction?.invoke(view, obj)
                    })
                }
            }
            actions
        }
    }

    companion object {
        const val TAG = "UsersDataTable"
    }

    /**
     * Only a role exactly equal to "admin" gives the admin label; a null user, a null role or any
     * other value, such as "Admin" with a capital letter, gives the user label.
     */
    internal fun getRoleName(u: User?): String {
        return if (u?.role == "admin") {
            context.getString(R.string.user_role_admin)
        } else {
            context.getString(R.string.user_role_user)
        }
    }
}
