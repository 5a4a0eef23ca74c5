/*
 * A UserError subtype for a missing user, passing an optional message through.
 */
package com.torratix.ecrmodel.user

class NoSuchUserError(message: String? = null) : UserError(message)
