/*
 * Records when each permission was requested, maps permissions to the API level they are checked
 * against, and decides whether to show a rationale before asking. askedForPermission stores the
 * current date in the common preferences, and shouldShowRequestPermissionRationale reads that date
 * back. For the listed permissions, a rationale is therefore shown until askedForPermission has
 * been called once, and after that the platform's answer decides.
 */
package org.calnenia.android.common.context

import android.Manifest
import android.content.Context
import android.os.Build

import androidx.core.app.ActivityCompat

import java.util.Date

import org.calnenia.android.common.app.AbstractCalneNiaActivity

object AppPermissionUtil {
    fun askedForPermission(context: Context, appContext: IAppContext, permission: AppPermission) {
        appContext.getCommonPreferences(context).setPermissionRequestDate(context, permission.permission, Date())
    }

    /**
     * Any permission not listed falls through to BASE, the lowest API level, so it counts as
     * applying on every level.
     */
    fun getRequiredApiLevel(permission: AppPermission): Int {
        return when (permission.permission) {
            Manifest.permission.READ_EXTERNAL_STORAGE -> Build.VERSION_CODES.JELLY_BEAN
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> Build.VERSION_CODES.DONUT
            Manifest.permission.NFC -> Build.VERSION_CODES.GINGERBREAD
            Manifest.permission.ACTIVITY_RECOGNITION -> Build.VERSION_CODES.Q
            Manifest.permission.POST_NOTIFICATIONS -> Build.VERSION_CODES.TIRAMISU
            else -> Build.VERSION_CODES.BASE
        }
    }

    fun shouldShowRequestPermissionRationale(
        activity: AbstractCalneNiaActivity<*>,
        permission: AppPermission
    ): Boolean {
        // Before the first request the platform call returns false, so the stored date supplies
        // the "never asked" case. Permissions outside this list rely on the platform call alone.
        when (permission.permission) {
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.NFC,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACTIVITY_RECOGNITION -> {
                // show the rationale as long as the permission was never requested before
                return activity.appContext.getCommonPreferences(activity)
                    .getPermissionRequestDate(activity, permission.permission) == null ||
                        ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            permission.permission
                        )
            }

            else -> return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.permission)
        }
    }
}
