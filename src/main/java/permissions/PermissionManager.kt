/*
 * Wraps runtime permission checks and requests around one activity and fragment, and adds a
 * shortcut to the app's page in the system settings.
 */
package permissions

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Checks and requests runtime permissions for a fragment, whose onRequestPermissionsResult gets
 * the answer, and opens the app's page in the system settings.
 */
class PermissionManager(val activity: Activity, private val fragment: Fragment) {
    fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Asking through the fragment routes the answer to its onRequestPermissionsResult, with the
     * same request code.
     */
    fun request(permission: String, requestCode: Int) = fragment.requestPermissions(arrayOf(permission), requestCode)

    fun openAppSettings() {
        // Uri.fromParts gives package:<packageName>, which the app details screen needs in order
        // to show this app.
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }
}
