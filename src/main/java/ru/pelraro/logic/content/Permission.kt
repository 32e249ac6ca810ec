/*
 * Wraps three runtime permissions with a grant check and a request that records, in the private
 * 'permissions_asked' preferences keyed by enum name, that it was asked. That record lets
 * cannotBeRequested tell a permission never asked, for which the system shows no rationale either,
 * from one denied for good. The request code is the ordinal: 0 for READ_CONTACTS, 1 for CAMERA and
 * 2 for STORAGE.
 */
package ru.pelraro.logic.content

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.my.mail.R

enum class Permission(private val permission: String, val description: Int) {
    READ_CONTACTS(Manifest.permission.READ_CONTACTS, R.string.permission_contacts),
    CAMERA(Manifest.permission.CAMERA, R.string.permission_camera),
    STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.permission_storage);

    fun isGranted(context: Context) = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun shouldBeRequested(activity: Activity) = !isGranted(activity)

    /** Denied for good: it was asked for before and the system no longer shows the request. */
    fun cannotBeRequested(activity: Activity) = !isGranted(activity) &&
            prefs(activity).getBoolean(name, false) &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)

    fun request(fragment: Fragment) {
        // Recorded before asking, so the flag is set even if the user dismisses the system dialog.
        prefs(fragment.requireContext()).edit().putBoolean(name, true).apply()
        fragment.requestPermissions(arrayOf(permission), ordinal)
    }

    private fun prefs(context: Context) = context.getSharedPreferences("permissions_asked", Context.MODE_PRIVATE)
}
