/*
 * Holds the fixed set of roles and resolves a user's role id to one of them. The constructor
 * registers two roles, admin and user, each with a hard-coded permission list. No other role can
 * be added because registerRole is private. Callers pass a User to getRole and use the returned
 * Role's hasPermission for access checks; a missing or unknown id gives null.
 */
package com.torratix.ecrmodel.user

import android.util.Log
import com.torratix.ecrmodel.Manager
import com.torratix.ecrmodel.Model

class RoleManager(model: Model) : Manager(model) {

    /**
     * Filled only during init, in the order admin then user.
     */
    private var _roles: MutableList<Role> = mutableListOf()

    /**
     * The admin role lists every key in Permissions, so a newly added key is granted to nobody
     * until it is appended here.
     */
    init {
        registerRole(
            Role(
                ADMIN,
                listOf(
                    Permissions.VIEW_CASH_REGISTER,
                    Permissions.VIEW_STATISTICS,
                    Permissions.VIEW_SETTINGS,
                    Permissions.VIEW_WAREHOUSE,
                    Permissions.WRITE_WAREHOUSE,
                    Permissions.READ_USER, Permissions.WRITE_USER,
                    Permissions.WRITE_RECEIPT, Permissions.READ_RECEIPT,
                    Permissions.READ_PAYMENT_METHOD, Permissions.WRITE_PAYMENT_METHOD,
                    Permissions.READ_ESTABLISHMENT, Permissions.WRITE_ESTABLISHMENT,
                    Permissions.READ_PRINTERS, Permissions.WRITE_PRINTERS, Permissions.DISCOVER_PRINTERS,
                    Permissions.READ_FISCALIZATION, Permissions.WRITE_FISCALIZATION,
                    Permissions.READ_REPORTS,
                    Permissions.READ_VATS, Permissions.WRITE_VATS,
                    Permissions.WRITE_RECEIPT_RETURN_GOODS,
                    Permissions.CHANGE_RECEIPT_NUMBER_PERIOD,
                    Permissions.READ_PARTNERS, Permissions.WRITE_PARTNERS,
                    Permissions.READ_CURRENCIES, Permissions.WRITE_CURRENCIES,
                    Permissions.WRITE_TABLES
                )
            )
        )
        // The user role covers viewing, receipts, reports, read-only partners and currencies, and
        // printer discovery and writing. It lacks settings, warehouse writes, users, VATs and
        // fiscalization.
        registerRole(
            Role(
                USER,
                listOf(
                    Permissions.VIEW_CASH_REGISTER,
                    Permissions.VIEW_STATISTICS,
                    Permissions.VIEW_WAREHOUSE,
                    Permissions.WRITE_RECEIPT,
                    Permissions.READ_REPORTS,
                    Permissions.READ_RECEIPT,
                    Permissions.READ_PRINTERS,
                    Permissions.READ_PARTNERS,
                    Permissions.READ_CURRENCIES,
                    Permissions.DISCOVER_PRINTERS, Permissions.WRITE_PRINTERS
                )
            )
        )
    }

    private fun registerRole(role: Role) {
        _roles.add(role)
    }

    /**
     * Returns the backing list itself, not a copy, in registration order.
     */
    fun getRoles(): List<Role> {
        return _roles
    }

    /**
     * Matches the id exactly: "admin" finds the admin Role, while "Admin" finds nothing and logs
     * an error.
     */
    fun getRole(user: User): Role? {
        // A user with no role returns null without logging.
        if (user.role == null) return null

        // firstOrNull returns the earliest match, so if an id were registered twice, the later
        // role would never be found.
        val role = _roles.firstOrNull { it.id == user.role }
        if (role == null) {
            Log.e(TAG, "User has role '${user.role}' that is not registered.")
        }
        return role
    }

    companion object {
        const val ADMIN: String = "admin"
        const val USER: String = "user"

        const val TAG: String = "RoleManager"
    }
}
