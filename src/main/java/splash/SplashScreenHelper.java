package splash;

import android.app.Activity;

import androidx.core.splashscreen.SplashScreen;

/**
 * Installs the splash screen of an activity; called before the activity's super.onCreate.
 */
public final class SplashScreenHelper {

    private SplashScreenHelper() {
    }

    public static void install(final Activity activity) {
        SplashScreen.installSplashScreen(activity);
    }
}
