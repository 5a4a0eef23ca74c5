/*
 * Calls the user service's OIB and PIN validators directly. Each refusal's message is compared
 * with the string resource it should carry, and null means accepted.
 */
package com.torratix.ecr.cro.settings

import com.torratix.ecr.cro.ProgramTest
import com.torratix.ecr.cro.R
import com.torratix.ecr.cro.StartTestSupport
import com.torratix.ecr.cro.StartTestSupport.model
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the users' screen rests on: which OIBs and PINs a new user may have. */
class SettingsRulesTest : ProgramTest() {
    /**
     * Resolves a resource id to the text a validator's message is compared with.
     */
    private fun message(id: Int) = model.baseContext.getString(id)

    @Test
    fun anOibNeedsElevenDigitsWhoseLastIsTheMod1110CheckDigit() {
        StartTestSupport.logIn()
        val users = model.userService
        assertEquals(message(R.string.auth_oib_requirements_not_null), users.validateOib("")?.message)
        assertEquals(message(R.string.auth_oib_requirements_min_length), users.validateOib("1234567890")?.message)
        assertEquals(message(R.string.auth_oib_requirements_max_length), users.validateOib("123456789030")?.message)
        // eleven characters, but a wrong check digit, or a letter where a digit belongs
        assertEquals(message(R.string.auth_oib_invalid_format), users.validateOib("12345678901")?.message)
        assertEquals(message(R.string.auth_oib_invalid_format), users.validateOib("1234567890A")?.message)
        // For 12345678903, the MOD 11,10 steps over the first ten digits leave 8, and 11 − 8 gives
        // the check digit 3.
        assertNull(users.validateOib("12345678903"))
        // a remainder that gives the check value 10 stands as the digit 0
        assertNull(users.validateOib("10000000000"))
        // Same first ten digits as the accepted 10000000000, so any last digit other than 0 is
        // wrong.
        assertNotNull(users.validateOib("10000000001"))
    }

    @Test
    fun aNewUsersPinIsFourToSixteenDigits() {
        val users = model.userService
        // nobody logged in: no PIN is taken
        assertNotNull(users.validateUserPin("1234", isCreateUser = true))
        StartTestSupport.logIn()
        // The input doubles as the failure message, naming which case failed.
        listOf("123", "12a4", "12 34", "12345678901234567").forEach { assertNotNull(it, users.validateUserPin(it, isCreateUser = true)) }
        // Four and sixteen digits, the two ends of the accepted range.
        listOf("1234", "1234567890123456").forEach { assertNull(it, users.validateUserPin(it, isCreateUser = true)) }
    }
}
