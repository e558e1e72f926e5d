/*
 * Runs one chess game at a time, against the AI, on one device or over a network link, and
 * publishes everything the screen shows as one immutable GameUiState. Taps, AI replies and network
 * moves all go through play, which checks legality, extends the history and either ends the game
 * or passes the turn. A coroutine clock drains the side to move, and end stops it and adjusts Elo
 * after rated network games. Network play adopts one transport at a time, starts on a Hello
 * exchange and routes later messages through onMessage.
 */
package com.example.chessapp.viewmodel

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.Profile
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.ChessAi
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.mesh.HostingState
import com.example.chessapp.network.ActiveSession
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.ConnectionTransport
import com.example.chessapp.network.GameMessage
import com.example.chessapp.network.Transports
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.pow
import kotlin.math.roundToInt

enum class GameMode { VS_AI, VS_PLAYER_LOCAL, VS_PLAYER_NETWORK }

/**
 * running is the side whose time is draining; it is null once the game has ended.
 */
data class ClockState(val whiteMillis: Long, val blackMillis: Long, val running: PieceColor?)

/**
 * mine marks messages sent from this device; text and image are each null when absent.
 */
data class ChatMessage(val mine: Boolean, val text: String?, val imageBase64: String?)

/**
 * lanHostAddress is set only while hosting. The draw and rematch flag pairs track offers in each
 * direction.
 */
data class GameUiState(
    val mode: GameMode = GameMode.VS_AI,
    val board: Board = Board.initial(),
    val myColor: PieceColor = PieceColor.WHITE,
    val selectedSquare: Int? = null,
    val legalTargetsFromSelected: Set<Int> = emptySet(),
    val lastMove: Move? = null,
    val pendingPromotion: Move? = null,
    val status: GameStatus = GameStatus.ONGOING,
    val aiThinking: Boolean = false,
    val clockState: ClockState? = null,
    val timedOutSide: PieceColor? = null,
    val resignedSide: PieceColor? = null,
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED,
    val lanHostAddress: String? = null,
    val gameStarted: Boolean = false,
    val opponentProfile: Profile? = null,
    val drawOfferSentByMe: Boolean = false,
    val drawOfferFromOpponent: Boolean = false,
    val chatMessages: List<ChatMessage> = emptyList(),
    val unreadChatCount: Int = 0,
    val rematchOfferedByMe: Boolean = false,
    val rematchOfferFromOpponent: Boolean = false,
    val opponentLeft: Boolean = false,
)

/** State lives on the main thread: network messages are handed to it before they touch the state. */
class GameViewModel(app: Application) : AndroidViewModel(app) {
    private val _uiState = MutableStateFlow(GameUiState())
    val uiState: StateFlow<GameUiState> = _uiState
    /**
     * Reads and writes the flow's value, so each assignment publishes a new snapshot to uiState.
     */
    private var state by _uiState::value

    /**
     * Every position since the game began, start included, passed to ChessEngine.status with each
     * new board.
     */
    private var history = listOf<Board>()
    /**
     * Kept so rematches and the host's Hello reuse the chosen time control.
     */
    private var timeControlMillis = NO_LIMIT_MS
    private var clockJob: Job? = null
    private var transport: ConnectionTransport? = null
    private var linkJob: Job? = null

    fun startVsAi(timeMillis: Long) = newGame(GameUiState(mode = GameMode.VS_AI), timeMillis)

    fun startLocal(timeMillis: Long) = newGame(GameUiState(mode = GameMode.VS_PLAYER_LOCAL), timeMillis)

    fun rematchVsAi() = startVsAi(timeControlMillis)

    /**
     * Only mode, colour, connection, opponent and chat carry over from base. Board, status, offers
     * and selection start fresh, and both clocks get timeMillis with white running.
     */
    private fun newGame(base: GameUiState, timeMillis: Long = timeControlMillis) {
        timeControlMillis = timeMillis
        state = GameUiState(
            mode = base.mode, myColor = base.myColor, connectionState = base.connectionState, gameStarted = base.gameStarted,
            opponentProfile = base.opponentProfile, chatMessages = base.chatMessages, unreadChatCount = base.unreadChatCount,
            clockState = ClockState(timeMillis, timeMillis, PieceColor.WHITE)
        )
        history = listOf(state.board)
        startClock()
    }

