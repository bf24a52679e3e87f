/*
 * Delivers fresh, non-mock location fixes to onLocation, or one error message to onError. Fused
 * location updates are tried first, and LocationManager listeners take over when the fused request
 * fails or no fix is delivered within 4 seconds. start captures the current generation as a
 * session number, and every callback checks it through isCurrent, so results arriving after stop
 * or a restart are dropped. deliver filters mock and unusable fixes and cancels the pending
 * fallback. fail stops the session before reporting, so each session reports at most one error.
 * All updates are requested on the main looper.
 */
@file:JvmName("AttendanceLocationProviderKt")

package com.dorvozo.app

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/*
 * Defines the error text reported when no native location subscription succeeds.
 */
const val PESAN_LOKASI_BELUM_AKURAT = "Lokasi belum akurat. Coba lagi."

/**
 * Menggabungkan FusedLocationProvider dan LocationManager native.
 * Fused dipakai sebagai engine utama; native menjadi fallback untuk HP/ROM tertentu.
 */
class AttendanceLocationProvider(
    context: Context,
    private val onLocation: (Location) -> Unit,
    private val onError: (String) -> Unit
) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val fused by lazy { LocationServices.getFusedLocationProviderClient(context.applicationContext) }
    private val handler = Handler(Looper.getMainLooper())
    private var fusedCallback: LocationCallback? = null
    private var legacyListener: LocationListener? = null
    /**
     * Pending task that starts the LocationManager listeners; it is cleared as soon as one fix is
     * delivered or those listeners start.
     */
    private var fallback: Runnable? = null
    /**
     * Bumped by every stop; callbacks compare it with the session number captured in start.
     */
    private var generation = 0
    var isRunning = false
        private set

    @SuppressLint("MissingPermission")
    fun start() {
        if (isRunning) return
        // Bumping the generation and removing leftover registrations first means callbacks from an
        // earlier session can never match the new one.
        stop()
        isRunning = true
        val session = generation
        try {
            val providers = enabledProviders()
            // Returns at once when neither GPS nor network is enabled; fail still reports because
            // isRunning is already true.
            if (providers.isEmpty()) return fail(session, "Aktifkan lokasi HP")

            // Takes the newest cached fix across providers by elapsed realtime; a cached mock fix
            // is skipped silently instead of failing the session.
            providers
                .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
                .filter { isUsable(it) }
                .maxByOrNull { it.elapsedRealtimeNanos }
                ?.let { deliver(session, it, cached = true) }
            // onLocation may have called stop while handling the cached fix, in which case nothing
            // further is registered.
            if (!isCurrent(session)) return

            val callback = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    result.locations.forEach { deliver(session, it) }
                }
            }
            fusedCallback = callback
            // Asks for high accuracy every 2 s, accepts updates as often as every 1 s, and allows
            // fixes up to 30 s old without waiting for better accuracy.
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2_000L)
                .setMinUpdateIntervalMillis(1_000L)
                .setMaxUpdateAgeMillis(AttendanceLocationPolicy.MAX_AGE_MS)
                .setWaitForAccurateLocation(false)
                .build()
            fallback = Runnable { startLegacy(session) }
            // After 4000 ms the LocationManager path starts, unless deliver has already cancelled
            // this task.
            handler.postDelayed(fallback!!, 4_000L)
            fused.lastLocation.addOnSuccessListener { it?.let { loc -> deliver(session, loc, cached = true) } }
            // If the session ended before registration completed, the late callback is removed; a
            // failed registration falls back to LocationManager.
            fused.requestLocationUpdates(request, callback, Looper.getMainLooper())
                .addOnSuccessListener { if (!isCurrent(session)) fused.removeLocationUpdates(callback) }
                .addOnFailureListener { startLegacy(session) }
        } catch (_: SecurityException) {
            fail(session, "Izinkan lokasi presisi")
        } catch (_: Exception) {
            startLegacy(session)
        }
    }

    private fun isCurrent(requestGeneration: Int) =
        isRunning && generation == requestGeneration

    private fun enabledProviders() =
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }

    /**
     * A mock fix from a live update ends the session with an error, while a mock cached fix is
     * only ignored. Accepted fixes are handed over as a new Location copy.
     */
    private fun deliver(requestGeneration: Int, location: Location, cached: Boolean = false) {
        if (!isCurrent(requestGeneration)) return
        if (isMock(location)) {
            if (!cached) fail(requestGeneration, "Lokasi tidak valid")
            return
        }
        if (!isUsable(location)) return
        fallback?.let(handler::removeCallbacks)
        fallback = null
        onLocation(Location(location))
    }

    @SuppressLint("MissingPermission")
    private fun startLegacy(requestGeneration: Int) {
        if (!isCurrent(requestGeneration)) return
        // Both the timeout and a fused failure can call this, so a second call is ignored.
        if (legacyListener != null) return
        fallback?.let(handler::removeCallbacks)
        fallback = null
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) =
                deliver(requestGeneration, location)
            @Deprecated("Legacy Android callback")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            override fun onProviderEnabled(provider: String) = Unit
            override fun onProviderDisabled(provider: String) = Unit
        }
        // Stored before subscribing so that stop, including one triggered by fail below, can
        // remove it.
        legacyListener = listener
        try {
            val providers = enabledProviders()
            if (providers.isEmpty()) return fail(requestGeneration, "Aktifkan lokasi HP")
            var subscribed = false
            // Subscribes to each enabled provider every 1000 ms with no minimum distance. A
            // failure on one provider is skipped, but a SecurityException ends the whole session.
            // The error is reported only if no provider subscribed.
            providers.forEach {
                try {
                    manager.requestLocationUpdates(
                        it, 1_000L, 0f, listener, Looper.getMainLooper()
                    )
                    subscribed = true
                } catch (_: SecurityException) {
                    return fail(requestGeneration, "Izinkan lokasi presisi")
                } catch (_: Exception) {}
            }
            if (!subscribed) fail(requestGeneration, PESAN_LOKASI_BELUM_AKURAT)
        } catch (_: Exception) {
            fail(requestGeneration, PESAN_LOKASI_BELUM_AKURAT)
        }
    }

    private fun fail(requestGeneration: Int, message: String) {
        if (!isCurrent(requestGeneration)) return
        // Stopping before onError lets the error handler call start again cleanly.
        stop()
        onError(message)
    }

    fun stop() {
        // Safe to call repeatedly; each call invalidates any session still in flight, and removal
        // errors are swallowed.
        generation += 1
        isRunning = false
        fallback?.let(handler::removeCallbacks)
        fallback = null
        fusedCallback?.let { runCatching { fused.removeLocationUpdates(it) } }
        fusedCallback = null
        legacyListener?.let { runCatching { manager.removeUpdates(it) } }
        legacyListener = null
    }

    companion object {
        /**
         * Uses isMock on API 31 and above, and the deprecated provider flag below that.
         */
        fun isMock(location: Location) = if (Build.VERSION.SDK_INT >= 31) {
            location.isMock
        } else {
            @Suppress("DEPRECATION")
            location.isFromMockProvider
        }

        /**
         * A null fix is unusable. Otherwise the fix's age since boot in nanoseconds, its
         * wall-clock age in milliseconds, coordinates, accuracy and mock flag all go to
         * AttendanceLocationPolicy.accepts.
         */
        fun isUsable(location: Location?) = location != null &&
            AttendanceLocationPolicy.accepts(
                SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos,
                System.currentTimeMillis() - location.time,
                location.latitude,
                location.longitude,
                location.hasAccuracy(),
                location.accuracy,
                isMock(location)
            )
    }
}
