/*
 * Sends screen-view analytics events to Firebase, one kind for fragments and one for dialogs. Each
 * event carries the screen name and the current user's id, read from the model at send time. Call
 * initialize before logging. Errors from both initializing and logging are caught and written to
 * the debug log rather than thrown to the caller.
 */
package com.torratix.ecr.utils

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.torratix.ecrmodel.Model
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics

class FireBaseLogger(private val context: Context, private var ecrModel: Model) {

    fun initialize(){
        try {
            FirebaseApp.initializeApp(context)
        } catch (e: Exception) {
            Log.d(TAG, "Can’t initialize FireBase: " +e)
        }
    }

    fun logFragmentViewEvent(fragmentName: String) {
        try {
            val bundle = Bundle()
            // If Firebase was never initialized, this call can throw; the exception is handled by
            // the catch below.
            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            bundle.putString("item_name", fragmentName)
            // When no user is signed in, user_id is stored as null instead of being left out.
            bundle.putString(USER_ID, ecrModel.userService.getCurrentUser()?.id)
            firebaseAnalytics.logEvent( SECTION_FRAGMENT_VIEW, bundle)
        } catch (e: Exception) {
            Log.d(TAG, "FireBase not initialized: " +e)
        }
    }

    fun logDialogViewEvent(dialogName: String) {
        try {
            val bundle = Bundle()
            val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            bundle.putString("item_name", dialogName)
            bundle.putString(USER_ID, ecrModel.userService.getCurrentUser()?.id)
            firebaseAnalytics.logEvent( SECTION_DIALOG_VIEW, bundle)
        } catch (e: Exception) {
            Log.d(TAG, "FireBase not initialized: " +e)
        }
    }

    companion object {
        const val TAG = "FireBaseLogger"
        const val USER_ID = "user_id"
        const val SECTION_FRAGMENT_VIEW = "fragment_view"
        const val SECTION_DIALOG_VIEW = "dialog_view"
    }
}
