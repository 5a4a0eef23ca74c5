/*
 * Formats one byte as two lowercase hex digits, so -1 gives ff.
 */
package com.torratix.ecr.cro.screenCashRegister.chargeDialog

internal object HashByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
