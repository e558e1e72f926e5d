/*
 * Exchanges recorded changes between devices by comparing per-origin sequence summaries. A session
 * opens with a summary that asks for a reply. Each incoming frame's changes are stored and
 * reported, then whatever the sender lacks by its summary is sent back. Every handled frame also
 * signals a round that awaitRound can wait on.
 */
package com.example.chessapp.sync

import com.example.chessapp.data.local.AppDatabase
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class Change(
    val origin: String,
    val seq: Long,
    val type: String,
    val payload: String,
    val createdAt: Long,
    val userId: String?,
)

/** [summary]: the highest sequence held per origin; [wantsReply] asks for the other side's summary back. */
data class SyncFrame(
    val from: String,
    val summary: Map<String, Long>?,
    val changes: List<Change>,
    val wantsReply: Boolean = false,
) {
    /**
     * Changes travel as positional arrays in the order origin, seq, type, payload, createdAt,
     * userId, which fromJson reads back by index.
     */
    fun toJson(): String = JSONObject()
        .put("from", from)
        .put("summary", summary?.let { JSONObject(it) })
        .put("changes", JSONArray(changes.map { JSONArray(listOf(it.origin, it.seq, it.type, it.payload, it.createdAt, it.userId)) }))
        .put("reply", wantsReply)
        .toString()

    companion object {
        // Returns null for text the JSON parser rejects; an absent summary becomes null and an
        // absent reply flag false.
        fun fromJson(json: String): SyncFrame? = try {
            val o = JSONObject(json)
            val summary = o.optJSONObject("summary")?.let { s -> s.keys().asSequence().associateWith { s.getLong(it) } }
            val changes = o.getJSONArray("changes").let { a ->
                List(a.length()) {
                    val c = a.getJSONArray(it)
                    Change(c.getString(0), c.getLong(1), c.getString(2), c.getString(3), c.getLong(4), if (c.isNull(5)) null else c.getString(5))
                }
            }
            SyncFrame(o.getString("from"), summary, changes, o.optBoolean("reply"))
        } catch (_: JSONException) {
            null
        }
    }
}

/** Without [extraAllowed] only this device's own changes go out and only the peer's own come in. */
class SyncEngine(
    private val db: AppDatabase,
    private val deviceId: String,
    private val userId: String,
    private val extraAllowed: () -> Boolean,
    private val onChangeApplied: (Change) -> Unit,
    private val sendFrame: (SyncFrame) -> Unit,
) {
    /**
     * Holds whether each handled frame brought anything new; beyond eight pending rounds the
     * oldest are dropped.
     */
    private val rounds = Channel<Boolean>(8, BufferOverflow.DROP_OLDEST)

    fun startSession() = sendFrame(SyncFrame(deviceId, db.syncSummary(), emptyList(), wantsReply = true))

    fun recordLocal(type: String, payload: String, at: Long) {
        // Numbers this device's change one past its highest stored sequence, e.g. 7 becomes 8, or
        // 1 when none exist.
        val next = (db.syncSummary()[deviceId] ?: 0L) + 1
        db.insertChange(Change(deviceId, next, type, payload, at, userId))
    }

    fun onFrame(frame: SyncFrame) {
        var fresh = false
        for (change in frame.changes) {
            // Relayed changes, whose origin is not the sender, are taken only when extraAllowed
            // says so.
            if (change.origin != frame.from && !extraAllowed()) continue
            if (db.insertChange(change)) {
                fresh = true
                onChangeApplied(change)
            }
        }
        frame.summary?.let { theirs ->
            val lacking = db.changes().filter {
                it.seq > (theirs[it.origin] ?: 0L) && (it.origin == deviceId || extraAllowed())
            }
            if (lacking.isNotEmpty() || frame.wantsReply) {
                // A summary is attached only when asked for, and the reply never asks for another,
                // so the exchange stops.
                sendFrame(SyncFrame(deviceId, if (frame.wantsReply) db.syncSummary() else null, lacking))
            }
        }
        rounds.trySend(fresh)
    }

    /**
     * Returns false when no frame is handled within 1.5 seconds.
     */
    suspend fun awaitRound(): Boolean = withTimeoutOrNull(ROUND_TIMEOUT_MS) { rounds.receive() } ?: false

    private companion object {
        const val ROUND_TIMEOUT_MS = 1_500L
    }
}
