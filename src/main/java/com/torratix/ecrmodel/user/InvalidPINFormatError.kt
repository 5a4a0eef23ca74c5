/*
 * A login error whose message is the invalid-PIN-format string from the given Context.
 */
package com.torratix.ecrmodel.user

import android.content.Context
import com.torratix.ecrmodel.R

class InvalidPINFormatError(context: Context): LoginError(context.getString(R.string.error_invalid_pin_format))