    fun onSquareTapped(square: Int) {
        val s = state
        // Taps are ignored when the game is over, while a promotion is pending, while the AI
        // thinks, and outside local play when it is not this player's turn.
        if (s.status != GameStatus.ONGOING || s.pendingPromotion != null || s.aiThinking) return
        if (s.mode != GameMode.VS_PLAYER_LOCAL && s.board.sideToMove != s.myColor) return
        val from = s.selectedSquare
        // Tapping a highlighted target moves. Tapping another piece of the side to move selects it
        // and lists its targets. Any other tap clears the selection.
        when {
            from != null && square in s.legalTargetsFromSelected -> {
                val move = Move(from, square)
                // Reaching rank 0 or 7 holds the move until a piece is chosen; the legal targets
                // already limit which rank a pawn can reach.
                val reachesLastRank = s.board[from]?.type == PieceType.PAWN && (square / 8 == 0 || square / 8 == 7)
                if (reachesLastRank) state = s.copy(pendingPromotion = move) else play(move, mine = true)
            }
            square != from && s.board[square]?.color == s.board.sideToMove -> state = s.copy(
                selectedSquare = square,
                legalTargetsFromSelected = ChessEngine.legalMovesFrom(s.board, square).map { it.to }.toSet()
            )
            else -> state = s.copy(selectedSquare = null, legalTargetsFromSelected = emptySet())
        }
    }

    fun choosePromotion(type: PieceType) {
        // Does nothing when no promotion is pending.
        state.pendingPromotion?.let { play(it.copy(promotion = type), mine = true) }
    }

    fun cancelPromotion() {
        state = state.copy(pendingPromotion = null, selectedSquare = null, legalTargetsFromSelected = emptySet())
    }

    private fun play(move: Move, mine: Boolean) {
        val s = state
        // Rejects any move not in the engine's legal list, so remote and AI moves are checked too.
        if (s.status != GameStatus.ONGOING || move !in ChessEngine.legalMoves(s.board)) return
        val board = ChessEngine.makeMove(s.board, move)
        history = history + board
        val next = s.copy(
            board = board, selectedSquare = null, legalTargetsFromSelected = emptySet(), lastMove = move, pendingPromotion = null,
            status = ChessEngine.status(board, history), clockState = s.clockState?.copy(running = board.sideToMove)
        )
        // Sent before a finishing position is handled, so the peer also receives the mating move.
        if (mine) send(GameMessage.MoveMsg(move.from, move.to, move.promotion?.name))
        if (next.status != GameStatus.ONGOING) return end(next)
        state = next
        // Uses the pre-move mode; after a human move in AI games this starts the AI's reply.
        if (s.mode == GameMode.VS_AI && board.sideToMove != s.myColor) aiMove()
    }

    private fun aiMove() {
        val board = state.board
        state = state.copy(aiThinking = true)
        viewModelScope.launch {
            // Searched on Dispatchers.Default; the result is applied back on the main thread.
            val move = withContext(Dispatchers.Default) { ChessAi.bestMove(board) }
            // A new game may have started meanwhile.
            if (state.board != board) return@launch
            state = state.copy(aiThinking = false)
            move?.let { play(it, mine = false) }
        }
    }

    private fun startClock() {
        clockJob?.cancel()
        // At or above NO_LIMIT_MS no clock coroutine runs, and clockState keeps its start values.
        if (timeControlMillis >= NO_LIMIT_MS) return
        clockJob = viewModelScope.launch {
            var last = SystemClock.uptimeMillis()
            while (true) {
                delay(CLOCK_TICK_MS)
                val now = SystemClock.uptimeMillis()
                val s = state
                val clock = s.clockState ?: break
                if (s.status != GameStatus.ONGOING) break
                val side = s.board.sideToMove
                // Subtracts the real uptime elapsed since the last tick, not a nominal 100 ms. For
                // example, white at 60 000 ms after a 105 ms gap goes to 59 895.
                val left = (if (side == PieceColor.WHITE) clock.whiteMillis else clock.blackMillis) - (now - last)
                last = now
                val ticked = if (side == PieceColor.WHITE) clock.copy(whiteMillis = maxOf(left, 0)) else clock.copy(blackMillis = maxOf(left, 0))
                // At zero or below, the time shows as 0 and the game ends as a timeout for that
                // side; end cancels this job.
                if (left > 0) state = s.copy(clockState = ticked)
                else end(s.copy(clockState = ticked, status = GameStatus.TIMEOUT, timedOutSide = side))
            }
        }
    }

