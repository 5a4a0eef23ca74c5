/*
 * Holds a user's settings as nullable fields, filled one key at a time through setAttrByKey. The
 * permissions value is parsed from a comma-separated text form, and the "oib" key is stored in a
 * Croatian localization object that is created on demand.
 */
package com.torratix.ecrmodel.user

import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.config.Configurable
import java.io.Serializable

class User(
        var name: String? = null,
        var printName: String? = null,
        var pin: String? = null,
        var role: String? = null,
        var active: Boolean? = null,
        var permissions: HashMap<String, Boolean>? = null,
        var croatiaLocalization: CroatiaUserLocalization? = null
) : Configurable(), Serializable {

    /**
     * Null when id is unset or when the EntityId constructor throws for it.
     */
    val _id: EntityId?
      get() {
          id?.let {
              try {
                  return EntityId(it)
              } catch (e: Exception) {
                  return null
              }
          }
          return null
      }

    override fun toString(): String {
        // An unset name yields the text "null", not an empty string.
        return name.toString()
    }

    /**
     * Unknown keys are ignored. Because of as?, a value of the wrong type clears the field instead
     * of throwing.
     */
    override fun setAttrByKey(key: String, value: Any) {
        return when (key) {
            KEY_PRINT_NAME -> printName = value as? String
            KEY_ACTIVE -> active = value as? Boolean
            "oib" -> {
                // Creates the localization first so the oib value has somewhere to go.
                if(croatiaLocalization == null) {
                    croatiaLocalization = CroatiaUserLocalization()
                }
                croatiaLocalization?.oib = value as? String
            }
            KEY_PIN -> pin = value as? String
            KEY_NAME -> name = value as? String
            KEY_ROLE -> role = value as? String
            KEY_PERMISSIONS -> permissions = when {
                (value as? String)?.isNotEmpty() == true -> {
                    value.split(", ").associate {
                        val list = it.split("=")
                        list[0] to list[1].toBoolean()
                    } as? HashMap<String, Boolean>
                }
                else -> null
            }
            else -> return
        }
    }

    companion object {
        /**
         * These are the keys matched by setAttrByKey; "oib" has no constant.
         */
        const val KEY_NAME = "name"
        const val KEY_PRINT_NAME = "printName"
        const val KEY_PIN = "pin"
        const val KEY_ROLE = "role"
        const val KEY_PERMISSIONS = "permissions"
        const val KEY_ACTIVE = "active"
    }

}
