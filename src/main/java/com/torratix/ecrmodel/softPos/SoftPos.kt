/*
 * Collects the fixed strings and the one numeric code used to hand work to an external payment
 * app: the package and activity class to launch, custom action and category names, an extra for
 * the registration payload, and a request code. Short key/value pairs follow, where the "action"
 * key sits beside the values "transaction" and "register".
 */
package com.torratix.ecrmodel.softPos

object SoftPos {
    const val  PACKAGE_NAME                 = "com.mypinpad.openmpos.terminal"
    const val  CLASS_NAME                   = "com.mypinpad.openmpos.terminal.RootActivity"
    const val  ACTION_START_PAYMENT         = "com.torratix.ecrmodel.ACTION_START_PAYMENT"
    const val  CATEGORY_SOFT_POS            = "com.torratix.ecrmodel.CATEGORY_SOFT_POS"
    const val  ACTION_COMPLETED             = "com.torratix.ecrmodel.ACTION_COMPLETED"
    const val  ACTION_CANCELED              = "com.torratix.ecrmodel.ACTION_CANCELED"
    const val  ACTION_REGISTER_TERMINAL     = "com.torratix.ecrmodel.ACTION_REGISTER_TERMINAL"
    const val  EXTRA_REGISTRATION_PAYLOAD   = "com.torratix.ecrmodel.EXTRA_REGISTRATION_PAYLOAD"
    const val  SOFT_POS_REQUEST_CODE        = 172
    /**
     * EXTRA_VALUE_TRANSACTION and EXTRA_VALUE_REGISTER are paired with this key.
     */
    const val  EXTRA_KEY_ACTION             = "action"
    const val  EXTRA_KEY_EXTRA_DATA         = "data"
    const val  EXTRA_VALUE_TRANSACTION      = "transaction"
    const val  EXTRA_VALUE_REGISTER         = "register"

}
