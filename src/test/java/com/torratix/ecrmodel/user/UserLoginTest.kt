/*
 * Logs in a user whose fields were replayed as config items of the users section, one item per
 * field, keyed userId:field. The PIN is stored as userService.hashPin gives it. Each login waits
 * on the main looper for its callback. The tests check which PINs succeed, which error class a
 * refusal carries, and whether currentUser gets set.
 */
package com.torratix.ecrmodel.user

import android.app.Application
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.config.ConfigItemAdapter
import com.torratix.ecrmodel.config.sections.UsersConfigSection
import com.torratix.ecrmodel.idleMainUntil
import com.torratix.ecrmodel.newTestModel
import org.bson.Document
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserLoginTest {
    private lateinit var model: Model
    private val userId = EntityId("a1b2c3d4e5f60718").toHexString()

    @Before
    fun seedUserAsTheBackOfficeSendsIt() {
        model = newTestModel()
        val fields = mapOf(
            "name" to "Ana",
            "pin" to model.userService.hashPin("4321"),
            "role" to "ADMIN",
            "permissions" to "WRITE_USER=true"
        )
        // Every field goes in as its own item, and setup fails unless each replay reports success.
        fields.forEach { (field, value) ->
            val key = "$userId:$field"
            assertTrue(model.storageService.replayData(ConfigItemAdapter.COLLECTION, key,
                Document("section", UsersConfigSection.SECTION_ID).append("key", key).append("value", value)))
        }
    }

    private fun logIn(pin: String): Pair<User?, UserError?> {
        var result: Pair<User?, UserError?>? = null
        model.userService.logInUser(EntityId(userId), pin) { user, error -> result = user to error }
        idleMainUntil { result != null }
        return result!!
    }

    @Test
    fun syncedUserLogsInWithTheRightPinOnly() {
        val (wrongUser, wrongError) = logIn("1111")
        assertNull(wrongUser)
        assertTrue(wrongError is InvalidPINError)
        // A failed login leaves no current user.
        assertNull(model.userService.currentUser)

        val (user, error) = logIn("4321")
        assertNull(error)
        assertEquals("Ana", user?.name)
        assertEquals("Ana", model.userService.currentUser?.name)
    }

    @Test
    fun pinOfWrongFormatIsRefusedBeforeAnyLookup() {
        // Two digits, and a PIN containing letters, both fail on format with InvalidPINFormatError
        // rather than InvalidPINError.
        assertTrue(logIn("12").second is InvalidPINFormatError)
        assertTrue(logIn("12ab").second is InvalidPINFormatError)
    }

    @Test
    fun unknownUserIsRefused() {
        var error: UserError? = null
        // An unknown user gets InvalidPINError, the same class as a wrong PIN. The error is
        // checked without idling the looper, so this callback is expected to run before logInUser
        // returns.
        model.userService.logInUser(EntityId("ffffffffffffffff"), "4321") { _, e -> error = e }
        assertTrue(error is InvalidPINError)
    }
}
