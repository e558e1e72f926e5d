/*
 * These tests drive a hosting GameViewModel from the far side of a real connection, over a
 * loopback LAN socket or Robolectric's Bluetooth socket streams. Both sides speak
 * newline-terminated JSON GameMessages. HostedGameTest starts hosting before each test, and a
 * subclass must then open its connection and call join before any send or receive. SyncTest wires
 * SyncEngines back to back, and then over two LanTransports, to check which changes each side
 * receives. awaitState is the shared wait: it keeps running the main looper until the view model's
 * state matches.
 */
package com.example.chessapp

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.data.*
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.engine.*
import com.example.chessapp.mesh.*
import com.example.chessapp.network.*
import com.example.chessapp.sync.*
import com.example.chessapp.viewmodel.*
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The test plays the other phone, speaking the line protocol to a hosting view model. */
@RunWith(RobolectricTestRunner::class)
abstract class HostedGameTest {
    protected val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so the view model is first built inside host(), after permissions and stores are set
     * up.
     */
    protected val viewModel by lazy { GameViewModel(app) }
    /**
     * Set only by join; send or receive before join throws because these are lateinit.
     */
    private lateinit var lines: Iterator<String>
    private lateinit var out: OutputStream

    /**
     * One message per line; flushing makes the host see the line at once instead of when the
     * buffer fills.
     */
    protected fun send(line: String) = out.write("$line\n".toByteArray()).also { out.flush() }

    protected fun send(msg: GameMessage) = send(msg.toJson())

    /**
     * Blocks until the next full line arrives; on the LAN socket the 5-second soTimeout bounds
     * this wait.
     */
    protected fun receive() = GameMessage.parse(lines.next())

    /**
     * The guest greets first, then waits until the host has started the game against "Гость". Only
     * then does it read the host's Hello, which must carry the locally stored profile.
     */
    protected fun join(input: InputStream, output: OutputStream) {
        lines = input.bufferedReader().lineSequence().iterator()
        out = output
        send(GameMessage.Hello(Profile("guest-id", "Гость", 1500), null))
        viewModel.awaitState { it.gameStarted && it.opponentProfile?.name == "Гость" }
        assertEquals(ProfileStore.get(), (receive() as GameMessage.Hello).profile)
    }

    /**
     * Runs before every test. The permission is granted and both stores are initialised before the
     * first touch of the lazy view model at hostNetworkGame.
     */
    @Before fun host() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        ProfileStore.init(app)
        FriendsStore.init(app)
        viewModel.hostNetworkGame(GameViewModel.NO_LIMIT_MS)
    }
}

class LanGameTest : HostedGameTest() {
    @Test fun lanGame() {
        val (host, port) = viewModel.uiState.value.lanHostAddress!!.split(':')
        val socket = Socket(host, port.toInt()).apply { soTimeout = 5_000 }
        join(socket.getInputStream(), socket.getOutputStream())

        // Squares are numbered rank*8+file, so 12→28 is e2→e4; the host plays White and sends this
        // move to the guest.
        viewModel.onSquareTapped(12)
        viewModel.onSquareTapped(28)
        assertEquals(GameMessage.MoveMsg(12, 28, null), receive())
        // A malformed line goes ahead of a valid move, so the next wait passes only if the host
        // skips the bad line and keeps reading.
        send("{not a message")
        // 52→36 is e7→e5, and the wait below checks that square 36 is now occupied.
        send(GameMessage.MoveMsg(52, 36, null))
        viewModel.awaitState { it.board[36] != null }

        viewModel.sendChatMessage("привет")
        assertEquals(GameMessage.Chat("привет", null), receive())
        send(GameMessage.Chat("и тебе", null))
        viewModel.awaitState { it.unreadChatCount == 1 }

        viewModel.offerDraw()
        assertEquals(GameMessage.DrawOffer, receive())
        send(GameMessage.DrawReply(true))
        // Accepting the offered draw ends the game, and the opponent is then saved as the single
        // friend.
        viewModel.awaitState { it.status == GameStatus.DRAW_AGREEMENT }
        assertEquals("Гость", FriendsStore.list().single().name)
        // A draw against a stronger player gains elo.
        assertEquals(1211, ProfileStore.get().elo)

        send(GameMessage.RematchOffer)
        viewModel.awaitState { it.rematchOfferFromOpponent }
        viewModel.acceptRematch()
        assertEquals(GameMessage.RematchReply(true), receive())
        // After the rematch the colours swap, so the host is Black and the guest White; that is
        // why the guest's resignation below reports WHITE.
        assertEquals(PieceColor.BLACK, viewModel.uiState.value.myColor)
        send(GameMessage.Resign)
        viewModel.awaitState { it.status == GameStatus.RESIGNATION && it.resignedSide == PieceColor.WHITE }
        send(GameMessage.Leave)
        viewModel.awaitState { it.opponentLeft }
    }
}

