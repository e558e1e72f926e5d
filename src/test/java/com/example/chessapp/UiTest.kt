/*
 * These Compose tests run MainActivity under Robolectric and find widgets by their visible Russian
 * text. They cover reaching every menu screen, a failed network join, the computer's reply,
 * clocks, button labels, friends' presence, nearby players and the presence and distance
 * formatting. Each test moves virtual time by idling the main looper instead of sleeping.
 */
package com.example.chessapp

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.example.chessapp.data.*
import com.example.chessapp.data.local.AppDatabase
import com.example.chessapp.engine.*
import com.example.chessapp.location.LocationProvider
import com.example.chessapp.mesh.*
import com.example.chessapp.presence.*
import com.example.chessapp.ui.screens.*
import com.example.chessapp.viewmodel.GameViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
abstract class ActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    protected val app get() = rule.activity.application
    /**
     * ViewModelProvider returns the activity-scoped instance, so this is the same view model the
     * screens use.
     */
    protected val viewModel get() = ViewModelProvider(rule.activity)[GameViewModel::class.java]

    /**
     * A substring match, so a prefix like "Рейтинг 1500 · " also matches longer text.
     */
    protected fun shows(text: String) = rule.onNodeWithText(text, substring = true).assertExists()

    /**
     * Clicks the last match, since some texts appear on more than one node.
     */
    protected fun tap(text: String) = rule.onAllNodesWithText(text).onLast().performClick()

    protected fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
}

class AppTest : ActivityTest() {
    @Test fun startReachesEveryScreen() {
        // Each button opens its screen, and back returns to the menu before the next button is
        // tapped.
        for ((button, text) in listOf("Игра с компьютером" to "Ваш ход", "Два игрока на одном телефоне" to "Ход белых", "Друзья" to "Пока нет друзей")) {
            tap(button)
            shows(text)
            back()
        }
        tap("Игра по сети")
        shows("Адрес хоста")
        shows("Дать доступ")
        shows("Подключиться")
        tap("Создать игру и ждать")
        // The loopback address is followed by whatever port was bound.
        shows("Адрес для подключения: 127.0.0.1:")
        back()
        shows("Игра с компьютером")
    }

    @Test fun joiningNobodyFails() {
        tap("Игра по сети")
        rule.onNode(hasSetTextAction()).performTextInput("127.0.0.1:1")
        tap("Подключиться")
        shows("Ожидание соперника…")
        // The failure text is checked only after 11 seconds of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        shows("Не удалось подключиться")
    }

    @Test fun computerAnswersAMove() {
        tap("Игра с компьютером")
        viewModel.onSquareTapped(12)
        // Square 12 is e2, whose pawn can reach e3 (20) or e4 (28).
        assertEquals(setOf(20, 28), viewModel.uiState.value.legalTargetsFromSelected)
        viewModel.onSquareTapped(28)
        viewModel.awaitState { !it.aiThinking && it.board.sideToMove == PieceColor.WHITE }
        // Once White is to move again, the last move must have been made by a black piece.
        assertEquals(PieceColor.BLACK, viewModel.uiState.value.run { board[lastMove!!.to]?.color })
    }

    @Test fun clockRunsOutOnlyWithALimit() {
        tap("Два игрока на одном телефоне")
        // With the default limit, five minutes of looper time run out White's clock, because White
        // moves first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        shows("Время вышло. Победили Чёрные")
        tap("Выйти в меню")
        tap("Без лимита")
        tap("Два игрока на одном телефоне")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertEquals(GameStatus.ONGOING, viewModel.uiState.value.status)
        shows("Белые: ∞")
    }

    /**
     * Each label is a composable lambda called with the Row's scope; lanManualLabel takes no
     * receiver.
     */
    @Test fun everyLabelRendersItsString() {
        val labels = listOf(
            resignButtonLabel, backToMenuButtonLabel, backToMenuShortButtonLabel, rematchAcceptButtonLabel,
            rematchDeclineButtonLabel, chatButtonLabel, acceptButtonLabel, declineButtonLabel, playAgainButtonLabel,
            rematchOfferButtonLabel, gameOverBackToMenuButtonLabel, ConnectionScreenLambdas.grantAccessLabel,
            ConnectionScreenLambdas.createGameWaitLabel, ConnectionScreenLambdas.joinGameLabel, FriendsScreenLambdas.meshJoinGameLabel
        )
        rule.runOnUiThread {
            rule.activity.setContent {
                Column {
                    labels.forEach { Row { it(this) } }
                    ConnectionScreenLambdas.lanManualLabel()
                }
            }
        }
        // An empty substring matches every text node. Each node must hold exactly one text, and
        // nodes come back in composition order.
        val texts = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].single().text }
        assertEquals(
            listOf(
                "Сдаться", "Вернуться в меню", "В меню", "Принять реванш", "Отказаться", "Отправить", "Принять", "Отклонить", "Играть снова",
                "Предложить реванш", "В меню", "Дать доступ", "Создать игру и ждать", "Подключиться", "Играть", "Адрес хоста"
            ),
            texts
        )
    }
}

