/*
 * Android service that builds a Gout2Authenticator when created and hands its binder out on each
 * bind.
 */
package org.calnenia.ccnf.common.io.authlocal

import android.app.Service
import android.content.Intent
import android.os.IBinder

import app.accounts.Gout2Authenticator

class AuthenticatorPurineService : Service() {

    private lateinit var instance: Gout2Authenticator

    override fun onCreate() {
        instance = Gout2Authenticator(this)
    }

    override fun onBind(intent: Intent): IBinder {
        // The lateinit field is set here because onCreate always runs first.
        return instance.iBinder
    }
}
