/*
 * Holds one shared composable lambda for a RowScope content slot that renders the mesh join-game
 * string in fixed white.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R

object FriendsScreenLambdas {

    val meshJoinGameLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_join_game), color = Color.White)
    }
}
