/*
 * Pairs a role id with its permission keys and checks access by exact list membership.
 */
package com.torratix.ecrmodel.user

class Role(val id: String?, private val permissions: List<String>) {
    fun hasPermission(permission: String): Boolean {
        return permissions.contains(permission)
    }
}
