/*
 * Shared Compose building blocks: scrolling glass-panel screens, cards and buttons in the theme's
 * green and corner radius, the chessboard with its highlights, the promotion picker, and a chat
 * dialog. Taps and picks are handed back through callbacks, so these composables hold no game
 * state; the chat dialog keeps only its draft text. Picked chat images are scaled and encoded to
 * JPEG base64 here, and decodeChatImage turns such strings back into bitmaps.
 */
package com.example.chessapp.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.ui.theme.chessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.viewmodel.ChatMessage
import java.io.ByteArrayOutputStream

/**
 * The whole screen scrolls, header included, and content sits below the back arrow and title with
 * 12 dp gaps.
 */
@Composable
fun GlassScaffold(title: String, onBack: () -> Unit, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("←", color = Color.White, style = MaterialTheme.typography.titleLarge) }
            Text(title, color = Color.White, style = MaterialTheme.typography.headlineSmall)
        }
        content()
    }
}

/**
 * Clips to the rounded shape before the fill and border are drawn, then pads the content by 12 dp.
 */
@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    Box(modifier.glass(shape).border(1.dp, panelBorder, shape).padding(12.dp)) { content() }
}

/**
 * A filled button in the theme green with white content and the shared corner radius.
 */
@Composable
fun GlassButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    val colors = ButtonDefaults.buttonColors(containerColor = chessGreen, contentColor = Color.White)
    Button(onClick, modifier, enabled, RoundedCornerShape(uiCornerRadius), colors, content = content)
}

@Composable
fun GlassOutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    OutlinedButton(onClick, modifier, enabled, RoundedCornerShape(uiCornerRadius), border = BorderStroke(1.dp, panelBorder), content = content)
}

/**
 * Base square colours and highlights; ChessBoardView decides which highlight wins on a square.
 */
private val LIGHT = Color(0xFFEEDDBB)
private val DARK = Color(0xFFAA8866)
private val SELECTED = Color(0xFF7FC97F)
private val LAST_MOVE = Color(0xFFE8D870)
private val CHECK = Color(0xFFE05050)

/**
 * Picks from a six-glyph string by the type's ordinal, so PieceType must declare pawn, knight,
 * bishop, rook, queen, king in that order.
 */
private fun glyph(type: PieceType, color: PieceColor) = (if (color == PieceColor.WHITE) "♙♘♗♖♕♔" else "♟♞♝♜♛♚")[type.ordinal].toString()

@Composable
fun ChessBoardView(
    board: Board,
    selected: Int?,
    legalTargets: Set<Int>,
    kingInCheckSquare: Int?,
    flipped: Boolean,
    onSquareTap: (Int) -> Unit,
    lastMove: Move?,
    enabled: Boolean,
) {
    // Eight equal-weight rows of eight equal-weight squares, kept square overall by aspectRatio.
    Column(Modifier.fillMaxWidth().aspectRatio(1f)) {
        for (row in 0..7) {
            Row(Modifier.weight(1f)) {
                for (col in 0..7) {
                    // Unflipped, screen row 0 shows squares 56–63 left to right and row 7 shows
                    // 0–7. Flipped, row 0 shows 7 down to 0. For example, row 2, col 3 is square
                    // 43 unflipped and 20 flipped.
                    val square = if (flipped) row * 8 + (7 - col) else (7 - row) * 8 + col
                    // The first match wins: check beats selection, which beats the last move's two
                    // squares. Otherwise squares whose rank plus file is even, square 0 included,
                    // are dark.
                    val fill = when (square) {
                        kingInCheckSquare -> CHECK
                        selected -> SELECTED
                        lastMove?.from, lastMove?.to -> LAST_MOVE
                        else -> if ((square / 8 + square % 8) % 2 == 0) DARK else LIGHT
                    }
                    Box(
                        modifier = Modifier.weight(1f).fillMaxHeight().background(fill)
                            .clickable(enabled = enabled) { onSquareTap(square) },
                        contentAlignment = Alignment.Center,
                    ) {
                        board[square]?.let { Text(glyph(it.type, it.color), color = Color.Black, fontSize = 30.sp) }
                        // A dot marks each legal target and is drawn over any piece there, so
                        // captures show as well.
                        if (square in legalTargets) {
                            Box(Modifier.size(14.dp).background(Color(0x99206020), CircleShape))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Offers queen, rook, bishop and knight in the mover's glyphs. Tapping one hands its type to
 * onPick, and dismissing the dialog calls onCancel.
 */
@Composable
fun PromotionDialog(color: PieceColor, onPick: (PieceType) -> Unit, onCancel: () -> Unit) {
    Dialog(onDismissRequest = onCancel) {
        Row(Modifier.glass(RoundedCornerShape(uiCornerRadius)).background(LIGHT).padding(12.dp)) {
            for (type in listOf(PieceType.QUEEN, PieceType.ROOK, PieceType.BISHOP, PieceType.KNIGHT)) {
                Text(
                    glyph(type, color), color = Color.Black, fontSize = 40.sp,
                    modifier = Modifier.clickable { onPick(type) }.padding(8.dp)
                )
            }
        }
    }
}

/**
 * Longest side, in pixels, that an attached image is scaled down to.
 */
private const val IMAGE_MAX_SIDE = 480

/**
 * Returns null for text that is not valid base64; BitmapFactory likewise gives null for bytes that
 * are no image.
 */
fun decodeChatImage(base64: String): Bitmap? = try {
    val bytes = Base64.decode(base64, Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
} catch (_: IllegalArgumentException) {
    null
}

private fun encodeChatImage(context: Context, uri: Uri): String? {
    // Returns null when the stream cannot be opened or decoded.
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    // Only shrinks: 1920×1080 gives scale 0.25 and 480×270, while 300×200 keeps scale 1. Each side
    // is kept at least 1 pixel.
    val scale = minOf(1f, IMAGE_MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height))
    val scaled = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
    val out = ByteArrayOutputStream()
    // JPEG at quality 75, then base64 with no line breaks in the string.
    scaled.compress(Bitmap.CompressFormat.JPEG, 75, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

@Composable
fun ChatDialog(messages: List<ChatMessage>, onSend: (String) -> Unit, onSendImage: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    var text by remember { mutableStateOf("") }
    // A cancelled pick gives a null uri and an undecodable image gives null, so nothing is sent in
    // either case.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { encodeChatImage(context, it) }?.let(onSendImage)
    }
    val shape = RoundedCornerShape(uiCornerRadius)
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.glass(shape).border(1.dp, panelBorder, shape).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(stringResource(R.string.chat), color = Color.White, style = MaterialTheme.typography.titleLarge)
            // The player's own messages align right and the opponent's left. A message may show
            // text, an image or both.
            messages.forEach { m ->
                val align = if (m.mine) Alignment.End else Alignment.Start
                m.text?.let { Text(it, color = Color.White, modifier = Modifier.align(align)) }
                m.imageBase64?.let { decodeChatImage(it) }?.let {
                    Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.size(160.dp).align(align))
                }
            }
            OutlinedTextField(value = text, onValueChange = { text = it }, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GlassOutlinedButton(onClick = { picker.launch("image/*") }) { Text("🖼") }
                // Sends the trimmed text and clears the draft; the button stays disabled while the
                // draft is blank.
                GlassButton(
                    onClick = {
                        onSend(text.trim())
                        text = ""
                    },
                    enabled = text.isNotBlank(),
                ) { Text(stringResource(R.string.chat_button)) }
            }
        }
    }
}
