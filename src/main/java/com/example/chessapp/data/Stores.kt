/*
 * Keeps the local player's profile and a per-device id in shared preferences, and the list of past
 * opponents in the app database. ProfileStore and FriendsStore hold lateinit fields, so their init
 * must run before any other call on them.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import com.example.chessapp.data.local.AppDatabase
import java.util.UUID

data class Profile(
    val userId: String,
    val name: String,
    val elo: Int,
    val avatarBase64: String? = null,
    val backgroundBase64: String? = null,
)

object ProfileStore {
    private const val DEFAULT_ELO = 1200
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE)
        // Only the first run creates an id and a default name built from its first four
        // characters. Later runs keep both, and elo stays unset until setElo writes it.
        if (!prefs.contains("user_id")) {
            val id = UUID.randomUUID().toString()
            prefs.edit().putString("user_id", id).putString("name", "Игрок ${id.take(4)}").apply()
        }
    }

    /**
     * The two !! reads rely on init having written user_id and name. Elo falls back to 1200 when
     * it was never set.
     */
    fun get() = Profile(
        userId = prefs.getString("user_id", null)!!,
        name = prefs.getString("name", null)!!,
        elo = prefs.getInt("elo", DEFAULT_ELO),
        avatarBase64 = prefs.getString("avatar", null),
        backgroundBase64 = prefs.getString("background", null),
    )

    fun userId(): String = get().userId

    fun setElo(elo: Int) = prefs.edit().putInt("elo", elo).apply()
}

object DeviceIdentity {
    fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        // The id is made once per install and reused after that. Unlike the profile's user id, it
        // needs no init call.
        return prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
    }
}

data class FriendEntry(
    val userId: String,
    val name: String,
    val avatarBase64: String?,
    val backgroundBase64: String?,
    val elo: Int,
    val lastPlayedMs: Long,
)

object FriendsStore {
    private lateinit var db: AppDatabase

    fun init(context: Context) {
        db = AppDatabase.get(context)
    }

    fun list(): List<FriendEntry> = db.friends()

    /**
     * Upserts by user id, so playing the same opponent again replaces their name, pictures, elo
     * and time with the latest values.
     */
    fun recordOpponent(opponent: Profile, playedAt: Long) = db.upsertFriend(
        FriendEntry(opponent.userId, opponent.name, opponent.avatarBase64, opponent.backgroundBase64, opponent.elo, playedAt)
    )
}
