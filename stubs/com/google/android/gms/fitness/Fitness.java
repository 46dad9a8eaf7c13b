// Stand-in for Google Fit (play-services-fitness, not served): only the members the app calls.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

/**
 * Entry to the Google Fit service. There is no such service here: every client works on the one
 * history store of this process (see {@link HistoryClient}).
 */
public final class Fitness {

    public static final Scope SCOPE_BODY_READ_WRITE = new Scope("https://www.googleapis.com/auth/fitness.body.write");

    private Fitness() {
    }

    public static HistoryClient getHistoryClient(final Context context, final GoogleSignInAccount account) {
        return new HistoryClient();
    }
}
