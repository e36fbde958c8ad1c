/*
 * Android convenience extensions for image loading, permission checks and requests, PDF sharing,
 * opening app settings, back-stack navigation, fade animations and remapping a point into
 * camera-preview coordinates.
 */
package com.talbemex.Verifier.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.app.ActivityCompat
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.talbemex.Verifier.R
import com.talbemex.capture.camera.CameraWrapperBase
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.File

/**
 * Resize and placeholder are applied only when given. A no-op callback is supplied when none is
 * passed.
 */
fun ImageView.loadImage(path: String?, resizeDimens: Point? = null, callback: Callback? = null, @DrawableRes placeholderResId: Int? = null) {
    val requestCreator = Picasso.with(context).load(path)
    resizeDimens?.let {
        requestCreator.resize(it.x, it.y)
    }
    placeholderResId?.let {
        requestCreator.placeholder(it)
    }
    requestCreator.into(this, callback ?: object : Callback {
        override fun onSuccess() {}
        override fun onError() {}
    })
}

fun Context.hasPermission(permission: String): Boolean {
    return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

// for an array of permissions, present a rationale if necessary to explain them, otherwise request them
fun Fragment.requestPermissionWithRationale(permissions: Array<String>, requestCode: Int, rationaleBlock: (permissions: List<String>) -> Unit) {
    // If any permission needs a rationale, none are requested. The block receives only those names
    // and must request them itself later.
    val rationales = mutableListOf<String>()
    permissions.forEach { permission -> if (shouldShowRequestPermissionRationale(permission)) {
        rationales += permission
    }}
    if (rationales.isNotEmpty()) {
        rationaleBlock(rationales)
    } else {
        requestPermissions(permissions, requestCode)
    }
}

/**
 * Only a positive Int is returned. Zero, negative numbers, a missing key or another type give
 * null.
 */
fun Bundle.getResourceId(key: String): Int? {
    val value = get(key)
    return if (value is Int && value > 0) {
        value
    } else {
        null
    }
}

/**
 * The FileProvider authority comes from a string resource. If getUriForFile throws
 * IllegalArgumentException, the error is logged and no chooser is shown.
 */
fun Fragment.sharePdf(subject: String?, pdf: File) {
    try {
        val uri = FileProvider.getUriForFile(
            requireContext(),
            requireContext().getString(R.string.fileprovider_path),
            pdf
        )

        val shareIntent = ShareCompat.IntentBuilder.from(requireActivity())
            .setType("application/pdf")
            .setStream(uri)
            .setSubject(subject)
            .setEmailTo(arrayOf("reports@vendor.example"))
            .setHtmlText(getString(R.string.pdf_email_disclaimer))
            .createChooserIntent()
        startActivity(shareIntent)
    } catch (e: IllegalArgumentException) {
        Log.e(javaClass.name, "Error sharing pdf: ${e.message}")
    }
}

/**
 * CLEAR_TASK with NEW_TASK starts settings in a fresh task. finishAffinity then closes this
 * activity and those below it with the same affinity. Nothing happens when no activity resolves
 * the intent.
 */
fun Activity.openAppSettings() {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
    intent.data = Uri.fromParts("package", packageName, null)
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    intent.resolveActivity(packageManager)?.let { // otherwise there is no activity to handle it
        startActivity(intent)
        finishAffinity()
    }
}

/**
 * Navigates to the previous destination while popping up to it. With inclusive true, the old entry
 * is removed and replaced by a fresh one. Without a previous entry, nothing happens.
 */
fun Fragment.popUpToPreviousBackStackEntry(inclusive: Boolean) {
    findNavController().previousBackStackEntry?.destination?.let { prevDestination ->
        val prevDestinationId = prevDestination.id
        val navOptions = NavOptions.Builder()
            .setPopEnterAnim(R.animator.fragment_fade_enter)
            .setPopExitAnim(R.anim.slide_out)
            .setPopUpTo(prevDestinationId, inclusive)
            .build()
        findNavController().navigate(prevDestinationId, null, navOptions)
    }
}

/**
 * The listener hides the view once the alpha reaches 0. On cancel it removes the listeners.
 */
fun View.fadeOut(animationDuration: Long) {
    animate().alpha(0f).setDuration(animationDuration).setListener(object: AnimatorListenerAdapter() {
        override fun onAnimationCancel(animation: Animator?) {
            animation?.removeAllListeners()
        }
        override fun onAnimationEnd(animation: Animator?) {
            visibility = View.GONE
        }
    })
}

fun View.fadeIn(animationDuration: Long) {
    alpha = 0f
    visibility = View.VISIBLE
    // Clearing the listener keeps a listener left by fadeOut from setting the view to GONE when
    // this animation ends.
    animate().alpha(1f).setDuration(animationDuration).setListener(null)
}

/**
 * Uses the current camera preview size; without a camera, the point is returned unchanged. With a
 * preview of 640x480, (100,50) maps to (430,100) at 0 degrees and to (540,430) at 270. At 90 it
 * returns an equal copy, and any other angle returns this.
 */
fun Point.rotate(degrees: Int): Point {
    val dimensions = CameraWrapperBase.get()?.previewSizeAsPoint ?: return this
    return when (degrees) {
        0 -> Point(dimensions.y - y, x)
        90 -> Point(x, y)
        180 -> Point(y, dimensions.x - x)
        270 -> Point(dimensions.x - x, dimensions.y - y)
        else -> null
    } ?: this
}
