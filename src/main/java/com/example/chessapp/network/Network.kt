/*
 * Carries game and sync messages between two devices as newline-separated JSON over one stream,
 * either a TCP socket or a Bluetooth RFCOMM socket. StreamTransport holds at most one link: attach
 * starts a reader thread that parses each line and hands it to onMessageReceived. send queues
 * writes on a single-thread executor, and drop clears the link when the reader ends. Subclasses
 * only open the server and client streams. Transports keeps one instance of each kind and routes
 * sync traffic to the mesh responder and everything else to hostHandler.
 */
package com.example.chessapp.network

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.content.Context
import com.example.chessapp.data.Profile
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.settings.NetworkSettings
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Writer
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONArray
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class ConnectionState { CONNECTING, CONNECTED, DISCONNECTED, FAILED }

sealed class GameMessage {
    data class Hello(val profile: Profile, val timeMillis: Long?) : GameMessage()
    data class MoveMsg(val from: Int, val to: Int, val promotion: String?) : GameMessage()
    object DrawOffer : GameMessage()
    data class DrawReply(val accepted: Boolean) : GameMessage()
    object Resign : GameMessage()
    data class Chat(val text: String?, val imageBase64: String?) : GameMessage()
    object RematchOffer : GameMessage()
    data class RematchReply(val accepted: Boolean) : GameMessage()
    object Leave : GameMessage()
    data class SyncMsg(val frameJson: String) : GameMessage()

    /**
     * The wire form is the class's simple name followed by its fields in a fixed order, such as
     * ["MoveMsg", from, to, promotion]. parse matches those names, so renaming a subclass changes
     * the protocol.
     */
    fun toJson(): String = JSONArray(listOf(javaClass.simpleName) + when (this) {
        is Hello -> listOf(profile.userId, profile.name, profile.elo, profile.avatarBase64, profile.backgroundBase64, timeMillis)
        is MoveMsg -> listOf(from, to, promotion)
        is DrawReply -> listOf(accepted)
        is Chat -> listOf(text, imageBase64)
        is RematchReply -> listOf(accepted)
        is SyncMsg -> listOf(frameJson)
        DrawOffer, Resign, RematchOffer, Leave -> emptyList()
    }).toString()

    companion object {
        // Unknown tags and malformed or short arrays give null instead of throwing, and the reader
        // then skips that line.
        fun parse(line: String): GameMessage? = try {
            val a = JSONArray(line)
            fun text(i: Int) = if (a.isNull(i)) null else a.getString(i)
            when (a.getString(0)) {
                "Hello" -> Hello(Profile(a.getString(1), a.getString(2), a.getInt(3), text(4), text(5)), if (a.isNull(6)) null else a.getLong(6))
                "MoveMsg" -> MoveMsg(a.getInt(1), a.getInt(2), text(3))
                "DrawOffer" -> DrawOffer
                "DrawReply" -> DrawReply(a.getBoolean(1))
                "Resign" -> Resign
                "Chat" -> Chat(text(1), text(2))
                "RematchOffer" -> RematchOffer
                "RematchReply" -> RematchReply(a.getBoolean(1))
                "Leave" -> Leave
                "SyncMsg" -> SyncMsg(a.getString(1))
                else -> null
            }
        } catch (_: JSONException) {
            null
        }
    }
}

object ActiveSession {
    /**
     * Read by the mesh sync responder, which ignores sync frames while this is true.
     */
    @Volatile var gameActive = false

    fun isGameActive() = gameActive
}

interface ConnectionTransport {
    val connected: StateFlow<Boolean>
    var onMessageReceived: ((GameMessage) -> Unit)?

    fun send(message: GameMessage)

    fun startDiscoveryAndConnect(address: String)
    fun disconnect()
    fun getHostAddressForManualEntry(): String

    fun listen()
}

typealias StreamLink = Triple<InputStream, OutputStream, Closeable>

abstract class StreamTransport : ConnectionTransport {
    private val state = MutableStateFlow(false)
    override val connected: StateFlow<Boolean> = state
    @Volatile override var onMessageReceived: ((GameMessage) -> Unit)? = null
    private var link: Closeable? = null
    private var out: Writer? = null
    private var writer: ExecutorService? = null

    @Synchronized
    protected fun attach(input: InputStream, output: OutputStream, closer: Closeable) {
        // Only one link is kept at a time: a second incoming or outgoing connection is closed at
        // once and the first stays.
        if (link != null) return closer.close()
        link = closer
        out = output.bufferedWriter()
        writer = Executors.newSingleThreadExecutor()
        state.value = true
        // Messages are delivered on this daemon reader thread in arrival order. When the stream
        // ends or fails, the link is dropped.
        thread(isDaemon = true) {
            try {
                input.bufferedReader().forEachLine { line ->
                    GameMessage.parse(line)?.let { onMessageReceived?.invoke(it) }
                }
            } catch (_: IOException) {
            }
            drop(closer)
        }
    }

    // Returns an accept function. Binding happens inside openServer, so a failure surfaces before
    // the accept thread starts.
    protected abstract fun openServer(): () -> StreamLink

    protected abstract fun open(address: String): StreamLink

    private var listening = false

