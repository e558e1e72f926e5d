package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

// Shared button label contents of the game screen, each kept as a single
// composable lambda instance under a fixed key.

internal val resignButtonLabel = composableLambdaInstance(
    key = 1259908264,
    tracked = false
) @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.resign),
        color = Color.White
    )
}

/**
 * The ": RowScope" parameter lets each lambda serve as a Button content slot, which runs inside a
 * RowScope. The scope is ignored because the label is a single Text.
 */
internal val backToMenuButtonLabel = composableLambdaInstance(key = 1688803896, tracked = false) @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.back_to_menu),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * Same string as gameOverBackToMenuButtonLabel. It is kept as its own instance because each lambda
 * needs a distinct key, so two call sites must not share one key.
 */
internal val backToMenuShortButtonLabel = composableLambdaInstance(key = 77891540, tracked = false) @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.back_to_menu_short),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

internal val rematchAcceptButtonLabel = composableLambdaInstance(key = 1186691688, tracked = false) @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.rematch_accept),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

internal val rematchDeclineButtonLabel = composableLambdaInstance(
    key = 1040006438,
    tracked = false
) @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.rematch_decline),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * The chat, accept and decline labels set no style, so they take the text style the enclosing
 * button provides rather than titleMedium.
 */
internal val chatButtonLabel = composableLambdaInstance(key = 1643866844, tracked = false) @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.chat_button),
        color = Color.White
    )
}

internal val acceptButtonLabel = composableLambdaInstance(
    key = 1524884098,
    tracked = false
) @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.accept),
        color = Color.White
    )
}

internal val declineButtonLabel = composableLambdaInstance(
    key = 1640067844,
    tracked = false
) @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.decline),
        color = Color.White
    )
}

/**
 * Negative keys are valid Int values, and only uniqueness among these instances matters. Changing
 * a key makes the runtime treat the lambda as a different group, so its slot state is dropped on
 * recomposition.
 */
internal val playAgainButtonLabel = composableLambdaInstance(key = -456142044, tracked = false) @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.play_again),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * tracked = false means the instance does not record its own recompose scope. Because the body
 * reads no captured state, only the resource and the theme, there is nothing for it to track.
 */
internal val rematchOfferButtonLabel = composableLambdaInstance(key = -2124397391, tracked = false) @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.rematch_offer),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

internal val gameOverBackToMenuButtonLabel = composableLambdaInstance(key = 1685362827, tracked = false) @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.back_to_menu_short),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}
