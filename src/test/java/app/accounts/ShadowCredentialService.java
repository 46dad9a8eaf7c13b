// Stand-in for the platform's credential service (android.credentials.CredentialManager), for Robolectric:
// the host has no credential provider, so the served androidx.credentials library would wait forever.
package app.accounts;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A device without any sign-in account: clearing the sign-in state succeeds, asking for a
 * credential answers that there is none.
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialService {

    @Implementation
    protected void clearCredentialState(final ClearCredentialStateRequest request, final CancellationSignal cancellationSignal,
            final Executor executor, final OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    @Implementation
    protected void getCredential(final Context context, final GetCredentialRequest request, final CancellationSignal cancellationSignal,
            final Executor executor, final OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no account")));
    }
}