    /**
     * Stops the clock and clears draw offers for every finished game. The rating changes only in
     * network games with a known opponent.
     */
    private fun end(s: GameUiState) {
        clockJob?.cancel()
        state = s.copy(clockState = s.clockState?.copy(running = null), drawOfferSentByMe = false, drawOfferFromOpponent = false)
        val opponent = s.opponentProfile
        if (s.mode != GameMode.VS_PLAYER_NETWORK || opponent == null) return
        val winner = when (s.status) {
            // Checkmate leaves the mated side to move, so the winner is its opposite. Other
            // endings, such as draws, give no winner and score 0.5.
            GameStatus.CHECKMATE -> s.board.sideToMove.opposite
            GameStatus.TIMEOUT -> s.timedOutSide?.opposite
            GameStatus.RESIGNATION -> s.resignedSide?.opposite
            else -> null
        }
        val score = if (winner == null) 0.5 else if (winner == s.myColor) 1.0 else 0.0
        val me = ProfileStore.get()
        // Elo with K = 32: equal ratings give expected 0.5, so a win adds 16. Against someone
        // rated 200 higher, expected is about 0.24, so a win adds 24.
        val expected = 1 / (1 + 10.0.pow((opponent.elo - me.elo) / 400.0))
        ProfileStore.setElo((me.elo + 32 * (score - expected)).roundToInt())
    }

    /**
     * Drops any previous network game, then waits for the first Hello from any link; the host
     * plays white.
     */
    fun hostNetworkGame(timeMillis: Long) {
        leaveNetworkGame()
        timeControlMillis = timeMillis
        val ctx = getApplication<Application>()
        state = GameUiState(
            mode = GameMode.VS_PLAYER_NETWORK, connectionState = ConnectionState.CONNECTING,
            lanHostAddress = Transports.lan(ctx).getHostAddressForManualEntry()
        )
        HostingState.waiting = true
        Transports.hostHandler = { link, msg ->
            viewModelScope.launch {
                // Only the first Hello that arrives while waiting and with no transport is
                // adopted; later ones through this handler are ignored.
                if (transport == null && HostingState.waiting && msg is GameMessage.Hello) {
                    adopt(link)
                    onMessage(msg)
                }
            }
        }
        Transports.resumeDiscovery(ctx)
    }

    /**
     * The joiner plays black and gives up after 10 seconds without a connection. It marks FAILED
     * only if this link is still the current one.
     */
    fun joinNetworkGame(address: String, isBluetooth: Boolean) {
        leaveNetworkGame()
        val ctx = getApplication<Application>()
        val link = if (isBluetooth) Transports.ble(ctx) else Transports.lan(ctx)
        state = GameUiState(
            mode = GameMode.VS_PLAYER_NETWORK, myColor = PieceColor.BLACK, connectionState = ConnectionState.CONNECTING
        )
        adopt(link)
        link.startDiscoveryAndConnect(address)
        viewModelScope.launch {
            if (withTimeoutOrNull(CONNECT_TIMEOUT_MS) { link.connected.first { it } } == null) {
                if (transport === link) state = state.copy(connectionState = ConnectionState.FAILED)
            } else {
                // The joiner's Hello carries no time, so the host's time control applies.
                link.send(GameMessage.Hello(ProfileStore.get(), null))
            }
        }
    }

    private fun adopt(link: ConnectionTransport) {
        transport = link
        ActiveSession.gameActive = true
        // Incoming messages are moved onto the main thread and dropped once another link has
        // replaced this one.
        link.onMessageReceived = { msg -> viewModelScope.launch { if (transport === link) onMessage(msg) } }
        linkJob = viewModelScope.launch {
            link.connected.collect { up ->
                if (!up && state.gameStarted && transport === link) {
                    state = state.copy(connectionState = ConnectionState.DISCONNECTED)
                    closeLink()
                }
            }
        }
    }

