/*
 * Wraps storage permission checks and requests for activities. A request sent through
 * requestRequiredPermissions carries REQ_EXTERNAL_PERMISSION, which the activity's
 * onRequestPermissionsResult matches before it calls isAllPermissionsGranted.
 */
package com.renvofen.mmc.classifieds.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtils {

    /**
     * Request code that comes back to onRequestPermissionsResult and identifies the storage
     * request.
     */
    val REQ_EXTERNAL_PERMISSION = 1001

    private fun checkPermission(
        context: Context,
        manifestPermission: String
    ): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            manifestPermission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * An empty result array counts as denied; otherwise every entry must be PERMISSION_GRANTED, so
     * [0, -1] returns false.
     */
    fun permissionsGranted(intArray: IntArray): Boolean {
        if (intArray.isEmpty()) return false
        for (i in intArray) if (i != PackageManager.PERMISSION_GRANTED) return false
        return true
    }

    /**
     * Both read and write storage permission must be held; the read check is skipped once the
     * write check fails.
     */
    fun isAllPermissionsGranted(context: Context): Boolean {
        return checkPermission(
            context = context,
            manifestPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
                && checkPermission(
            context = context,
            manifestPermission = Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }

    fun requestPermissions(
        activity: Activity,
        permissionId: Int,
        vararg permissions: String
    ) {
        ActivityCompat.requestPermissions(activity, permissions, permissionId)
    }

    fun requestRequiredPermissions(activity: Activity) {
        requestPermissions(
            activity = activity,
            permissionId = REQ_EXTERNAL_PERMISSION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }


}
