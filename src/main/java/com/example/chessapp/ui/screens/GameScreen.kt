/*
 * Renders the chess game screen from the single GameUiState that GameViewModel exposes,
 * recomposing each time that state changes. GameScreen reads flags from that snapshot to decide
 * what to show: network connection status, the opponent header, clocks, the board, turn text and
 * network-only draw, resign and chat controls. It then overlays dialogs for promotion, incoming
 * draw and rematch offers, chat, game over and a departed opponent. User actions flow back only as
 * calls on the view model or onExit, and the only mutable UI state held here is whether the chat
 * dialog is open. The private helpers hold no state and take their data and callbacks as
 * parameters.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.ui.components.ChatDialog
import com.example.chessapp.ui.components.ChessBoardView
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.PromotionDialog
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.viewmodel.GameMode
import com.example.chessapp.viewmodel.GameUiState
import com.example.chessapp.viewmodel.GameViewModel

/** Clocks at or above this many seconds count as having no time limit. */
private const val NO_LIMIT_THRESHOLD_SECONDS = 365L * 24 * 3600

/**
 * The main game screen: title, optional opponent status/draw controls, clocks,
 * board, status line, promotion dialog, and the game-over dialog.
 */
@Composable
fun GameScreen(viewModel: GameViewModel, onExit: () -> Unit) {
    // Collecting the flow as state makes each new GameUiState trigger a recomposition, and every
    // branch below reads its flags from this value.
    val s by viewModel.uiState.collectAsState()
    // Chat visibility lives only in this composition, not in the view model; remember keeps it
    // across recompositions, but it resets if the screen leaves the composition.
    var showChat by remember { mutableStateOf(false) }

    // Back leaves any network game before exiting, while the Exit button and the dialog exits
    // further down call onExit alone.
    GlassScaffold(title = stringResource(R.string.game_title), onBack = {
        viewModel.leaveNetworkGame()
        onExit()
    }) {
        // Network connection status
        if (s.mode == GameMode.VS_PLAYER_NETWORK) {
            // Only network games show a connection line. CONNECTED shows nothing, and DISCONNECTED
            // is reported only once the game has started, so a link that never came up shows no
            // lost-connection text.
            when (s.connectionState) {
                ConnectionState.CONNECTING -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp), color = Color.White
                        )
                        Text(
                            stringResource(R.string.connecting_to_opponent),
                            color = Color.White, style = MaterialTheme.typography.titleMedium
                        )
                    }
                    // When a LAN host address is set, it is shown beneath the spinner while the
                    // connection is still being made.
                    s.lanHostAddress?.let { address ->
                        Text(
                            stringResource(R.string.lan_waiting_address, address),
                            color = Color.White.copy(alpha = 0.85f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                ConnectionState.FAILED -> Text(
                    stringResource(R.string.connection_failed),
                    color = Color(0xFFFF6B6B), style = MaterialTheme.typography.titleMedium
                )
                ConnectionState.DISCONNECTED -> if (s.gameStarted) {
                    Text(
                        stringResource(R.string.connection_lost),
                        color = Color(0xFFFF6B6B), style = MaterialTheme.typography.titleMedium
                    )
                }
                ConnectionState.CONNECTED -> {}
            }
        }
        // Opponent header
        s.opponentProfile?.let { opp ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The header appears whenever an opponent profile is present, whatever the mode,
                // and the avatar is passed on as its encoded string.
                AvatarCircle(avatarBase64 = opp.avatarBase64, size = 32.dp)
                Column {
                    Text(opp.name, color = Color.White, style = MaterialTheme.typography.titleSmall)
                    Text(
                        stringResource(R.string.friends_elo_value, opp.elo),
                        color = Color.White.copy(alpha = 0.65f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }

        // The colour labels are resolved once here and handed to ClockChip, which builds its text
        // around them.
        val whiteLabel = stringResource(R.string.color_white)
        val blackLabel = stringResource(R.string.color_black)

        // Clocks are drawn only when a clock state exists. Black sits on the left and white on the
        // right, and the chip whose colour equals running is drawn as active.
        s.clockState?.let { clock ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                ClockChip(blackLabel, clock.blackMillis, clock.running == PieceColor.BLACK)
                ClockChip(whiteLabel, clock.whiteMillis, clock.running == PieceColor.WHITE)
            }
        }

        val board = s.board
        // Only the side to move is tested for check. Its king square is computed once and reused
        // both for the board highlight and for the check text below, and null means no check.
        val kingInCheck = if (ChessEngine.isInCheck(board, board.sideToMove))
            board.kingSquare(board.sideToMove) else null
        // The board is drawn from black's side only when the player's colour is black; any other
        // value of myColor leaves white at the bottom.
        val flip = s.myColor == PieceColor.BLACK
        // Remembering the bound reference keyed on viewModel hands ChessBoardView the same
        // callback object on every recomposition, replaced only if the view model changes.
        val onSquareTap = remember(viewModel) { viewModel::onSquareTapped }

        // Taps are accepted only while the game is ongoing and no promotion choice is pending, and
        // in network games only while connected. For example, a dropped connection during an
        // ongoing game disables the board while the status line reports the loss.
        ChessBoardView(
            board = board,
            selected = s.selectedSquare,
            legalTargets = s.legalTargetsFromSelected,
            kingInCheckSquare = kingInCheck,
            flipped = flip,
            onSquareTap = onSquareTap,
            lastMove = s.lastMove,
            enabled = s.status == GameStatus.ONGOING && s.pendingPromotion == null &&
                (s.mode != GameMode.VS_PLAYER_NETWORK || s.connectionState == ConnectionState.CONNECTED)
        )

        // Status line
        if (s.status == GameStatus.ONGOING) {
            // Branches are checked in order: AI thinking overrides everything, local two-player
            // games name the colour to move, and otherwise the side to move is compared with the
            // player's own colour.
            val turnText = when {
                s.aiThinking -> stringResource(R.string.ai_thinking)
                s.mode == GameMode.VS_PLAYER_LOCAL ->
                    stringResource(if (s.board.sideToMove == PieceColor.WHITE) R.string.turn_white else R.string.turn_black)
                s.board.sideToMove == s.myColor -> stringResource(R.string.your_turn)
                else -> stringResource(R.string.opponent_turn)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (s.aiThinking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp), color = Color.White
                    )
                }
                Text(turnText, color = Color.White, style = MaterialTheme.typography.titleMedium)
            }
            // The check text reuses kingInCheck, so it always matches the board highlight.
            if (kingInCheck != null) {
                Text(
                    stringResource(R.string.check_indicator),
                    color = Color(0xFFFF6B6B), style = MaterialTheme.typography.titleMedium
                )
            }
        }

        // In-game multiplayer actions: draw, resign and chat
        if (s.mode == GameMode.VS_PLAYER_NETWORK && s.status == GameStatus.ONGOING) {
            // Draw and resign split the row equally through weight, and the chat button is placed
            // after the row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Once an offer is sent, the button disables itself and its label switches to the
                // waiting text until the view model clears drawOfferSentByMe.
                GlassOutlinedButton(
                    onClick = { viewModel.offerDraw() },
                    enabled = !s.drawOfferSentByMe,
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        stringResource(if (s.drawOfferSentByMe) R.string.draw_offer_waiting else R.string.offer_draw),
                        color = Color.White
                    )
                }
                GlassOutlinedButton(
                    onClick = { viewModel.resign() },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(stringResource(R.string.resign), color = Color.White)
                }
            }
            // Opening chat first asks the view model to mark messages read, which is how the
            // unread badge gets cleared.
            ChatButton(s.unreadChatCount) {
                viewModel.markChatRead()
                showChat = true
            }
        }

        GlassButton(onClick = onExit, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.exit_to_menu))
        }
    }

    // Promotion picker
    if (s.pendingPromotion != null) {
        // The offered pieces are coloured by the side to move, and the pick and cancel callbacks
        // are remembered the same way as the square tap.
        val onPromotePiece = remember(viewModel) { viewModel::choosePromotion }
        val onCancelPromotion = remember(viewModel) { viewModel::cancelPromotion }
        PromotionDialog(
            color = s.board.sideToMove,
            onPick = onPromotePiece,
            onCancel = onCancelPromotion
        )
    }

    // Draw offer received from the opponent
    if (s.drawOfferFromOpponent) {
        // IncomingDrawOfferDialog maps a dismiss to onDecline, so tapping outside or pressing back
        // also answers the offer with a refusal.
        IncomingDrawOfferDialog(
            onAccept = { viewModel.respondToDrawOffer(true) },
            onDecline = { viewModel.respondToDrawOffer(false) }
        )
    }

    if (showChat) {
        // The send callbacks are remembered like the others, and closing the dialog only resets
        // the local flag.
        val onSendText = remember(viewModel) { viewModel::sendChatMessage }
        val onSendImage = remember(viewModel) { viewModel::sendChatImage }
        ChatDialog(
            messages = s.chatMessages,
            onSend = onSendText,
            onSendImage = onSendImage,
            onDismiss = { showChat = false }
        )
    }

    // These overlay conditions are checked independently, so more than one dialog can be requested
    // at once, such as game over together with an incoming rematch offer.
    if (s.status != GameStatus.ONGOING) {
        // onRematch always starts a new game against the AI; GameOverDialog shows that button only
        // in VS_AI mode, and network games use onOfferRematch instead.
        GameOverDialog(
            status = s.status,
            s = s,
            onRematch = { viewModel.rematchVsAi() },
            onExit = onExit,
            onOfferRematch = { viewModel.offerRematch() }
        )
    }

    if (s.opponentLeft) {
        OpponentLeftDialog(onExit = onExit)
    }

    // Rematch offer received from the opponent (network games)
    if (s.rematchOfferFromOpponent) {
        RematchOfferDialog(
            onAccept = { viewModel.acceptRematch() },
            onDecline = { viewModel.declineRematch() }
        )
    }
}

