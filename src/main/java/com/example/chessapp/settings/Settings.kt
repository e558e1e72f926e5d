package com.example.chessapp.settings

import android.content.Context

/**
 * The getters read the preferences on every access, so a changed setting is seen at its next read.
 */
class SyncSettings(context: Context) {
    private val prefs = context.getSharedPreferences("sync_settings", Context.MODE_PRIVATE)

    /** On by default, so nearby players see the distance. */
    val shareLocation: Boolean get() = prefs.getBoolean("share_location", true)

    /** On by default, so players heard only through others show as reached by relay. */
    val relayEnabled: Boolean get() = prefs.getBoolean("relay_enabled", true)
}

/** System properties override the phone defaults, so runs and tests keep every address at 127.0.0.1. */
object NetworkSettings {
    /**
     * Null when the property is unset; there is no default host.
     */
    val lanHost: String? get() = System.getProperty("chess.lan.host")
    /**
     * The LAN port defaults to 47000 and the beacon port to 47001, one apart.
     */
    val lanPort: Int get() = Integer.getInteger("chess.lan.port", 47000)
    /**
     * Defaults to the limited broadcast address.
     */
    val beaconAddress: String get() = System.getProperty("chess.beacon.address", "255.255.255.255")
    val beaconPort: Int get() = Integer.getInteger("chess.beacon.port", 47001)

    /** Differs from [beaconPort] only when two app processes share one machine. */
    val beaconListenPort: Int get() = Integer.getInteger("chess.beacon.listen", beaconPort)
}
