/*
 * Finds nearby players over two channels and keeps what it learns in memory. UDP beacons carrying
 * the user id, name and LAN port are broadcast every five seconds and heard on a bound port. BLE
 * advertises the user id as 16 bytes of service data and scans for the same service. Both channels
 * feed MeshRegistry.addPeer. Player announcements arrive as sync changes through a per-transport
 * SyncEngine and are merged into the registry, keeping the newest. start and stop guard a single
 * coroutine scope, and stop cancels the beacon loops and BLE before start can build them again.
 */
package com.example.chessapp.mesh

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import com.example.chessapp.data.DeviceIdentity
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.network.ActiveSession
import com.example.chessapp.network.BluetoothTransport
import com.example.chessapp.network.ConnectionTransport
import com.example.chessapp.network.GameMessage
import com.example.chessapp.network.Transports
import com.example.chessapp.settings.NetworkSettings
import com.example.chessapp.settings.SyncSettings
import com.example.chessapp.sync.Change
import com.example.chessapp.sync.SyncEngine
import com.example.chessapp.sync.SyncFrame
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

enum class MeshSource { BLUETOOTH, LAN }

data class MeshPeer(val address: String, val source: MeshSource, val userId: String?, val name: String)

data class PlayerAnnouncement(
    val userId: String,
    val name: String,
    val elo: Int,
    val hostingGame: Boolean,
    val hostAddress: String?,
    val airplane: Boolean,
    val updatedAt: Long,
    val latitude: Double?,
    val longitude: Double?,
) {
    /**
     * Serialised as a positional JSON array that fromChange reads back by the same indices, so the
     * field order in both places must change together. hostAddress, latitude and longitude may be
     * null.
     */
    fun toPayload(): String = JSONArray(listOf(userId, name, elo, hostingGame, hostAddress, airplane, updatedAt, latitude, longitude)).toString()

    companion object {
        fun changeType() = "player_announcement"

        // Returns null for changes of another type and for payloads that do not parse into this
        // shape.
        fun fromChange(change: Change): PlayerAnnouncement? = if (change.type != changeType()) null else try {
            val a = JSONArray(change.payload)
            fun number(i: Int) = if (a.isNull(i)) null else a.getDouble(i)
            PlayerAnnouncement(
                a.getString(0), a.getString(1), a.getInt(2), a.getBoolean(3), if (a.isNull(4)) null else a.getString(4),
                a.getBoolean(5), a.getLong(6), number(7), number(8)
            )
        } catch (_: JSONException) {
            null
        }
    }
}

object HostingState {
    @Volatile var waiting = false

    fun isWaitingForOpponent() = waiting
}

object MeshRegistry {
    /**
     * Entries older than five minutes count as stale, both for announcements and for heard peers.
     */
    const val FRESH_MS = 5 * 60_000L

    private val _peers = MutableStateFlow<List<MeshPeer>>(emptyList())
    val peers: StateFlow<List<MeshPeer>> = _peers
    val running = MutableStateFlow(false)
    private val heardAt = ConcurrentHashMap<String, Long>()
    private val announcements = ConcurrentHashMap<String, PlayerAnnouncement>()

    fun addPeer(peer: MeshPeer) {
        heardAt[peer.address] = System.currentTimeMillis()
        // Keeps one entry per address: a repeat replaces the old entry, moves it to the end and
        // refreshes its heard time.
        _peers.update { list -> list.filter { it.address != peer.address } + peer }
    }

    fun applyAnnouncement(ann: PlayerAnnouncement) {
        // Keeps the newer announcement per user; on equal timestamps the incoming one wins.
        announcements.merge(ann.userId, ann) { old, new -> if (new.updatedAt >= old.updatedAt) new else old }
    }

    fun freshAnnouncements(): List<PlayerAnnouncement> {
        val since = System.currentTimeMillis() - FRESH_MS
        val me = ProfileStore.userId()
        // Drops stale entries and the local user's own announcement, then sorts by name for
        // display.
        return announcements.values.filter { it.updatedAt >= since && it.userId != me }.sortedBy { it.name }
    }

    fun pruneStale() {
        val since = System.currentTimeMillis() - FRESH_MS
        // Peers are pruned through heardAt, so a peer survives as long as its address was heard
        // within the window.
        heardAt.entries.removeIf { it.value < since }
        _peers.update { list -> list.filter { heardAt.containsKey(it.address) } }
        announcements.values.removeIf { it.updatedAt < since }
    }
}

object MeshService {
    private const val BEACON_INTERVAL_MS = 5_000L
    private val SERVICE = ParcelUuid(BluetoothTransport.SERVICE_UUID)
    private var scope: CoroutineScope? = null
    private var bluetooth: BluetoothManager? = null

