/*
 * Pairs an AppPermission with a nullable on or off state.
 */
package com.torratix.ecrmodel.user

import java.io.Serializable

class UserAppPermission(
    val permission: AppPermission,
    var state: Boolean?
) : Serializable
