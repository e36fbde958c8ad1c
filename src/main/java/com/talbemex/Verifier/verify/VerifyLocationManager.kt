package com.talbemex.Verifier.verify

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import com.talbemex.Verifier.util.hasPermission
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import java.util.concurrent.TimeUnit

class VerifyLocationManager(private val context: Context) {

    private val fusedLocationProviderClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(context)
    }

    private val locationSettingsClient: SettingsClient by lazy {
        LocationServices.getSettingsClient(context)
    }

    private val locationRequest: LocationRequest = LocationRequest()
        .apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            interval = INTERVAL
        }

    private var locationCallback: LocationCallback? = null

    private var receivingUpdates = false

    fun startLocationUpdates(callback: (LocationState) -> Unit) {
        // The flag is set before the settings check, so that a stop while the check is pending
        // keeps updates from being requested, and a stop called from the first accurate fix still
        // removes the callback.
        receivingUpdates = true
        with(locationSettingsClient) {
            val settingsRequest: LocationSettingsRequest = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .build()

            // Checks the device's location settings against the request first. A failure goes to
            // the caller as an Error and no updates are requested.
            checkLocationSettings(settingsRequest)
                .addOnSuccessListener {
                    if (receivingUpdates) requestLocationUpdates(callback)
                }
                .addOnFailureListener {
                    receivingUpdates = false
                    callback(LocationState.Error(it))
                }
        }
    }

    fun stopLocationUpdates() {
        // Only removes when updates were started. A failed settings check or a missing permission
        // leaves the flag false, so no callback is ever removed here; a stop while the check is
        // pending only clears the flag, as no callback is registered yet.
        if (receivingUpdates) {
            receivingUpdates = false
            locationCallback?.let { fusedLocationProviderClient.removeLocationUpdates(it) }
        }
    }

    /**
     * The lint warning is suppressed because the fine-location permission is checked at runtime
     * just below.
     */
    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates(callback: (LocationState) -> Unit) {
        if (!context.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            receivingUpdates = false
            return callback(LocationState.Error(SecurityException("Missing location permission")))
        }

        // A callback left registered by an earlier start is removed before it is replaced.
        locationCallback?.let { fusedLocationProviderClient.removeLocationUpdates(it) }
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult == null) return
                val location = locationResult.lastLocation
                if (location != null) {
                    callback(LocationState.Success(location))

                    // Stop listening for location updates once we are within an accuracy threshold
                    if (location.accuracy <= ACCURACY_THRESHOLD) {
                        // Stops after the first fix whose reported accuracy is 100 m or less. That
                        // fix is still passed to the caller first.
                        stopLocationUpdates()
                    }
                }
            }
        }

        fusedLocationProviderClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper(),
        )
    }

    sealed class LocationState {
        class Success(val location: Location) : LocationState()
        class Error(val exception: Exception) : LocationState()
    }

    companion object {
        private const val ACCURACY_THRESHOLD = 100f
        /**
         * 5 seconds, which is 5000 ms.
         */
        private val INTERVAL = TimeUnit.SECONDS.toMillis(5)
    }
}
