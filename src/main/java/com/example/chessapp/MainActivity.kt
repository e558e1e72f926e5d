/*
 * Runs the whole app in one activity. It opens the profile and friends stores, starts the mesh
 * service, then shows a Compose tree whose current screen is a saved enum that the start menu's
 * buttons and the back key switch between. One GameViewModel, scoped to the activity, backs every
 * screen. A game started from the menu, by hosting or by joining is therefore the same state the
 * game screen then reads. The chosen time control is kept beside the screen and passed into each
 * game start.
 */
package com.example.chessapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.screens.ConnectionScreen
import com.example.chessapp.ui.screens.FriendsScreen
import com.example.chessapp.ui.screens.GameScreen
import com.example.chessapp.ui.theme.ChessTheme
import com.example.chessapp.viewmodel.GameViewModel

class MainActivity : ComponentActivity() {
    private val viewModel: GameViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The stores are set up before MeshService.start, because starting the mesh wires the
        // transports to a sync responder that reads the profile's user id, and ProfileStore.get
        // fails until init has run.
        ProfileStore.init(this)
        FriendsStore.init(this)
        MeshService.start(this)
        setContent { ChessTheme { App(viewModel) } }
    }
}

private enum class Screen { START, GAME, FRIENDS, NETWORK }

/**
 * Time controls are in milliseconds: 5 minutes, 10 minutes, then the view model's no-limit value.
 * The first entry is the default choice.
 */
private val TIME_CONTROLS = listOf(5 * 60_000L, 10 * 60_000L, GameViewModel.NO_LIMIT_MS)

@Composable
private fun App(viewModel: GameViewModel) {
    // Both values use rememberSaveable, so the current screen and the chosen time survive rotation
    // and activity recreation.
    var screen by rememberSaveable { mutableStateOf(Screen.START) }
    var timeMillis by rememberSaveable { mutableLongStateOf(TIME_CONTROLS[0]) }
    // Leaving the game screen in any way leaves a network game too, so the opponent is told.
    val leaveGame = {
        viewModel.leaveNetworkGame()
        screen = Screen.START
    }
    val join = { address: String, isBluetooth: Boolean ->
        viewModel.joinNetworkGame(address, isBluetooth)
        screen = Screen.GAME
    }
    // Starts a game through the given call and only then switches to the game screen, so the
    // screen opens on the new game's state.
    fun play(start: () -> Unit) {
        start()
        screen = Screen.GAME
    }
    // Back is disabled on the start screen, so the system handles it there. On every other screen
    // it returns to start through leaveGame.
    BackHandler(enabled = screen != Screen.START) { leaveGame() }
    when (screen) {
        Screen.START -> Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            Text(stringResource(R.string.app_name), color = Color.White, style = MaterialTheme.typography.headlineLarge)
            Text(stringResource(R.string.time_control), color = Color.White)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (t in TIME_CONTROLS) {
                    // The label shows the no-limit text for any value at or above NO_LIMIT_MS, and
                    // whole minutes otherwise: 600_000 ms shows 10.
                    FilterChip(selected = t == timeMillis, onClick = { timeMillis = t }, label = {
                        Text(
                            if (t >= GameViewModel.NO_LIMIT_MS) stringResource(R.string.time_no_limit)
                            else stringResource(R.string.time_minutes, t / 60_000)
                        )
                    })
                }
            }
            // Each entry pairs a label resource with its action. Only the first two start a game;
            // the other two just switch screens.
            val buttons = listOf(
                R.string.start_vs_ai to { play { viewModel.startVsAi(timeMillis) } },
                R.string.start_local to { play { viewModel.startLocal(timeMillis) } },
                R.string.start_network to { screen = Screen.NETWORK },
                R.string.friends_title to { screen = Screen.FRIENDS },
            )
            for ((label, onClick) in buttons) {
                GlassButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(stringResource(label)) }
            }
        }
        Screen.GAME -> GameScreen(viewModel, onExit = leaveGame)
        // The friends screen hands back an address and a Bluetooth flag, and join asks the view
        // model to join before switching to the game screen.
        Screen.FRIENDS -> FriendsScreen(onBack = leaveGame, onJoinGame = join)
        // Hosting starts the game at once with the chosen time. Joining by typed address always
        // passes false for isBluetooth, while the friends screen passes its own flag.
        Screen.NETWORK -> ConnectionScreen(
            onBack = leaveGame,
            onCreateGame = { play { viewModel.hostNetworkGame(timeMillis) } },
            onJoin = { join(it, false) },
        )
    }
}