/** Robolectric's Bluetooth shadows stand in for the radio. */
class BluetoothGameTest : HostedGameTest() {
    @Test fun bluetoothGame() {
        val device = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:55")
        // Reads the private server socket of the Bluetooth transport by reflection so that its
        // shadow can report an incoming device.
        val server = BluetoothTransport::class.java.getDeclaredField("server").apply { isAccessible = true }
        val socket = shadowOf(server.get(Transports.ble(app)) as BluetoothServerSocket).deviceConnected(device)
        // The streams cross over: the sink collects what the host writes and is read here, and the
        // feeder supplies what the host reads.
        join(shadowOf(socket).outputStreamSink, shadowOf(socket).inputStreamFeeder)
        viewModel.resign()
        assertEquals(GameMessage.Resign, receive())
    }
}

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Each name gives a fresh pair of databases. A holds its own change plus one that came from a
     * third origin "C", and B holds only its own.
     */
    private fun devices(name: String) = listOf("A", "B").map { AppDatabase(app, "$name-$it.db") }.also { (a, b) ->
        a.insertChange(Change("A", 1, "note", "a1", 1, "ua"))
        a.insertChange(Change("C", 1, "note", "c1", 1, "uc"))
        b.insertChange(Change("B", 1, "note", "b1", 1, "ub"))
    }

    private fun session(a: AppDatabase, b: AppDatabase, relay: Boolean): List<String> {
        val applied = mutableListOf<String>()
        // lateinit lets engineA's sender refer to engineB before it is built.
        lateinit var engineB: SyncEngine
        // Each frame goes through toJson and fromJson on its way to the other engine, so the wire
        // format is round-tripped. Delivery is a direct call, and the test reads applied as soon
        // as startSession returns.
        val engineA = SyncEngine(a, "A", "ua", { relay }, { applied += "A<${it.payload}" }) { engineB.onFrame(SyncFrame.fromJson(it.toJson())!!) }
        engineB = SyncEngine(b, "B", "ub", { relay }, { applied += "B<${it.payload}" }) { engineA.onFrame(SyncFrame.fromJson(it.toJson())!!) }
        engineA.startSession()
        // Entries read "receiver<payload"; sorting removes any dependence on delivery order.
        return applied.sorted()
    }

    @Test fun eachSideGetsWhatItLacks() {
        val (a, b) = devices("off")
        // Without relay, B gets only A's own change a1, not c1 from origin C.
        assertEquals(listOf("A<b1", "B<a1"), session(a, b, relay = false))
        val (c, d) = devices("on")
        assertEquals(listOf("A<b1", "B<a1", "B<c1"), session(c, d, relay = true))
        // A second session on the same databases applies nothing, because each side already holds
        // what the other has.
        assertEquals(emptyList<String>(), session(c, d, relay = true))
    }

    @Test fun announcementReachesPeerRegistry() {
        ProfileStore.init(app)
        val host = LanTransport()
        val answer = MeshService.syncResponder(app, host)
        // The host answers sync frames through the mesh responder; the guest feeds incoming frames
        // into its engine.
        host.onMessageReceived = { if (it is GameMessage.SyncMsg) answer(it) }
        val guest = LanTransport()
        val engine = SyncEngine(AppDatabase(app, "guest.db"), "guest", "user-g", { false }, {}) {
            guest.send(GameMessage.SyncMsg(it.toJson()))
        }
        guest.onMessageReceived = { if (it is GameMessage.SyncMsg) engine.onFrame(SyncFrame.fromJson(it.frameJson)!!) }
        val now = System.currentTimeMillis()
        engine.recordLocal(
            PlayerAnnouncement.changeType(),
            PlayerAnnouncement("user-g", "Дина", 1400, false, null, false, now, null, null).toPayload(), now
        )
        guest.startDiscoveryAndConnect(host.getHostAddressForManualEntry())
        // Waits until the loopback connection is up, since startSession sends at once.
        while (!guest.connected.value) Thread.sleep(10)
        engine.startSession()
        // Polls for up to 200 × 25 ms, about 5 s, until the announcement reaches the registry.
        repeat(200) { if (MeshRegistry.freshAnnouncements().isEmpty()) Thread.sleep(25) }
        assertTrue(MeshRegistry.freshAnnouncements().single().name == "Дина")
    }
}

/**
 * Makes up to 400 tries at 25 ms apart, about 10 s plus looper time. Each try idles the main
 * looper first, so posted work runs before the check. On timeout it fails with the last state.
 */
fun GameViewModel.awaitState(check: (GameUiState) -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check(uiState.value)) return
        Thread.sleep(25)
    }
    fail("state: ${uiState.value}")
}
