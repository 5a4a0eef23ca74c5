/*
 * An open base for login failures, extending UserError with an optional message.
 */
package com.torratix.ecrmodel.user

open class LoginError(message: String? = null) : UserError(message)
