/*
 * A login error whose message is the invalid-PIN string resolved through the given Context.
 */
package com.torratix.ecrmodel.user

import android.content.Context
import com.torratix.ecrmodel.R

class InvalidPINError(context: Context) : LoginError(context.getString(R.string.error_invalid_pin))
