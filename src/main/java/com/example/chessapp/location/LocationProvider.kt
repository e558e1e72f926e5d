/*
 * Reads the newest cached location fix, and measures and formats distances between coordinates.
 */
package com.example.chessapp.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import java.util.Locale
import kotlin.math.roundToInt

object LocationProvider {
    fun lastKnown(context: Context): Location? {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        // Returns null without fine-location permission; otherwise it picks the most recent fix
        // across all enabled providers.
        return manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Float =
        FloatArray(1).also { Location.distanceBetween(lat1, lng1, lat2, lng2, it) }[0]

    /**
     * Below 1000 m it shows whole metres. From 1000 m up it shows kilometres with one decimal in
     * the Russian locale, so 1234 m shows as 1,2.
     */
    fun formatDistance(meters: Float): String =
        if (meters < 1000f) "${meters.roundToInt()} м" else String.format(Locale("ru"), "%.1f км", meters / 1000f)
}
