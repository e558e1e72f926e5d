/*
 * Renders the friends screen in Compose: first a section of nearby mesh players, built from
 * MeshRegistry's peer list and fresh announcements, then the stored friends list with a presence
 * line per friend. A counter named tick goes up every ten seconds and after each refresh, and the
 * last known location and each friend's presence are remembered with tick as a key. A nested
 * scroll connection adds up leftover downward drags into pullOffset and, past a threshold,
 * restarts the mesh service and prunes stale peers. Tapping a friend row stores it in selected,
 * which shows a detail dialog until it is dismissed.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.location.LocationProvider
import com.example.chessapp.mesh.MeshRegistry
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.mesh.MeshSource
import com.example.chessapp.presence.Presence
import com.example.chessapp.presence.PresenceState
import com.example.chessapp.presence.PresenceTracker
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.panelFill
import com.example.chessapp.ui.theme.uiCornerRadius
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Threshold in pixels for the summed downward overscroll; for example, leftover drags of 60, 60
 * and 40 add up to 160, which exceeds it and starts a refresh.
 */
private const val PULL_REFRESH_PX = 150f

/**
 * Список друзей: имя, аватарка, рейтинг и дата последней партии, а также
 * игроки рядом (mesh). Тап по строке открывает окно с аватаркой и фоном профиля.
 */