    @Synchronized
    fun start(context: Context) {
        // A second start while running does nothing, and @Synchronized keeps start and stop from
        // interleaving.
        if (scope != null) return
        val ctx = context.applicationContext
        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = s
        MeshRegistry.running.value = true
        // Transports start listening first, so the port that the beacons carry is the LAN server's
        // bound port when binding succeeds.
        Transports.resumeDiscovery(ctx)
        s.launch { listenBeacons() }
        s.launch { sendBeacons(ctx) }
        startBle(ctx)
        MeshSyncManager(ctx, s).start()
    }

    @Synchronized
    fun stop() {
        scope?.cancel()
        scope = null
        stopBle()
        MeshRegistry.running.value = false
    }

    fun restart(context: Context) {
        stop()
        start(context)
    }

    fun syncResponder(context: Context, transport: ConnectionTransport): (GameMessage.SyncMsg) -> Unit {
        val settings = SyncSettings(context)
        // Each transport gets its own engine, whose replies go back over that same transport.
        // Applied announcements update the registry, and the relay setting is read afresh on each
        // check.
        val engine = SyncEngine(
            db = AppDatabase.get(context),
            deviceId = DeviceIdentity.deviceId(context),
            userId = ProfileStore.userId(),
            extraAllowed = { settings.relayEnabled },
            onChangeApplied = { change -> PlayerAnnouncement.fromChange(change)?.let { MeshRegistry.applyAnnouncement(it) } },
            sendFrame = { frame -> transport.send(GameMessage.SyncMsg(frame.toJson())) }
        )
        // Sync frames are ignored while a game is active, and frames that do not parse are
        // dropped.
        return { msg -> if (!ActiveSession.isGameActive()) SyncFrame.fromJson(msg.frameJson)?.let { engine.onFrame(it) } }
    }

    private suspend fun listenBeacons() = runCatching {
        // The socket is created unbound so that reuseAddress can be set before bind. The
        // one-second timeout wakes the loop to notice cancellation, since receive would otherwise
        // block.
        DatagramSocket(null).use { socket ->
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(NetworkSettings.beaconListenPort))
            socket.soTimeout = 1_000
            val buffer = ByteArray(1024)
            while (currentCoroutineContext().isActive) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                // Each packet is parsed on its own, so a malformed beacon is skipped without
                // ending the loop. The peer address joins the sender's IP with the advertised
                // port, and the local user's own beacons are ignored.
                runCatching {
                    val o = JSONObject(String(packet.data, 0, packet.length))
                    val userId = o.getString("u")
                    if (userId != ProfileStore.userId()) {
                        MeshRegistry.addPeer(MeshPeer("${packet.address.hostAddress}:${o.getInt("p")}", MeshSource.LAN, userId, o.getString("n")))
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the beacon each round from the current profile and LAN port, so a name change shows
     * up within one interval. The loop ends through cancellation at delay.
     */
    private suspend fun sendBeacons(context: Context) = runCatching {
        DatagramSocket().use { socket ->
            socket.broadcast = true
            while (true) {
                val me = ProfileStore.get()
                val data = JSONObject().put("u", me.userId).put("n", me.name).put("p", Transports.lan(context).port)
                    .toString().toByteArray()
                socket.send(DatagramPacket(data, data.size, InetAddress.getByName(NetworkSettings.beaconAddress), NetworkSettings.beaconPort))
                delay(BEACON_INTERVAL_MS)
            }
        }
    }

    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Only 16-byte service data is read, as two big-endian longs forming the user id,
            // mirroring startBle; any other advert gives a null id. The name falls back to the
            // hardware address.
            val userId = result.scanRecord?.getServiceData(SERVICE)?.takeIf { it.size == 16 }
                ?.let { ByteBuffer.wrap(it).run { UUID(long, long).toString() } }
            val name = result.scanRecord?.deviceName ?: result.device.address
            MeshRegistry.addPeer(MeshPeer(result.device.address, MeshSource.BLUETOOTH, userId, name))
        }
    }

    private val advertiseCallback = object : AdvertiseCallback() {}

    @SuppressLint("MissingPermission")
    private fun startBle(context: Context) = runCatching {
        val manager = context.getSystemService(BluetoothManager::class.java) ?: return@runCatching
        bluetooth = manager
        // Parsing as a UUID holds because ProfileStore.init creates the id with UUID.randomUUID.
        // ByteBuffer writes big-endian, matching the scan side.
        val id = UUID.fromString(ProfileStore.userId())
        val idBytes = ByteBuffer.allocate(16).putLong(id.mostSignificantBits).putLong(id.leastSignificantBits).array()
        manager.adapter?.bluetoothLeScanner?.startScan(
            listOf(ScanFilter.Builder().setServiceUuid(SERVICE).build()), ScanSettings.Builder().build(), scanCallback
        )
        manager.adapter?.bluetoothLeAdvertiser?.startAdvertising(
            AdvertiseSettings.Builder().setConnectable(true).build(),
            AdvertiseData.Builder().addServiceUuid(SERVICE).addServiceData(SERVICE, idBytes).build(),
            advertiseCallback
        )
    }

    @SuppressLint("MissingPermission")
    private fun stopBle() = runCatching {
        bluetooth?.adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        bluetooth?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
    }
}
