/*
 * Classifies a user's presence from the last-seen time stored in the local database, and turns a
 * last-seen timestamp into a short Russian label. presenceOf reads the time once and compares its
 * age against the two thresholds; formatLastSeen works from the timestamp alone.
 */
package com.example.chessapp.presence

import android.content.Context
import com.example.chessapp.data.local.AppDatabase
import java.text.DateFormat
import java.util.Date

enum class PresenceState { ONLINE, RECENT, OFFLINE }

data class Presence(val state: PresenceState, val lastSeenAt: Long)

class PresenceTracker(context: Context) {
    private val db = AppDatabase.get(context)

    fun presenceOf(userId: String, now: Long = System.currentTimeMillis()): Presence {
        val seen = db.lastSeen(userId) ?: 0L
        // A missing or non-positive time means offline. Otherwise an age under 5 minutes is online
        // and under an hour is recent; for example, seen 10 minutes ago gives RECENT.
        val state = when {
            seen <= 0L -> PresenceState.OFFLINE
            now - seen < ONLINE_MS -> PresenceState.ONLINE
            now - seen < RECENT_MS -> PresenceState.RECENT
            else -> PresenceState.OFFLINE
        }
        return Presence(state, seen)
    }

    companion object {
        const val ONLINE_MS = 5 * 60_000L
        const val RECENT_MS = 60 * 60_000L

        fun formatLastSeen(ms: Long, now: Long = System.currentTimeMillis()): String {
            val minutes = (now - ms) / 60_000L
            return when {
                ms <= 0L -> "никогда"
                minutes < 60 -> "$minutes мин назад"
                minutes < 24 * 60 -> "${minutes / 60} ч назад"
                else -> DateFormat.getDateInstance(DateFormat.SHORT).format(Date(ms))
            }
        }
    }
}
