package org.calnenia.ccnf.common.gui.main

import kotlinx.coroutines.CoroutineScope

import signin.SignInResult

class RenewTokenSignIn(private val activity: AbstractLoginActivity, private val result: SignInResult) {

    /**
     * Passes the renewed sign-in result to the activity's handleSignIn.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        activity.handleSignIn(result)
    }

}
