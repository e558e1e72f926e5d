/*
 * Holds shared composable lambdas that each render one localized string as a label. Kept as object
 * properties, each lambda is a single instance reused by every caller rather than a new lambda at
 * each call site.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

object ConnectionScreenLambdas {

    /**
     * The RowScope receiver lets this fill any content slot typed RowScope, such as a Button's;
     * the text is fixed white, not taken from the theme.
     */
    val grantAccessLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.grant_access), color = Color.White)
    }

    /**
     * Has no RowScope receiver and keeps the default text color.
     */
    val lanManualLabel: @Composable () -> Unit = { Text(stringResource(R.string.lan_manual_label)) }
    val createGameWaitLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.create_game_wait), color = Color.White, style = MaterialTheme.typography.titleMedium)
    }
    val joinGameLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.join_game), color = Color.White, style = MaterialTheme.typography.titleMedium)
    }
}
