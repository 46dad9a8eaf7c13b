package contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Starts the given intent for a result and hands back the result code with the returned data.
 */
public class StartActivityForResultContract extends ActivityResultContract<Intent, ActivityResult> {

    @NonNull
    @Override
    public Intent createIntent(@NonNull final Context context, final Intent input) {
        return input;
    }

    @NonNull
    @Override
    public ActivityResult parseResult(final int resultCode, @Nullable final Intent intent) {
        return new ActivityResult(resultCode, intent);
    }
}
