/*
 * Android service that creates one AppAuthenticator in onCreate and returns its binder to every
 * client that binds.
 */
package org.calnenia.ccnf.common.io.authlocal

import android.app.Service
import android.content.Intent
import android.os.IBinder

import app.accounts.AppAuthenticator

class AuthenticatorFullService : Service() {

    private lateinit var instance: AppAuthenticator

    override fun onCreate() {
        instance = AppAuthenticator(this)
    }

    override fun onBind(intent: Intent): IBinder {
        // Android calls onCreate before onBind, so instance is already set.
        return instance.iBinder
    }
}