    @Synchronized
    override fun listen() {
        // Listening starts only once. If binding fails, listening stays false and a later call
        // tries again.
        if (listening) return
        val accept = try {
            openServer()
        } catch (_: Exception) {
            return
        }
        listening = true
        thread(isDaemon = true) {
            try {
                // Each accepted connection goes through attach, so one that arrives while already
                // linked is closed. The loop ends when accept throws.
                while (true) accept().let { (input, output, closer) -> attach(input, output, closer) }
            } catch (_: IOException) {
            }
        }
    }

    override fun startDiscoveryAndConnect(address: String) {
        thread(isDaemon = true) {
            try {
                open(address).let { (input, output, closer) -> attach(input, output, closer) }
            } catch (_: Exception) {
                // Not reachable, no radio or no permission: connected stays false, and the caller's wait runs out.
            }
        }
    }

    @Synchronized
    override fun send(message: GameMessage) {
        // Without a link the message is dropped. The writer thread keeps sends in call order and
        // off the caller's thread.
        val w = out ?: return
        writer?.execute {
            try {
                w.write(message.toJson() + "\n")
                w.flush()
            } catch (_: IOException) {
            }
        }
    }

    /** Closes the link after what was sent before; the reader then drops it. */
    @Synchronized
    override fun disconnect() {
        val c = link ?: return
        writer?.execute { c.close() }
    }

    @Synchronized
    private fun drop(closer: Closeable) {
        // The identity check stops the reader of an older link from tearing down a newer one.
        // shutdown still lets tasks already queued on the writer run.
        if (link !== closer) return
        closer.close()
        link = null
        out = null
        writer?.shutdown()
        writer = null
        state.value = false
    }
}

class LanTransport : StreamTransport() {
    private var server: ServerSocket? = null

    /**
     * The bound port once the server is open, and the configured port before that.
     */
    val port: Int get() = server?.localPort ?: NetworkSettings.lanPort

    override fun openServer(): () -> StreamLink {
        // Binds with a backlog of 4, on the configured host or on every interface.
        val s = ServerSocket(NetworkSettings.lanPort, 4, InetAddress.getByName(NetworkSettings.lanHost ?: "0.0.0.0"))
        server = s
        return { s.accept().let { Triple(it.getInputStream(), it.getOutputStream(), it) } }
    }

    override fun open(address: String) = Socket().let {
        // The address is host:port, split at the last colon; connecting gives up after 5 seconds.
        it.connect(InetSocketAddress(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt()), 5_000)
        Triple(it.getInputStream(), it.getOutputStream(), it)
    }

    override fun getHostAddressForManualEntry(): String {
        // listen runs first so that port reports the bound server.
        listen()
        // Uses the configured host, else the first non-loopback IPv4 address, else loopback.
        val host = NetworkSettings.lanHost ?: NetworkInterface.getNetworkInterfaces().asSequence()
            .flatMap { it.inetAddresses.asSequence() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress ?: "127.0.0.1"
        return "$host:$port"
    }
}

@SuppressLint("MissingPermission")
class BluetoothTransport(private val context: Context) : StreamTransport() {
    private var server: BluetoothServerSocket? = null
    private val adapter: BluetoothAdapter? get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    override fun openServer(): () -> StreamLink {
        // adapter!! throws when the device has no adapter; listen catches that and stays not
        // listening.
        val s = adapter!!.listenUsingInsecureRfcommWithServiceRecord("chess", SERVICE_UUID)
        server = s
        return { s.accept().let { Triple(it.inputStream, it.outputStream, it) } }
    }

    /**
     * Here too, a missing adapter or a failed connect throws. startDiscoveryAndConnect catches it
     * and connected stays false.
     */
    override fun open(address: String) = adapter!!.getRemoteDevice(address).createInsecureRfcommSocketToServiceRecord(SERVICE_UUID).let {
        it.connect()
        Triple(it.inputStream, it.outputStream, it)
    }

    /**
     * Returns an empty string when there is no adapter or the address cannot be read.
     */
    override fun getHostAddressForManualEntry(): String = try {
        adapter?.address.orEmpty()
    } catch (_: SecurityException) {
        ""
    }

    companion object {
        /** In the Bluetooth base form, so BLE adverts carry it in two bytes. */
        val SERVICE_UUID: UUID = UUID.fromString("0000c4e5-0000-1000-8000-00805f9b34fb")
    }
}

object Transports {
    private var lan: LanTransport? = null
    private var ble: BluetoothTransport? = null

    @Volatile var hostHandler: ((ConnectionTransport, GameMessage) -> Unit)? = null

    /**
     * Creates one transport of each kind on first use; the lock keeps two callers from building
     * two.
     */
    @Synchronized
    fun lan(context: Context): LanTransport = lan ?: LanTransport().also { lan = it }

    @Synchronized
    fun ble(context: Context): BluetoothTransport = ble ?: BluetoothTransport(context.applicationContext).also { ble = it }

    /**
     * Called from MeshService.start. The handler is set before listen, so the first connection
     * already has it.
     */
    fun resumeDiscovery(context: Context) {
        for (t in listOf(lan(context), ble(context))) {
            val answer = MeshService.syncResponder(context, t)
            // Sync frames go to this transport's own responder. Every other message goes to
            // hostHandler along with the transport it came on, or nowhere if no handler is set.
            t.onMessageReceived = { msg -> if (msg is GameMessage.SyncMsg) answer(msg) else hostHandler?.invoke(t, msg) }
            t.listen()
        }
    }
}
