/*
 * Tells whether the camera permission still has to be requested: only when the manifest declares
 * CAMERA and it is not granted.
 */
package ru.rennono.inucar.feature.papers.documents

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

private const val CAMERA_PREFIX = "papers-camera-"

/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
 */
private const val STALE_CAPTURE_MS = 24 * 60 * 60 * 1000L

private const val CAMERA_GRANTS = 3

fun Context.needsPapersCameraPermission(): Boolean {
    // A null requestedPermissions is treated as empty, so the result is false.
    val permissions = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
    return Manifest.permission.CAMERA in permissions.orEmpty() &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
}
