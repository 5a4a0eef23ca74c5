/*
 * Reads User entities from the "users" config section: lookup by id, OIB or name, and name-sorted
 * lists of active users. Lookups use lastOrNull, so when several entries match, the last one from
 * findConfigurables wins.
 */
package com.torratix.ecrmodel.config.sections

import com.torratix.ecrmodel.config.ConfigSection
import com.torratix.ecrmodel.config.ConfigService
import com.torratix.ecrmodel.user.User

class UsersConfigSection(configService: ConfigService) : ConfigSection<User>(configService) {

    override fun createConfigurable(): User {
        return User()
    }

    fun getUser(userHexId: String): User? {
        return findConfigurables(userHexId).lastOrNull()
    }

    fun getUserFromOIB(oib: String): User? {
        return findConfigurables().lastOrNull { u ->
            u.croatiaLocalization?.oib == oib
        }
    }

    fun getUserFromUserName(userName: String): User? {
        return this.findConfigurables().lastOrNull { u ->
            u.name == userName
        }
    }

    fun getAllUsers(): List<User> {
        val allUsers = mutableListOf<User>()
        findConfigurables().forEach { u ->
            allUsers.add(u)
        }
        return allUsers
    }

    fun getAllActiveUsers() : List<User> {
        // A user whose active flag is unset (null) counts as active; only an explicit false
        // excludes it.
        return findConfigurables().filter { u ->
            u.active != false
        }.sortedBy { u -> u.name }
    }
    fun getAllActiveUsers(id: String?) : List<User> {
        // Also drops the user whose id equals id; a null id makes the filter reject every user, so
        // the result is empty.
        return findConfigurables().filter { u ->
            id != null && u.active != false && u.id != id
        }.sortedBy { u -> u.name }
    }

    override val validKeys: List<String>
        get() = TODO("not implemented")

    override val sectionId = SECTION_ID

    companion object {
        const val TAG = "UsersConfigSection"
        const val SECTION_ID = "users"

        const val KEY_ACTIVE = "active"
        const val KEY_NAME = "name"
        const val KEY_PERMISSIONS = "permissions"
        const val KEY_PIN = "pin"
        const val KEY_PRINT_NAME = "printName"
        const val KEY_ROLE = "role"

        /**
         * Splits a key such as "abc123:name" into entity id and field name groups, allowing only
         * ASCII letters and digits on each side.
         */
        val RE_KEY = Regex("^([A-Za-z0-9]+):([A-Za-z0-9]+)\$")
    }
}
