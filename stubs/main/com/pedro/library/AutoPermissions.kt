// Stand-in for the AutoPermissions library, which no registry serves: asks for the manifest's
// permissions that are not granted yet, and sorts a request's result into granted and denied.
package com.pedro.library

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

interface AutoPermissionsListener {
    fun onGranted(requestCode: Int, permissions: Array<String>)
    fun onDenied(requestCode: Int, permissions: Array<String>)
}

object AutoPermissions {
    fun loadActivityPermissions(activity: Activity, requestCode: Int) {
        val requested = activity.packageManager
            .getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions ?: return
        val missing = requested.filter { !granted(activity, it) }
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(activity, missing.toTypedArray(), requestCode)
    }

    fun parsePermissions(activity: Activity, requestCode: Int, permissions: Array<out String>, listener: AutoPermissionsListener) {
        val (yes, no) = permissions.partition { granted(activity, it) }
        if (yes.isNotEmpty()) listener.onGranted(requestCode, yes.toTypedArray())
        if (no.isNotEmpty()) listener.onDenied(requestCode, no.toTypedArray())
    }

    private fun granted(activity: Activity, permission: String) =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
}