@Composable
fun FriendsScreen(onBack: () -> Unit, onJoinGame: (address: String, isBluetooth: Boolean) -> Unit) {
    // The friend list is read once, when the screen enters composition, and this snapshot is
    // reused on every recomposition by both the mesh cards and the friend rows.
    val friends = remember { FriendsStore.list() }
    // Null means no dialog; a non-null entry makes the block at the end of the function show that
    // friend's dialog.
    var selected by remember { mutableStateOf<FriendEntry?>(null) }

    val ctx = LocalContext.current
    // One tracker is kept across recompositions, so presence lookups reuse it instead of building
    // a new one each time.
    val tracker = remember { PresenceTracker(ctx) }
    // Тикер обновления presence: увеличивается раз в 10 секунд.
    var tick by remember { mutableStateOf(0) }
    // Collected as state, so any change to the peer list or to the running flag recomposes the
    // mesh section.
    val peers by MeshRegistry.peers.collectAsState()
    val meshRunning by MeshRegistry.running.collectAsState()
    // Перечитываем локацию на каждом тике — так расстояние до игроков
    // подхватывает обновлённые GPS-фиксы.
    val myLocation = remember(tick) { LocationProvider.lastKnown(ctx) }
    // Обновление: перезапуск mesh-сервиса и очистка устаревших пиров.
    var refreshing by remember { mutableStateOf(false) }
    var pullOffset by remember { mutableStateOf(0f) }
    // The scope is tied to this composable, so a refresh still running is cancelled if the screen
    // leaves composition.
    val refreshScope = rememberCoroutineScope()
    // Keyed on Unit, this loop starts once and runs until the screen leaves composition; each
    // increment invalidates the location and presence values remembered with tick as a key.
    LaunchedEffect(Unit) {
        while (true) {
            delay(10_000L)
            tick++
        }
    }

    // The refreshing guard means that repeated overscroll events during one refresh launch at most
    // one coroutine.
    fun triggerRefresh() {
        if (refreshing) return
        refreshing = true
        // The steps run in order: restart the mesh service, drop stale peers, bump tick so
        // location and presence are read again, then keep the refreshing flag set for a fixed
        // pause before clearing it.
        refreshScope.launch {
            MeshService.restart(ctx)
            MeshRegistry.pruneStale()
            tick++
            delay(1200L)
            refreshing = false
            // Clearing pullOffset together with the flag lets the next pull start counting from
            // zero.
            pullOffset = 0f
        }
    }

    // A downward drag left over at the top of the list is the pull that refreshes.
    val pull = remember {
        // Only onPostScroll is overridden, so it sees only the scroll the content did not consume;
        // returning Offset.Zero claims none of it for itself.
        object : NestedScrollConnection {
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // Only positive, downward leftovers add to the offset; upward leftovers are
                // ignored, so nothing here lowers the offset.
                if (available.y > 0f) pullOffset += available.y
                // This runs on every post-scroll event once the threshold is passed; the guard
                // inside triggerRefresh stops a second launch.
                if (pullOffset > PULL_REFRESH_PX) triggerRefresh()
                return Offset.Zero
            }
        }
    }

    // The connection is attached to the scaffold, so it receives the scroll that the content
    // inside the scaffold leaves over.
    GlassScaffold(title = stringResource(R.string.friends_title), onBack = onBack, modifier = Modifier.nestedScroll(pull)) {
        // === Игроки рядом (mesh) ===
        Text(
            text = stringResource(R.string.mesh_nearby_title),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        // Branches are checked in order: a stopped mesh shows a hint; a running mesh with neither
        // peers nor fresh announcements shows a searching message; otherwise announced players are
        // listed first and anonymous peers after them.
        when {
            !meshRunning -> Text(
                text = stringResource(R.string.mesh_off_hint),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
            // Both lists must be empty for this branch, so an announcement with no matching direct
            // peer still leads to the else branch.
            peers.isEmpty() && MeshRegistry.freshAnnouncements().isEmpty() -> Text(
                text = stringResource(R.string.mesh_searching),
                color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
            else -> {
                val announcements = MeshRegistry.freshAnnouncements()
                // The ids of announced users are used below to keep those peers out of the
                // anonymous list.
                val announcedIds = announcements.map { it.userId }.toSet()
                announcements.forEach { ann ->
                    val friendEntry = friends.find { it.userId == ann.userId }
                    // Matching is by userId; a null peer means no direct connection for this
                    // announcement, which selects the relay label and hides the join button.
                    val peer = peers.find { it.userId == ann.userId }
                    GlassCard(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The avatar comes only from the local friends snapshot, so an
                            // announcer who is not a friend gets a null avatar.
                            AvatarCircle(friendEntry?.avatarBase64, size = 40.dp)
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = ann.name,
                                    color = Color.White,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                // Label choice: no peer gives the relay text, a Bluetooth peer
                                // gives the Bluetooth text, and any other source gives the Wi-Fi
                                // text.
                                Text(
                                    text = stringResource(
                                        if (peer == null) R.string.mesh_via_relay
                                        else if (peer.source == MeshSource.BLUETOOTH) R.string.mesh_via_bluetooth
                                        else R.string.mesh_via_wifi
                                    ),
                                    color = if (peer == null) Color(0xFFFFC46B) else Color(0xFF7BE595),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Text(
                                    text = stringResource(R.string.mesh_player_elo, ann.elo),
                                    color = Color.White.copy(alpha = 0.65f),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Расстояние до игрока — если известна своя последняя
                                // локация и игрок объявляет свои координаты.
                                val distance = myLocation?.let { mine ->
                                    if (ann.latitude != null && ann.longitude != null)
                                        // The distance needs both my last known fix and both
                                        // announced coordinates; if any of these is missing,
                                        // distance stays null and the line below is skipped.
                                        LocationProvider.distanceMeters(
                                            mine.latitude, mine.longitude,
                                            ann.latitude, ann.longitude,
                                        )
                                    else null
                                }
                                if (distance != null) {
                                    Text(
                                        text = stringResource(
                                            R.string.mesh_player_distance,
                                            LocationProvider.formatDistance(distance),
                                        ),
                                        color = Color.White.copy(alpha = 0.65f),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                            // Joining needs both a hosting announcement and a direct peer, because
                            // the address and the Bluetooth flag passed to onJoinGame come from
                            // the peer.
                            if (ann.hostingGame && peer != null) {
                                GlassOutlinedButton(
                                    onClick = {
                                        onJoinGame(peer.address, peer.source == MeshSource.BLUETOOTH)
                                    },
                                    content = FriendsScreenLambdas.meshJoinGameLabel,
                                )
                            }
                        }
                    }
                }
                // Пиры без свежего объявления — показываем как анонимных, чтобы
                // пользователь видел, что рядом кто-то есть.
                val anonymousPeers = peers.filter { it.userId == null || it.userId !in announcedIds }
                // Peers with a null userId, or with an id not among the fresh announcements, get a
                // generic card with no avatar.
                anonymousPeers.forEach { peer ->
                    GlassCard(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AvatarCircle(avatarBase64 = null, size = 40.dp)
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = peer.name,
                                    color = Color.White,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                // Every anonymous card has a peer, so only the Bluetooth or Wi-Fi
                                // label applies here and never the relay label.
                                Text(
                                    text = stringResource(
                                        if (peer.source == MeshSource.BLUETOOTH) R.string.mesh_via_bluetooth
                                        else R.string.mesh_via_wifi
                                    ),
                                    color = Color(0xFF7BE595),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Text(
                                    text = stringResource(R.string.mesh_unknown_player),
                                    color = Color.White.copy(alpha = 0.55f),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
        }

        // An empty friends list shows two lines of text instead of rows; the mesh section above is
        // drawn either way.
        if (friends.isEmpty()) {
            Text(
                text = stringResource(R.string.friends_empty_title),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = stringResource(R.string.friends_empty_subtitle),
                color = Color.White.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // Presence for each friend is remembered per userId and tick, so it is queried again
            // every ten seconds or after a refresh, not on every recomposition.
            friends.forEach { friend ->
                val presence = remember(friend.userId, tick) { tracker.presenceOf(friend.userId) }
                // The click stores this entry in selected, which opens the detail dialog.
                FriendRow(friend, presence) { selected = friend }
            }
        }
    }

    selected?.let { friend ->
        FriendDetailDialog(friend = friend, onDismiss = { selected = null })
    }
}

/**
 * Draws one tappable friend row: the avatar, then the name, the rating with the last-played date,
 * and a presence line whose text and colour depend on the presence state.
 */
@Composable
private fun FriendRow(
    friend: FriendEntry,
    presence: Presence,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(uiCornerRadius)
    // Modifier order matters here: clickable comes before padding, so the padded area is tappable
    // too, while the glass fill and border sit outside the padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glass(shape)
            .border(1.dp, panelBorder, shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarCircle(avatarBase64 = friend.avatarBase64, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = friend.name,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
            // formatDate returns a dash for a non-positive timestamp, so a friend with no recorded
            // game still gets this line.
            Text(
                text = stringResource(R.string.friends_elo_and_date, friend.elo, formatDate(friend.lastPlayedMs)),
                color = Color.White.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodySmall,
            )
            // Presence: компактная строка под именем.
            val (statusText, colour) = when (presence.state) {
                // There is no else branch, so these three cases must cover every presence state;
                // only OFFLINE uses lastSeenAt, which the tracker formats.
                PresenceState.ONLINE  -> "\uD83D\uDFE2 В сети" to Color(0xFF7BE595)
                PresenceState.RECENT  -> "\uD83D\uDFE1 Недавно был в сети" to Color(0xFFFFD98F)
                PresenceState.OFFLINE -> "⚪ Последняя активность: ${PresenceTracker.formatLastSeen(presence.lastSeenAt)}" to Color.White.copy(alpha = 0.5f)
            }
            Text(text = statusText, color = colour, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Shows a modal card for one friend: a fixed-height header with the profile background, a dark
 * overlay and the centred avatar, then the name, rating and last-played date. Dismissal goes
 * through onDismiss, which clears selected in the caller.
 */
@Composable
private fun FriendDetailDialog(friend: FriendEntry, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        val shape = RoundedCornerShape(uiCornerRadius)
        // Clipping the outer column to the shape keeps the header image inside the rounded
        // corners.
        Column(
            modifier = Modifier
                .clip(shape)
                .border(1.dp, panelBorder, shape),
        ) {
            // This one height is shared by the background image, the fallback fill and the
            // overlay, so all three cover the same area.
            val headerHeight = 120.dp
            Box(modifier = Modifier.fillMaxWidth().height(headerHeight), contentAlignment = Alignment.TopStart) {
                // Background on top.
                val bgBitmap = remember(friend.backgroundBase64) {
                    // The decoded bitmap is remembered per background string, so recompositions
                    // reuse it; with no background string, the plain panel fill is drawn instead.
                    friend.backgroundBase64?.let { decodeChatImage(it) }
                }
                if (bgBitmap != null) {
                    Image(
                        bitmap = bgBitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().height(headerHeight),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(modifier = Modifier.fillMaxWidth().height(headerHeight).background(panelFill))
                }
                // Box draws its children in order, so this semi-transparent black layer lies over
                // the background and under the avatar, which keeps the avatar readable on any
                // image.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(headerHeight)
                        .background(Color.Black.copy(alpha = 0.35f)),
                )
                // Аватарка поверх фона в центре hero.
                AvatarCircle(
                    avatarBase64 = friend.avatarBase64,
                    size = 84.dp,
                    modifier = Modifier.align(Alignment.Center),
                )
            }
            // The glass effect is applied only to the info section below the header.
            Column(
                modifier = Modifier
                    .glass(shape)
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = friend.name,
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = stringResource(R.string.friends_elo_value, friend.elo),
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = stringResource(R.string.friends_last_played, formatDate(friend.lastPlayedMs)),
                    color = Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Formats a timestamp with the default locale's short date style; zero or negative values mean no
 * date and give a dash instead.
 */
private fun formatDate(millis: Long): String {
    if (millis <= 0L) return "—"
    val fmt = DateFormat.getDateInstance(DateFormat.SHORT)
    return fmt.format(Date(millis))
}
