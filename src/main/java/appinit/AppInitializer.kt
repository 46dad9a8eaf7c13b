package appinit

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * Sets up the libraries the app needs before anything else runs: Firebase (used for crash
 * reports) with the given options and name, or with the options from the app's resources.
 */
class AppInitializer {

    companion object {
        fun initialize(application: Application, options: FirebaseOptions?, name: String?) {
            if (options == null) {
                FirebaseApp.initializeApp(application)
            } else {
                FirebaseApp.initializeApp(application, options, name ?: FirebaseApp.DEFAULT_APP_NAME)
            }
        }
    }
}