/** Shown when the opponent has left the game. */
@Composable
private fun OpponentLeftDialog(onExit: () -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    // Dismissing the dialog exits to the menu, exactly like its button.
    Dialog(onDismissRequest = onExit) {
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                stringResource(R.string.opponent_left_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = stringResource(R.string.opponent_left_text),
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge
            )
            GlassOutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.exit_to_menu), color = Color.White)
            }
        }
    }
}

/** Shown to the player who received a rematch offer after a network game. */
@Composable
private fun RematchOfferDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    // Dismissing the dialog is treated as declining the rematch.
    Dialog(onDismissRequest = onDecline) {
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                stringResource(R.string.rematch_offer_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = stringResource(R.string.rematch_offer_text),
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge
            )
            GlassButton(onClick = onAccept, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.rematch_accept))
            }
            GlassOutlinedButton(onClick = onDecline, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.rematch_decline), color = Color.White)
            }
        }
    }
}

/**
 * Draws the full-width chat button with a small green badge pinned to its top-right corner. The
 * badge appears only when unreadCount is above zero and prints the number unchanged; zero or a
 * negative count shows no badge.
 */
@Composable
private fun ChatButton(unreadCount: Int, onClick: () -> Unit) {
    Box(contentAlignment = Alignment.TopStart) {
        GlassOutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.chat), color = Color.White)
        }
        if (unreadCount > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(chessGreen),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = unreadCount.toString(),
                    color = Color.White,
                    fontSize = 11.sp
                )
            }
        }
    }
}