class FriendsTest : ActivityTest() {
    @Test fun friendShowsPresenceAndDetail() {
        val now = System.currentTimeMillis()
        // A friend seen just now with a presence entry shows as online and has a last-game line in
        // the detail view.
        FriendsStore.recordOpponent(Profile("f1", "Борис", 1500), now)
        AppDatabase.get(app).updatePresence("f1", now, "game")
        tap("Друзья")
        shows("Рейтинг 1500 · ")
        shows("В сети")
        rule.onNodeWithText("Борис").performScrollTo().performClick()
        shows("Последняя партия: ")
    }

    @Test fun nearbyPlayers() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.74; longitude = 37.62; time = 1 }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(here)
        // With the mesh stopped the screen shows search as off, and swiping down starts the
        // search.
        MeshService.stop()
        tap("Друзья")
        shows("Поиск игроков рядом выключен")
        rule.onRoot().performTouchInput { swipeDown() }
        shows("Ищем игроков рядом…")

        val now = System.currentTimeMillis()
        // Two announcements and two peers are added, one peer over LAN and one over Bluetooth with
        // no user id, so each kind of row label appears.
        MeshRegistry.applyAnnouncement(PlayerAnnouncement("p1", "Вера", 1300, true, null, false, now, 55.75, 37.62))
        MeshRegistry.applyAnnouncement(PlayerAnnouncement("p2", "Глеб", 1250, false, null, false, now, null, null))
        MeshRegistry.addPeer(MeshPeer("127.0.0.1:1", MeshSource.LAN, "p1", "Вера"))
        MeshRegistry.addPeer(MeshPeer("00:11:22:33:44:55", MeshSource.BLUETOOTH, null, "Телефон"))
        shows("Через Wi-Fi")
        shows("Через других игроков")
        shows("Рейтинг 1300")
        // Between 55.74° and 55.75° the latitudes differ by 0.01°, about 1.11 km, which is shown
        // as "1,1 км".
        shows("Расстояние: 1,1 км")
        shows("Неизвестный игрок")
        tap("Играть")
        shows("Ожидание соперника…")
    }

    @Test fun presenceAndDistance() {
        val tracker = PresenceTracker(app)
        val now = 1_000_000_000L
        // Overwrites u's last-seen time to now − ago, then reads back its state.
        fun seen(ago: Long): PresenceState {
            AppDatabase.get(app).updatePresence("u", now - ago, "local")
            return tracker.presenceOf("u", now).state
        }
        assertEquals(PresenceState.OFFLINE, tracker.presenceOf("never", now).state)
        // ONLINE lasts below ONLINE_MS, RECENT from ONLINE_MS up to RECENT_MS exclusive, and
        // OFFLINE from RECENT_MS on or when never seen.
        assertEquals(PresenceState.ONLINE, seen(PresenceTracker.ONLINE_MS - 1))
        assertEquals(PresenceState.RECENT, seen(PresenceTracker.ONLINE_MS))
        assertEquals(PresenceState.RECENT, seen(PresenceTracker.RECENT_MS - 1))
        assertEquals(PresenceState.OFFLINE, seen(PresenceTracker.RECENT_MS))
        assertEquals("никогда", PresenceTracker.formatLastSeen(0, now))
        assertEquals("5 мин назад", PresenceTracker.formatLastSeen(now - 5 * 60_000, now))
        // Under 1000 m the distance is given in metres; from 1000 m up it is given in kilometres
        // with a decimal comma.
        assertEquals("999 м", LocationProvider.formatDistance(999f))
        assertEquals("1,5 км", LocationProvider.formatDistance(1500f))
    }
}
