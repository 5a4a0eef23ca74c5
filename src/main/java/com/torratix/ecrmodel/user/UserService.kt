/*
 * Manages the users stored in the model's configuration: registering, logging in and out, editing
 * single fields, deactivating, looking users up and checking permissions. Every write builds a map
 * of "<hexId>:<field>" keys and hands it to the config service through submitValues on one
 * background handler thread, then posts the result back to the looper the call came from. The
 * logged-in user lives in one private field whose setter broadcasts a user-changed intent, and the
 * field setters broadcast again when they edit that same user. Validation methods return a
 * UserError or null and are separate from the setters; only registration and deactivation run
 * their own login and permission checks.
 */
package com.torratix.ecrmodel.user

import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import com.torratix.ecrmodel.ECRError
import com.torratix.ecrmodel.EntityId
import com.torratix.ecrmodel.Model
import com.torratix.ecrmodel.R
import com.torratix.ecrmodel.Service
import org.mindrot.jbcrypt.BCrypt

/**
 * Reads go straight to model.configService.config.users at call time, and all writes target that
 * object's sectionId, so lookups reflect whatever the config currently holds.
 */
class UserService(model: Model) : Service(model) {

    companion object {
        const val TAG = "UserService"
        const val USERNAME_MAX_LENGTH = 40
        const val PRINT_NAME_MAX_LENGTH = 40
        /**
         * OIB_MAX_LENGTH is used as both the upper and the lower bound in validateOib, so an OIB
         * must be exactly 11 characters.
         */
        const val OIB_MAX_LENGTH = 11

        /**
         * The whole string must be 4 to 16 digits: "1234" passes, while "123" and "12a4" fail.
         */
        val REGEX_PIN = "^\\d{4,16}$".toRegex()
    }

    /**
     * Every broadcast built in this class sets both the category and the action, and then adds
     * exactly one of the extras.
     */
    object Broadcasts {
        const val CATEGORY_USER = "com.torratix.ecrmodel.USER"
        const val ACTION_USER_CHANGED = "com.torratix.ecrmodel.USER_CHANGED"
        const val EXTRA_USER_NAME = "com.torratix.ecrmodel.USER_NAME"
        const val EXTRA_USER_PRINT_NAME = "com.torratix.ecrmodel.USER_PRINT_NAME"
        const val EXTRA_USER_OIB = "com.torratix.ecrmodel.USER_OIB"
    }

    /**
     * Every assignment, including logout to null, sends ACTION_USER_CHANGED with the new user's
     * name, or an empty string for null; no other extra is set here.
     */
    private var _currentUser: User? = null
        set(value) {
            field = value
            val broadcastIntent = Intent().apply {
                addCategory(Broadcasts.CATEGORY_USER)
                action = Broadcasts.ACTION_USER_CHANGED
                putExtra(Broadcasts.EXTRA_USER_NAME, value?.name ?: "")
            }
            model.applicationContext.sendBroadcast(broadcastIntent)
        }
    val currentUser: User?
        @JvmName("currentUserValue") get() = _currentUser
    fun getCurrentUser(): User? = currentUser

    /**
     * One background thread for BCrypt work and config submissions; because it is a single thread,
     * posted tasks run one at a time in the order they were posted.
     */
    private val handlerThread = HandlerThread("USER_SERVICE_HANDLER_THREAD")

    /**
     * Counts all users, including inactive ones, unlike activeUsersExist, which counts only active
     * users.
     */
    val hasAtLeastOneUser: Boolean
        get() = model.configService.config.users.getAllUsers().isNotEmpty()

    init {
        handlerThread.start()
    }

    fun isUserLoggedIn(): Boolean = currentUser != null

