// Stand-in for the platform's account service (android.accounts.AccountManager), for Robolectric: like the
// device, it keeps an account whose user data holds empty (null) values; Robolectric's own shadow refuses them.
package app.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/** Stores only the user data values that are set; reading a value that was null gives null. */
@Implements(AccountManager.class)
public class ShadowAccountService extends ShadowAccountManager {

    @Implementation
    @Override
    protected boolean addAccountExplicitly(final Account account, final String password, final Bundle userdata) {
        final Bundle present = new Bundle();
        if (userdata != null) {
            for (final String key : userdata.keySet()) {
                if (userdata.get(key) != null) {
                    present.putString(key, String.valueOf(userdata.get(key)));
                }
            }
        }
        return super.addAccountExplicitly(account, password, present);
    }
}