/**
 * Asks the player to accept or decline an opponent's draw offer with two equal-width buttons, and
 * any dismiss of the dialog counts as a decline.
 */
@Composable
private fun IncomingDrawOfferDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    Dialog(onDismissRequest = onDecline) {
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                stringResource(R.string.draw_offer_received_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = stringResource(R.string.draw_offer_received_text),
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GlassButton(
                    onClick = onAccept,
                    modifier = Modifier.weight(1f)
                ) { Text(stringResource(R.string.accept)) }
                GlassOutlinedButton(
                    onClick = onDecline,
                    modifier = Modifier.weight(1f)
                ) { Text(stringResource(R.string.decline), color = Color.White) }
            }
        }
    }
}

/**
 * Builds the result message from status and the state snapshot, then shows it with rematch
 * controls that depend on the mode. For checkmate, the side to move is the mated side, so the
 * winner is the other colour: a sideToMove of WHITE yields the black label. Timeout and
 * resignation name the opponent of the recorded side, and any value other than WHITE, null
 * included, yields the white label. Dismissing exits, and local two-player games get only the exit
 * button.
 */
@Composable
private fun GameOverDialog(
    status: GameStatus,
    s: GameUiState,
    onRematch: () -> Unit,
    onExit: () -> Unit,
    onOfferRematch: () -> Unit = {}
) {
    val whiteLabel = stringResource(R.string.color_white)
    val blackLabel = stringResource(R.string.color_black)
    val message = when (status) {
        GameStatus.CHECKMATE -> stringResource(
            R.string.checkmate_winner,
            if (s.board.sideToMove == PieceColor.WHITE) blackLabel else whiteLabel
        )
        GameStatus.STALEMATE -> stringResource(R.string.stalemate)
        GameStatus.DRAW_50_MOVES -> stringResource(R.string.draw_50_moves)
        GameStatus.DRAW_REPETITION -> stringResource(R.string.draw_repetition)
        GameStatus.DRAW_MATERIAL -> stringResource(R.string.draw_material)
        GameStatus.TIMEOUT -> stringResource(
            R.string.timeout_winner,
            if (s.timedOutSide == PieceColor.WHITE) blackLabel else whiteLabel
        )
        GameStatus.RESIGNATION -> stringResource(
            R.string.resignation_winner,
            if (s.resignedSide == PieceColor.WHITE) blackLabel else whiteLabel
        )
        GameStatus.DRAW_AGREEMENT -> stringResource(R.string.draw_agreement)
        // ONGOING has no result message, so the function returns before drawing any dialog.
        GameStatus.ONGOING -> return
    }
    val shape = RoundedCornerShape(uiCornerRadius)
    Dialog(onDismissRequest = onExit) {
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, panelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                stringResource(R.string.game_over_title),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                text = message,
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyLarge
            )
            if (s.mode == GameMode.VS_AI) {
                GlassButton(onClick = onRematch, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.rematch))
                }
            } else if (s.mode == GameMode.VS_PLAYER_NETWORK && !s.opponentLeft) {
                // After the player offers a rematch, the button is replaced by waiting text for as
                // long as rematchOfferedByMe stays true; if the opponent has left, neither is
                // shown.
                if (s.rematchOfferedByMe) {
                    Text(
                        stringResource(R.string.rematch_waiting),
                        color = Color.White.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else {
                    GlassButton(onClick = onOfferRematch, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.rematch_offer))
                    }
                }
            }
            GlassOutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.exit_to_menu), color = Color.White)
            }
        }
    }
}

/**
 * Formats the remaining milliseconds as whole minutes and seconds, truncating any fraction. For
 * example, 125,400 ms gives t = 125, m = 2 and s = 5, shown as "White: 2:05". Minutes are not
 * folded into hours, so 3,600,000 ms shows 60:00. The active chip is drawn at full white and in a
 * larger style.
 */
@Composable
private fun ClockChip(label: String, millis: Long, active: Boolean) {
    val t = millis / 1000
    // Above a year the clock is unused ("no limit"): show an infinity symbol
    // instead of an astronomically large minute count.
    val text = if (t >= NO_LIMIT_THRESHOLD_SECONDS) {
        "$label: ∞"
    } else {
        val m = (t / 60).toInt()
        val s = (t % 60).toInt()
        String.format("$label: %d:%02d", m, s)
    }
    GlassCard {
        Text(
            text = text,
            color = if (active) Color.White else Color.White.copy(alpha = 0.7f),
            style = if (active) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium
        )
    }
}