    private fun onMessage(msg: GameMessage) {
        val s = state
        when (msg) {
            is GameMessage.Hello -> {
                // A Hello after the start is ignored. Only white, the host, answers, adding its
                // time control.
                if (s.gameStarted) return
                if (s.myColor == PieceColor.WHITE) send(GameMessage.Hello(ProfileStore.get(), timeControlMillis))
                HostingState.waiting = false
                Transports.hostHandler = null
                val now = System.currentTimeMillis()
                FriendsStore.recordOpponent(msg.profile, now)
                AppDatabase.get(getApplication()).updatePresence(msg.profile.userId, now, "game")
                // Starts the game with the connection and opponent set; the joiner takes the
                // host's time and the host keeps its own.
                newGame(s.copy(gameStarted = true, connectionState = ConnectionState.CONNECTED, opponentProfile = msg.profile), msg.timeMillis ?: timeControlMillis)
            }
            is GameMessage.MoveMsg -> if (s.gameStarted && s.board.sideToMove != s.myColor) {
                play(Move(msg.from, msg.to, msg.promotion?.let { runCatching { PieceType.valueOf(it) }.getOrNull() }), mine = false)
            }
            // An offer is shown only while the game is on. A reply ends the game as a draw only if
            // this side had offered; otherwise it clears this side's offer.
            GameMessage.DrawOffer -> if (s.status == GameStatus.ONGOING) state = s.copy(drawOfferFromOpponent = true)
            is GameMessage.DrawReply ->
                if (msg.accepted && s.drawOfferSentByMe) end(s.copy(status = GameStatus.DRAW_AGREEMENT)) else state = s.copy(drawOfferSentByMe = false)
            GameMessage.Resign -> if (s.status == GameStatus.ONGOING) {
                // The opponent resigned, so the resigned side is the opposite of this player's
                // colour.
                end(s.copy(status = GameStatus.RESIGNATION, resignedSide = s.myColor.opposite))
            }
            is GameMessage.Chat -> state = s.copy(
                chatMessages = s.chatMessages + ChatMessage(false, msg.text, msg.imageBase64),
                unreadChatCount = s.unreadChatCount + 1
            )
            // Rematch offers follow the same rule: an accepted reply starts the rematch only if
            // this side offered.
            GameMessage.RematchOffer -> state = s.copy(rematchOfferFromOpponent = true)
            is GameMessage.RematchReply -> if (msg.accepted && s.rematchOfferedByMe) startRematch() else state = s.copy(rematchOfferedByMe = false)
            // Marks the game as left and closes the link without sending anything back.
            GameMessage.Leave -> {
                state = s.copy(opponentLeft = true)
                closeLink()
            }
            is GameMessage.SyncMsg -> {}
        }
    }

    /**
     * Does nothing outside network games, so the same actions serve AI and local play.
     */
    private fun send(msg: GameMessage) {
        if (state.mode == GameMode.VS_PLAYER_NETWORK) transport?.send(msg)
    }

    fun offerDraw() {
        send(GameMessage.DrawOffer)
        state = state.copy(drawOfferSentByMe = true)
    }

    fun respondToDrawOffer(accept: Boolean) {
        send(GameMessage.DrawReply(accept))
        // The decision is sent first; accepting then ends the game here too.
        if (accept) end(state.copy(status = GameStatus.DRAW_AGREEMENT)) else state = state.copy(drawOfferFromOpponent = false)
    }

    fun resign() {
        send(GameMessage.Resign)
        end(state.copy(status = GameStatus.RESIGNATION, resignedSide = state.myColor))
    }

    fun sendChatMessage(text: String) = sendChat(GameMessage.Chat(text, null))

    fun sendChatImage(imageBase64: String) = sendChat(GameMessage.Chat(null, imageBase64))

    private fun sendChat(msg: GameMessage.Chat) {
        send(msg)
        // Own chat is appended as mine. Incoming chat also raises the unread count, which
        // markChatRead resets.
        state = state.copy(chatMessages = state.chatMessages + ChatMessage(true, msg.text, msg.imageBase64))
    }

    fun markChatRead() {
        state = state.copy(unreadChatCount = 0)
    }

    fun offerRematch() {
        send(GameMessage.RematchOffer)
        state = state.copy(rematchOfferedByMe = true)
    }

    fun acceptRematch() {
        send(GameMessage.RematchReply(true))
        startRematch()
    }

    fun declineRematch() {
        send(GameMessage.RematchReply(false))
        state = state.copy(rematchOfferFromOpponent = false)
    }

    /**
     * Colours swap and the time control repeats; connection, opponent and chat carry over through
     * newGame.
     */
    private fun startRematch() = newGame(state.copy(myColor = state.myColor.opposite))

    fun leaveNetworkGame() {
        // Only network games send Leave, and this also closes the link of a game that has already
        // ended.
        if (state.mode != GameMode.VS_PLAYER_NETWORK) return
        send(GameMessage.Leave)
        HostingState.waiting = false
        Transports.hostHandler = null
        closeLink()
        clockJob?.cancel()
    }

    private fun closeLink() {
        linkJob?.cancel()
        // Returns early once the transport is cleared, so a second call disconnects nothing.
        // Discovery resumes after each close.
        val link = transport ?: return
        transport = null
        ActiveSession.gameActive = false
        link.disconnect()
        Transports.resumeDiscovery(getApplication())
    }

    /**
     * Clearing the model leaves any network game, releasing the link and the clock.
     */
    override fun onCleared() = leaveNetworkGame()

    companion object {
        /** A clock at or above a year counts as no limit. */
        const val NO_LIMIT_MS = 365L * 24 * 3600 * 1000
        // How often the display refreshes; the clock itself counts real elapsed time.
        const val CLOCK_TICK_MS = 100L
        const val CONNECT_TIMEOUT_MS = 10_000L
    }
}
