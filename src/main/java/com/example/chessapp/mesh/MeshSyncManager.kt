/*
 * Runs a background loop that, while no game is active, picks one mesh peer and runs a sync
 * session with it, then waits 30 seconds before the next pass. Peers are chosen from MeshRegistry
 * by the time their last session started, which lastSyncedAt records and runSession updates. Each
 * session connects over the peer's Bluetooth or LAN transport and sends incoming sync frames to a
 * SyncEngine. It publishes this device's announcement as a local change, then exchanges rounds
 * until they go idle or a timeout fires. Announcements received through sync are passed back into
 * MeshRegistry.
 */
package com.example.chessapp.mesh

import android.content.Context

import com.example.chessapp.data.DeviceIdentity
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.location.LocationProvider
import com.example.chessapp.network.ActiveSession
import com.example.chessapp.network.ConnectionTransport
import com.example.chessapp.network.GameMessage
import com.example.chessapp.network.Transports
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.sync.SyncEngine
import com.example.chessapp.sync.SyncFrame

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Opportunistic mesh sync: whenever devices meet, exchange the delta of changes
 * both sides are missing, then disconnect.
 */
class MeshSyncManager(private val context: Context, private val scope: CoroutineScope) {

    private val db = AppDatabase.get(context)
    private val settings = SyncSettings(context)
    private var job: Job? = null
    /**
     * Maps peer address to the time its last session started. It is written before connecting, so
     * a failed connect also starts that peer's cooldown.
     */
    private val lastSyncedAt = HashMap<String, Long>()

    fun start() {
        // A second call keeps the running loop instead of launching another.
        if (job != null) return
        job = scope.launch {
            delay(SESSION_INTERVAL_MS)
            while (true) {
                // No session is started during a game, so sync never competes with the game link.
                if (!ActiveSession.isGameActive()) {
                    pickNextPeer()?.let { runSession(it) }
                }
                delay(SESSION_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /** Build this device's announcement (identity, elo, hosting state, optional location). */
    private fun buildSelfAnnouncement(): PlayerAnnouncement {
        val profile = ProfileStore.get()
        val transport = Transports.lan(context)
        val loc = if (settings.shareLocation) LocationProvider.lastKnown(context) else null
        return PlayerAnnouncement(
            userId = profile.userId,
            name = profile.name,
            elo = profile.elo,
            hostingGame = HostingState.isWaitingForOpponent(),
            hostAddress = if (HostingState.isWaitingForOpponent()) transport.getHostAddressForManualEntry() else null,
            airplane = false,
            updatedAt = System.currentTimeMillis(),
            latitude = loc?.latitude,
            longitude = loc?.longitude
        )
    }

    private fun pickNextPeer(): MeshPeer? {
        val now = System.currentTimeMillis()
        // Peers synced within the last 120 s are skipped, and the least recently synced of the
        // rest wins. For example, at now=200000, peer A synced at 50000 passes (150000 > 120000),
        // and peer B, never synced, counts as 0. B is chosen. The result is null when every peer
        // is cooling down.
        return MeshRegistry.peers.value
            .filter { now - (lastSyncedAt[it.address] ?: 0L) > PEER_COOLDOWN_MS }
            .minByOrNull { lastSyncedAt[it.address] ?: 0L }
    }

    private suspend fun runSession(peer: MeshPeer) {
        val transport: ConnectionTransport = when (peer.source) {
            MeshSource.BLUETOOTH -> Transports.ble(context)
            MeshSource.LAN -> Transports.lan(context)
        }
        lastSyncedAt[peer.address] = System.currentTimeMillis()

        val engine = SyncEngine(
            db = db,
            deviceId = DeviceIdentity.deviceId(context),
            userId = ProfileStore.userId(),
            extraAllowed = { settings.relayEnabled },
            onChangeApplied = { change ->
                if (change.type == PlayerAnnouncement.changeType()) {
                    // Changes of the announcement type that fail to parse are ignored.
                    PlayerAnnouncement.fromChange(change)?.let { MeshRegistry.applyAnnouncement(it) }
                }
            },
            sendFrame = { frame -> transport.send(GameMessage.SyncMsg(frame.toJson())) }
        )

        // Assigning this handler replaces any handler previously set on this transport object.
        transport.onMessageReceived = { msg: GameMessage ->
            if (msg is GameMessage.SyncMsg) {
                try {
                    SyncFrame.fromJson(msg.frameJson)?.let { engine.onFrame(it) }
                } catch (_: Exception) {
                    // Malformed frame from a misbehaving peer: drop it
                }
            }
        }

        try {
            transport.startDiscoveryAndConnect(peer.address)
            // Waits up to 10 s for the connected flow to emit true. On timeout the result is null
            // and the session ends early.
            val connected = withTimeoutOrNull(CONNECT_TIMEOUT_MS) { transport.connected.first { it } }
            if (connected != true) return

            // Presence is recorded only once the connection is up.
            peer.userId?.let { db.updatePresence(it, System.currentTimeMillis(), "local") }
            // Publish/refresh our own announcement so it propagates through this sync
            engine.recordLocal(PlayerAnnouncement.changeType(), buildSelfAnnouncement().toPayload(), System.currentTimeMillis())

            engine.startSession()
            withTimeoutOrNull(EXCHANGE_TIMEOUT_MS) {
                // Finish once several consecutive rounds bring nothing new
                var idleRounds = 0
                // The loop also stops when the link drops. The whole exchange is capped at 20 s.
                while (idleRounds < IDLE_ROUNDS_TO_FINISH && transport.connected.value) {
                    // A round that brings new data resets the count. For example, true, false,
                    // false, false ends after four rounds.
                    idleRounds = if (engine.awaitRound()) 0 else idleRounds + 1
                }
            }
        } finally {
            // Never tear down an established game link for sync
            if (!ActiveSession.isGameActive()) {
                transport.disconnect()
                // Discovery resumes only after a teardown that this manager performed.
                Transports.resumeDiscovery(context)
            }
        }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 10_000L
        const val EXCHANGE_TIMEOUT_MS = 20_000L
        const val IDLE_ROUNDS_TO_FINISH = 3
        const val PEER_COOLDOWN_MS = 120_000L
        const val SESSION_INTERVAL_MS = 30_000L
    }
}
