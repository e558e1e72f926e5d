/*
 * Wraps one SQLite file with three tables: presence times per user, friends keyed by user id, and
 * a change log keyed by origin and sequence number. Each method is a single statement on the
 * helper's shared connection. The companion hands out one process-wide instance built on the
 * application context.
 */
package com.example.chessapp.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.sync.Change

class AppDatabase(context: Context, name: String = "chess.db") : SQLiteOpenHelper(context, name, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE presence(user_id TEXT PRIMARY KEY, last_seen INTEGER NOT NULL, source TEXT NOT NULL)")
        db.execSQL(
            "CREATE TABLE friends(user_id TEXT PRIMARY KEY, name TEXT NOT NULL, avatar TEXT, background TEXT, " +
                "elo INTEGER NOT NULL, last_played INTEGER NOT NULL)"
        )
        db.execSQL(
            "CREATE TABLE changes(origin TEXT NOT NULL, seq INTEGER NOT NULL, type TEXT NOT NULL, payload TEXT NOT NULL, " +
                "created_at INTEGER NOT NULL, user_id TEXT, PRIMARY KEY(origin, seq))"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun updatePresence(userId: String, at: Long, source: String) {
        // INSERT OR REPLACE keeps one row per user id, so the latest call's time and source win.
        writableDatabase.execSQL("INSERT OR REPLACE INTO presence VALUES(?, ?, ?)", arrayOf<Any>(userId, at, source))
    }

    fun lastSeen(userId: String): Long? =
        readableDatabase.rawQuery("SELECT last_seen FROM presence WHERE user_id = ?", arrayOf(userId)).use {
            if (it.moveToFirst()) it.getLong(0) else null
        }

    fun upsertFriend(f: FriendEntry) {
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO friends VALUES(?, ?, ?, ?, ?, ?)",
            arrayOf<Any?>(f.userId, f.name, f.avatarBase64, f.backgroundBase64, f.elo, f.lastPlayedMs)
        )
    }

    /**
     * Columns are read by position from SELECT *, so they must keep the CREATE TABLE order. Rows
     * come newest game first.
     */
    fun friends(): List<FriendEntry> =
        readableDatabase.rawQuery("SELECT * FROM friends ORDER BY last_played DESC", null).use { c ->
            List(c.count) {
                // The cursor starts before the first row, so each list slot advances it once
                // before reading.
                c.moveToNext()
                FriendEntry(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4), c.getLong(5))
            }
        }

    /** False when the change is already held. */
    fun insertChange(c: Change): Boolean = writableDatabase.insertWithOnConflict("changes", null, ContentValues().apply {
        // A repeated origin and sequence pair leaves the stored row as it was, even if the new
        // payload differs.
        put("origin", c.origin)
        put("seq", c.seq)
        put("type", c.type)
        put("payload", c.payload)
        put("created_at", c.createdAt)
        put("user_id", c.userId)
    }, SQLiteDatabase.CONFLICT_IGNORE) != -1L

    fun changes(): List<Change> =
        readableDatabase.rawQuery("SELECT origin, seq, type, payload, created_at, user_id FROM changes", null).use { c ->
            List(c.count) {
                c.moveToNext()
                Change(c.getString(0), c.getLong(1), c.getString(2), c.getString(3), c.getLong(4), c.getString(5))
            }
        }

    /**
     * Gives the highest sequence number held per origin. Rows A/1, A/3 and B/2 give {A=3, B=2},
     * and an empty log gives an empty map.
     */
    fun syncSummary(): Map<String, Long> =
        readableDatabase.rawQuery("SELECT origin, MAX(seq) FROM changes GROUP BY origin", null).use { c ->
            List(c.count) { c.moveToNext(); c.getString(0) to c.getLong(1) }.toMap()
        }

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the volatile field lets later calls skip the lock, and the
         * second check inside stops two threads from each building a helper. Using the application
         * context keeps the singleton from holding on to an activity.
         */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: AppDatabase(context.applicationContext).also { instance = it }
        }
    }
}
