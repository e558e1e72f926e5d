/*
 * Holds the game screen's button labels as top-level composable lambdas, each created once and
 * reused wherever it is passed. Every lambda takes an unused RowScope parameter, so it fits a
 * button's `RowScope.() -> Unit` content slot. Each one draws a single string resource in white,
 * and the larger labels also use the titleMedium typography.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

// Shared button label contents of the game screen, each kept as a single
// composable lambda instance.

internal val resignButtonLabel = @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.resign),
        color = Color.White
    )
}

/**
 * Uses the full back_to_menu string in titleMedium, unlike the short labels further down.
 */
internal val backToMenuButtonLabel = @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.back_to_menu),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * Same string as gameOverBackToMenuButtonLabel, kept as its own instance.
 */
internal val backToMenuShortButtonLabel = @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.back_to_menu_short),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * The accept and decline rematch labels share one style, so they match when shown side by side.
 */
internal val rematchAcceptButtonLabel = @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.rematch_accept),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

internal val rematchDeclineButtonLabel = @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.rematch_decline),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * Passes no style, so the text keeps the text style the enclosing button provides.
 */
internal val chatButtonLabel = @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.chat_button),
        color = Color.White
    )
}

/**
 * Uses the generic accept string rather than rematch_accept.
 */
internal val acceptButtonLabel = @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.accept),
        color = Color.White
    )
}

internal val declineButtonLabel = @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.decline),
        color = Color.White
    )
}

internal val playAgainButtonLabel = @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.play_again),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

internal val rematchOfferButtonLabel = @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.rematch_offer),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}

/**
 * Uses the same resource, color and style as backToMenuShortButtonLabel, so the two look the same,
 * but they are separate objects that never compare equal by reference.
 */
internal val gameOverBackToMenuButtonLabel = @Composable { _: RowScope ->
    Text(
        text = stringResource(id = R.string.back_to_menu_short),
        color = Color.White,
        style = MaterialTheme.typography.titleMedium
    )
}