    fun registerUser(
            name: String, printName: String?, pin: String, role: String, permissions: HashMap<String, Boolean>,
            croatiaLocalization: CroatiaUserLocalization?, completion: (EntityId?, ECRError?) -> Unit = { _, _ -> }
    ) {
        // Only logged in with write users permission user can add user
        if (activeUsersExist()) {
            // These checks apply only while at least one active user exists, so with none the very
            // first user can be registered without a login.
            if (!isUserLoggedIn()) {
                completion(null, UserError(model.baseContext.resources.getString(R.string.error_user_is_null)))
                return
            } else if (isUserLoggedIn() && !currentUserHasPermission("WRITE_USER")) {
                completion(
                        null,
                        UserError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission))
                )
                return
            }
        }

        // The id is created up front so that the config keys and the id passed to completion are
        // the same.
        val id = EntityId()
        val stringId = id.toHexString()
        // Completion is posted back to the calling thread's looper, or to the main looper when the
        // calling thread has none.
        val fromLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            val confLines = mutableMapOf<String, Any>()
            // BCrypt hashing is done here on the handler thread, not on the caller's thread.
            val hashedPin = hashPin(pin)
            Log.d(TAG, "BCrypt computed.")
            confLines["$stringId:name"] = name
            confLines["$stringId:pin"] = hashedPin
            confLines["$stringId:role"] = role
            // HashMap.toString gives "{A=true, B=false}", and stripping the braces stores "A=true,
            // B=false"; the order of the entries follows the HashMap.
            confLines["$stringId:permissions"] = permissions.toString()
                .replace("{", "").replace("}", "")
            // The OIB and print name keys are written only when a value is given, so a missing
            // value leaves no key at all.
            croatiaLocalization?.oib?.let {
                confLines["$stringId:oib"] = it
            }
            printName?.let {
                confLines["$stringId:printName"] = printName
            }

            // Errors are logged and still passed on; on success resultId is the new id.
            submitValues(id, confLines) { resultId: EntityId?, userError: ECRError? ->
                if (userError != null) {
                    Log.e(TAG, "Error during submitting new user: $userError")
                }
                Handler(fromLooper).post {
                    completion(resultId, userError)
                }
            }
        }
    }

    /**
     * Creates the user and sets it as currentUser.
     */
    fun registerUserAndLogIn(
            name: String,
            printName: String?,
            pin: String,
            role: String,
            permissions: HashMap<String, Boolean>,
            croatiaLocalization: CroatiaUserLocalization?,
            completion: (User?, ECRError?) -> Unit = { _, _ -> }
    ) {
        // On success the stored user is read back by id and assigned to _currentUser, which fires
        // the user-changed broadcast before completion runs on the caller's looper.
        registerUser(
                name = name,
                printName = printName,
                pin = pin,
                role = role,
                permissions = permissions,
                croatiaLocalization = croatiaLocalization
        ) { userId, error ->
            if (error != null || userId == null) {
                // A null id without an error is reported as an unknown error, so completion never
                // receives two nulls.
                if (error != null) {
                    completion(null, error)
                } else {
                    completion(
                            null,
                            UserError(model.getString(R.string.error_unknown))
                    )
                }
            } else {
                _currentUser = model.configService.config.users.getUser(userId.toHexString())
                completion(_currentUser, null)
            }
        }
    }

    /**
     * The PIN format check runs synchronously and may call completion at once on the caller's
     * thread; only the hash comparison is posted to the handler thread.
     */
    fun logInUser(id: EntityId, pin: String, completion: (User?, UserError?) -> Unit) {
        // SKIP_PIN_VALIDATION bypasses the PIN checks
        if (pin != "SKIP_PIN_VALIDATION" && !validatePin(pin)) {
            completion(null, InvalidPINFormatError(model))
            return
        }

        val user = model.configService.config.users.getUser(id.toHexString())
        // An unknown id yields the same InvalidPINError as a wrong PIN, so callers cannot tell the
        // two cases apart.
        if (user == null) {
            completion(null, InvalidPINError(model))
            return
        }

        // We have to pass the looper on which completion is expected to be called,
        // because we make use of the background handler thread from here.
        val fromLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            // verifyPin returns false on any exception, so a stored hash that BCrypt cannot check
            // counts as a wrong PIN.
            if (pin != "SKIP_PIN_VALIDATION" && !verifyPin(pin, user.pin)) {
                // The pin does not match the stored hash.
                Handler(fromLooper).post {
                    completion(null, InvalidPINError(model))
                }
            } else {
                Handler(fromLooper).post {
                    // _currentUser is assigned on the caller's looper, so the broadcast from its
                    // setter is also sent from there.
                    _currentUser = user
                    completion(user, null)
                }
            }
        }
    }

    /**
     * Clearing _currentUser broadcasts a user-changed intent with an empty name; completion always
     * receives true, synchronously.
     */
    fun logOut(completion: (Boolean) -> Unit = {}) {
        _currentUser = null
        completion(true)
    }

    /**
     * The checks run in this order: logged in, WRITE_USER, not empty, at most 40 characters, no
     * active user with the same name. The first failure is returned, and null means the name is
     * valid.
     */
    fun validateUsername(username: String): UserError? {
        if (!isUserLoggedIn()) {
            return UserError(model.baseContext.resources.getString(R.string.error_user_is_null))
        }
        if (!currentUserHasPermission("WRITE_USER")) {
            return UserError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission))
        }

        // check required
        if (username.isEmpty()) {
            return UserError(model.baseContext.resources.getString(R.string.auth_name_requirements_not_null))
        }
        // check length
        if (username.length > USERNAME_MAX_LENGTH) {
            return UserError(model.baseContext.resources.getString(R.string.auth_name_requirements_max_length))
        }
        // check duplicate
        if (!validateNotDuplicatedName(username)) {
            return UserError(model.baseContext.resources.getString(R.string.error_duplicate_user_name))
        }
        return null
    }

    /**
     * This needs the CREATE_EDIT_PARTNER AppPermission rather than WRITE_USER. Only exactly 11
     * characters reach OibValidator: a 10-character value gets the min-length error and a
     * 12-character value the max-length error.
     */
    fun validateOib(oib: String): UserError? {
        if (!isUserLoggedIn()) {
            return UserError(model.baseContext.resources.getString(R.string.error_user_is_null))
        }
        if (!currentUserHasPermission(AppPermission.CREATE_EDIT_PARTNER)) {
            return UserError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission))
        }

        if (oib.isEmpty()) {
            return UserError(model.baseContext.resources.getString(R.string.auth_oib_requirements_not_null))
        }
        if (oib.length > OIB_MAX_LENGTH) {
            return UserError(model.baseContext.resources.getString(R.string.auth_oib_requirements_max_length))
        }
        if (oib.length < OIB_MAX_LENGTH) {
            return UserError(model.baseContext.resources.getString(R.string.auth_oib_requirements_min_length))
        }
        // check format
        if (!OibValidator.checkOIB(oib)) {
            return UserError(model.baseContext.resources.getString(R.string.auth_oib_invalid_format))
        }
        return null
    }

    /**
     * Unlike validateUsername, an empty print name is accepted and duplicates are not checked.
     */
    fun validatePrintName(printName: String): UserError? {
        if (!isUserLoggedIn()) {
            return UserError(model.baseContext.resources.getString(R.string.error_user_is_null))
        }
        if (!currentUserHasPermission("WRITE_USER")) {
            return UserError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission))
        }

        // check length
        if (printName.length > PRINT_NAME_MAX_LENGTH) {
            return UserError(model.baseContext.resources.getString(R.string.auth_print_name_requirements_max_length))
        }
        return null
    }

    /**
     * The broadcast and the in-memory rename of the current user run on the handler thread right
     * after submitValues is called, without waiting for its completion.
     */
    fun setUserName(
        userId: EntityId,
        name: String,
        completion: (EntityId?, ECRError?) -> Unit = { _, _ -> }
    ) {
        val stringId = userId.toHexString()

        // We have to pass the looper on which completion is expected to be called,
        // because we make use of the background handler thread from here.
        val fromLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            val confLines = mutableMapOf<String, Any>()
            confLines["$stringId:name"] = name

            submitValues(userId, confLines) { resultId: EntityId?, error: ECRError? ->
                if (error != null) {
                    Log.e(TAG, "Error during submitting new user name: $error")
                }
                Handler(fromLooper).post {
                    completion(resultId, error)
                }
            }

            // Keep _currentUser in sync and notify listeners.
            if (userId == currentUser?._id) {
                // Only the name extra is set, so a receiver gets the changed field alone.
                val broadcastIntent = Intent().apply {
                    addCategory(Broadcasts.CATEGORY_USER)
                    action = Broadcasts.ACTION_USER_CHANGED
                    putExtra(Broadcasts.EXTRA_USER_NAME, name)
                }
                model.applicationContext.sendBroadcast(broadcastIntent)

                // The cached User is changed in place instead of reassigning _currentUser, so the
                // setter's broadcast is not sent a second time.
                _currentUser?.name = name
            }
        }
    }

    fun setUserOib(
            userId: EntityId,
            oib: String,
            completion: (EntityId?, ECRError?) -> Unit = { _, _ -> }
    ) {
        val stringId = userId.toHexString()

        // We have to pass the looper on which completion is expected to be called,
        // because we make use of the background handler thread from here.
        val fromLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            val confLines = mutableMapOf<String, Any>()
            confLines["$stringId:oib"] = oib

            submitValues(userId, confLines) { resultId: EntityId?, error: ECRError? ->
                if (error != null) {
                    Log.e(TAG, "Error during submitting new user tin: $error")
                }
                Handler(fromLooper).post {
                    completion(resultId, error)
                }
            }

            // Keep _currentUser in sync and notify listeners.
            if (userId == currentUser?._id) {
                val broadcastIntent = Intent().apply {
                    addCategory(Broadcasts.CATEGORY_USER)
                    action = Broadcasts.ACTION_USER_CHANGED
                    putExtra(Broadcasts.EXTRA_USER_OIB, oib)
                }
                model.applicationContext.sendBroadcast(broadcastIntent)

                // A localization object is created when the cached user has none; otherwise its
                // oib is updated in place.
                if (_currentUser?.croatiaLocalization == null) {
                    _currentUser?.croatiaLocalization = CroatiaUserLocalization(oib)
                } else {
                    _currentUser?.croatiaLocalization?.oib = oib
                }
            }
        }
    }

    fun setPrintName(
        userId: EntityId,
        printName: String,
        completion: (EntityId?, ECRError?) -> Unit = { _, _ -> }
    ) {
        val stringId = userId.toHexString()

        // We have to pass the looper on which completion is expected to be called,
        // because we make use of the background handler thread from here.
        val fromLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            val confLines = mutableMapOf<String, Any>()
            confLines["$stringId:printName"] = printName

            submitValues(userId, confLines) { resultId: EntityId?, error: ECRError? ->
                if (error != null) {
                    Log.e(TAG, "Error during submitting new print name: $error")
                }
                Handler(fromLooper).post {
                    completion(resultId, error)
                }
            }

            // Keep _currentUser in sync and notify listeners.
            if (userId == currentUser?._id) {
                val broadcastIntent = Intent().apply {
                    addCategory(Broadcasts.CATEGORY_USER)
                    action = Broadcasts.ACTION_USER_CHANGED
                    putExtra(Broadcasts.EXTRA_USER_PRINT_NAME, printName)
                }
                model.applicationContext.sendBroadcast(broadcastIntent)

                // The print name is changed in place on the cached user, the same way as the name
                // in setUserName.
                _currentUser?.printName = printName
            }
        }
    }

    /**
     * An invalid format is reported synchronously on the caller's thread. A valid PIN is hashed
     * with a fresh salt, and only the hash is stored.
     */
    fun setUserPin(
            userId: EntityId,
            pin: String,
            completion: (EntityId?, ECRError?) -> Unit = { _, _ -> }
    ) {
        if (!validatePin(pin)) {
            completion(null, InvalidPINFormatError(model))
        } else {
            val stringId = userId.toHexString()

            // We have to pass the looper on which completion is expected to be called,
            // because we make use of the background handler thread from here.
            val fromLooper = Looper.myLooper() ?: Looper.getMainLooper()
            Handler(handlerThread.looper).post {
                val confLines = mutableMapOf<String, Any>()
                val hashedPin = hashPin(pin)
                Log.d(TAG, "BCrypt computed.")
                confLines["$stringId:pin"] = hashedPin

                submitValues(userId, confLines) { resultId: EntityId?, error: ECRError? ->
                    if (error != null) {
                        Log.e(TAG, "Error during submitting new user pin: $error")
                    }
                    Handler(fromLooper).post {
                        completion(resultId, error)
                    }
                }
            }
        }
    }

    /**
     * The logged-in user cannot deactivate their own account; that error comes back with userId
     * instead of null.
     */
    fun deactivateUser(
        userId: EntityId,
        completion: (EntityId?, ECRError?) -> Unit = { _, _ -> }
    ) {
        if (!isUserLoggedIn()) {
            completion(null, UserError(model.baseContext.resources.getString(R.string.error_user_is_null)))
            return
        } else if (!currentUserHasPermission("WRITE_USER")) {
            completion(
                    null,
                    UserError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission))
            )
            return
        } else if (userId == currentUser?._id) {
            completion(
                    userId,
                    UserError(model.baseContext.resources.getString(R.string.error_delete_currently_logged_user))
            )
            return
        }

        val stringId = userId.toHexString()

        // We have to pass the looper on which completion is expected to be called,
        // because we make use of the background handler thread from here.
        val fromLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            val confLines = mutableMapOf<String, Any>()
            // Deactivation writes active=false instead of removing keys, so the user's other
            // fields stay stored.
            confLines["$stringId:active"] = false

            submitValues(userId, confLines) { resultId: EntityId?, userError: ECRError? ->
                if (userError != null) {
                    Log.e(TAG, "error during deactivating user: $userError")
                }
                Handler(fromLooper).post {
                    completion(resultId, userError)
                }
            }
        }
    }

    /**
     * Returns null only when someone is logged in and holds WRITE_USER; this is the same check as
     * in validateUserPermissions.
     */
    fun validateUserRole(): UserError? {
        return if (!isUserLoggedIn()) {
            UserError(model.baseContext.resources.getString(R.string.error_user_is_null))
        } else if (!currentUserHasPermission("WRITE_USER")) {
            UserError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission))
        } else {
            null
        }
    }

    /**
     * For edits (isCreateUser false) only the login is checked and any PIN string passes;
     * setUserPin still checks the format itself.
     */
    fun validateUserPin(pin: String, isCreateUser: Boolean): UserError? {
        if (!isUserLoggedIn()) {
            return UserError(model.baseContext.resources.getString(R.string.error_user_is_null))
        }

        // check format
        if (isCreateUser && !validatePin(pin)) {
            return InvalidPINFormatError(model)
        }

        return null
    }

    /**
     * Only the role key is written; the cached current user is not updated here, unlike with name,
     * OIB and print name.
     */
    fun setUserRole(
            userId: EntityId,
            role: String,
            completion: (EntityId?, ECRError?) -> Unit = { _, _ -> }
    ) {
        val stringId = userId.toHexString()

        // We have to pass the looper on which completion is expected to be called,
        // because we make use of the background handler thread from here.
        val fromLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            val confLines = mutableMapOf<String, Any>()
            confLines["$stringId:role"] = role

            submitValues(userId, confLines) { resultId: EntityId?, error: ECRError? ->
                if (error != null) {
                    Log.e(TAG, "Error during submitting new user role: $error")
                }
                Handler(fromLooper).post {
                    completion(resultId, error)
                }
            }
        }
    }

    fun validateUserPermissions(): UserError? {
        return if (!isUserLoggedIn()) {
            UserError(model.baseContext.resources.getString(R.string.error_user_is_null))
        } else if (!currentUserHasPermission("WRITE_USER")) {
            UserError(model.baseContext.resources.getString(R.string.error_user_doesnt_have_permission))
        } else {
            null
        }
    }

    fun setUserPermissions(
            userId: EntityId,
            permissions: HashMap<String, Boolean>,
            completion: (EntityId?, ECRError?) -> Unit = { _, _ -> }
    ) {
        val stringId = userId.toHexString()

        // We have to pass the looper on which completion is expected to be called,
        // because we make use of the background handler thread from here.
        val fromLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            val confLines = mutableMapOf<String, Any>()
            // Uses the same brace-stripping format as registerUser and replaces the whole stored
            // list at once.
            confLines["$stringId:permissions"] = permissions.toString()
                .replace("{", "")
                .replace("}", "")

            submitValues(userId, confLines) { resultId: EntityId?, error: ECRError? ->
                if (error != null) {
                    Log.e(TAG, "Error during submitting new user role: $error")
                }
                Handler(fromLooper).post {
                    completion(resultId, error)
                }
            }
        }
    }

    fun setUserTin(
            userId: EntityId,
            tin: String,
            completion: (EntityId?, ECRError?) -> Unit = { _, _ -> }
    ) {
        userId.toHexString()

        // We have to pass the looper on which completion is expected to be called,
        // because we make use of the background handler thread from here.
        val fromLooper = Looper.myLooper() ?: Looper.getMainLooper()
        Handler(handlerThread.looper).post {
            val confLines = mutableMapOf<String, Any>()

            submitValues(userId, confLines) { resultId: EntityId?, error: ECRError? ->
                if (error != null) {
                    Log.e(TAG, "Error during submitting new user tin: $error")
                }
                Handler(fromLooper).post {
                    completion(resultId, error)
                }
            }
        }
    }

    /**
     * Returns every user, inactive ones included, paged by skipAndLimit.
     */
    fun find(skip: Int? = null, limit: Int? = null): List<User> {
        return skipAndLimit(
                model
                        .configService.config.users.getAllUsers(),
                skip,
                limit
        )
    }

    fun findActive(skip: Int? = null, limit: Int? = null): List<User> {
        return skipAndLimit(
                model
                        .configService.config.users.getAllActiveUsers(),
                skip,
                limit
        )
    }

    fun findActive(skip: Int? = null, limit: Int? = null, id: String?): List<User> {
        return skipAndLimit(
                model
                        .configService.config.users.getAllActiveUsers(id),
                skip,
                limit
        )
    }

    fun getUserFromId(stringId: String): User? {
        return model.configService.config.users.getUser(stringId)
    }

    /**
     * Returns "-" both for a null id and for an id with no matching user, so the caller always
     * gets a string.
     */
    fun getUserNameFromId(stringId: String?): String {
        if (stringId == null) {
            return "-"
        }
        return getUserFromId(stringId)?.name ?: "-"
    }

    fun getUserFromOIB(oib: String): User? {
        return model.configService.config.users.getUserFromOIB(oib)
    }

    fun getUserFromUserName(userName: String): User? {
        return model.configService.config.users.getUserFromUserName(userName)
    }

    fun userHasPermission(user: User, permission: String): Boolean {
        // When the role manager cannot resolve the user's role, the user has no permissions.
        return model.roleManager.getRole(user)?.hasPermission(permission) ?: false
    }

    @Deprecated("Switch to currentUserHasPermission with AppPermission")
    fun currentUserHasPermission(permission: String): Boolean {
        currentUser?.let {
            model.roleManager.getRole(it)?.hasPermission(permission)?.let { hasPermission ->
                return hasPermission
            }
        }
        return false
    }

    /**
     * The role "admin" grants everything. For other users an explicit entry in their permissions
     * map decides; with {CREATE_EDIT_PARTNER=false} the answer is false even if the default is
     * true. A missing entry, a null map, a null value or no logged-in user falls back to
     * permission.default.
     */
    fun currentUserHasPermission(permission: AppPermission): Boolean {
        currentUser?.let {
            if (it.role == "admin") {
                return true
            }

            it.permissions?.let { permissionList ->
                if (permissionList.containsKey(permission.name)) {
                    return permissionList[permission.name] ?: permission.default
                }
            }
        }
        return permission.default
    }

    /**
     * Turns the config service's error-only callback into (id, error): the given userId with null
     * on success, or null with the error on failure.
     */
    private fun submitValues(
            userId: EntityId,
            confLines: Map<String, Any>,
            completion: (EntityId?, ECRError?) -> Unit) {
        model.configService.submitValues(
                model.configService.config.users.sectionId,
                confLines
        ) { error: ECRError? ->
            if (error != null) {
                completion(null, error)
            } else {
                completion(userId, null)
            }
        }
    }

    /**
     * The list is copied first, so the caller's list is never changed. For example, 5 users with
     * skip 2 and limit 2 give items 2 and 3. A skip of 5 or more gives an empty list, and a limit
     * at or above the remaining size keeps everything.
     */
    private fun skipAndLimit(users: List<User>, skip: Int? = null, limit: Int? = null): List<User> {
        var filteredUsers = mutableListOf<User>()
        filteredUsers.addAll(users)
        if (skip != null) {
            if (skip < filteredUsers.size) {
                filteredUsers = filteredUsers.subList(skip, filteredUsers.size)
            } else {
                filteredUsers.clear()
            }
        }
        if (limit != null) {
            // we want first N elements
            if (limit < filteredUsers.size) {
                filteredUsers = filteredUsers.subList(0, limit)
            }
        }
        return filteredUsers
    }

    /**
     * Exact, case-sensitive comparison against active users only, so the name of a deactivated
     * user can be used again.
     */
    private fun validateNotDuplicatedName(name: String): Boolean {
        for (user in model.configService.config.users.getAllActiveUsers()) {
            if (user.name == name) {
                return false
            }
        }

        return true
    }

    private fun validateNotDuplicatedPrintName(printName: String): Boolean {
        for (user in model.configService.config.users.getAllActiveUsers()) {
            if (user.printName == printName) {
                return false
            }
        }

        return true
    }

    private fun validateNotDuplicatedOib(oib: String): Boolean {
        for (user in model.configService.config.users.getAllActiveUsers()) {
            if (user.croatiaLocalization?.oib == oib) {
                return false
            }
        }

        return true
    }

    /**
     * Only active users count here, so once no user is active, registerUser again accepts callers
     * who are not logged in.
     */
    private fun activeUsersExist(): Boolean {
        return model.configService.config.users.getAllActiveUsers().isNotEmpty()
    }

    /**
     * matchEntire needs the whole string to match, so a PIN with leading or trailing spaces fails.
     */
    private fun validatePin(pin: String): Boolean {
        return REGEX_PIN.matchEntire(pin) != null
    }

    /**
     * gensalt draws a random salt on each call, so hashing the same PIN twice gives different
     * strings; compare PINs with verifyPin, not with string equality.
     */
    fun hashPin(pin: String): String {
        // BCrypt cost factor 4 (2^4 rounds).
        return BCrypt.hashpw(pin, BCrypt.gensalt(4))
    }

    /**
     * Any exception from checkpw is logged and reported as a mismatch, so callers only ever see
     * true or false.
     */
    fun verifyPin(pin: String?, hashedPin: String?): Boolean {
        return try {
            BCrypt.checkpw(pin, hashedPin)
        } catch (e: Exception) {
            Log.e(TAG, "Error during verifying pin: $e")
            false
        }
    }
}
