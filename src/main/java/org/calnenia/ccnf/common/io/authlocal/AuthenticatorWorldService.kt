/*
 * Android service that creates a WorldAuthenticator in onCreate and answers each bind with that
 * object's binder.
 */
package org.calnenia.ccnf.common.io.authlocal

import android.app.Service
import android.content.Intent
import android.os.IBinder

import app.accounts.WorldAuthenticator

class AuthenticatorWorldService : Service() {

    private lateinit var instance: WorldAuthenticator

    override fun onCreate() {
        instance = WorldAuthenticator(this)
    }

    override fun onBind(intent: Intent): IBinder {
        // onCreate runs before onBind, so instance is initialized by now.
        return instance.iBinder
    }
}
