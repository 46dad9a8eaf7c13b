package org.calnenia.ccnf.common.gui.main

import kotlinx.coroutines.CoroutineScope

import signin.SignInResult

class PressedGoogleLoginSignIn(private val activity: AbstractLoginActivity, private val result: SignInResult) {

    /**
     * Passes the sign-in result to the activity's handleSignIn.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        activity.handleSignIn(result)
    }

}
