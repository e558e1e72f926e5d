/*
 * The screen for starting a network game. One button asks for location and Bluetooth permissions
 * and restarts the mesh once they are answered. Another creates a game and waits for an opponent,
 * and a field with a button joins by a typed address. AvatarCircle shows a base64 image cropped to
 * a circle, or a plain green circle when there is none.
 */
package com.example.chessapp.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.mesh.MeshService
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.decodeChatImage
import com.example.chessapp.ui.theme.chessGreen

@Composable
fun ConnectionScreen(onBack: () -> Unit, onCreateGame: () -> Unit, onJoin: (String) -> Unit) {
    val context = LocalContext.current
    // Saveable, so the typed address survives configuration changes. Every edit is trimmed, so
    // surrounding spaces never reach onJoin.
    var address by rememberSaveable { mutableStateOf("") }
    // Bluetooth discovery needs these, so the mesh starts again once they are answered.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        MeshService.restart(context)
    }
    GlassScaffold(title = stringResource(R.string.start_network), onBack = onBack) {
        // The launcher's callback runs whatever the answers are, so the mesh restarts even when
        // some permissions are denied.
        GlassOutlinedButton(
            onClick = {
                permissions.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE
                    )
                )
            },
            modifier = Modifier.fillMaxWidth(),
            content = ConnectionScreenLambdas.grantAccessLabel,
        )
        GlassButton(onClick = onCreateGame, modifier = Modifier.fillMaxWidth(), content = ConnectionScreenLambdas.createGameWaitLabel)
        OutlinedTextField(
            value = address,
            onValueChange = { address = it.trim() },
            label = ConnectionScreenLambdas.lanManualLabel,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Enabled only once the trimmed address is non-empty.
        GlassButton(
            onClick = { onJoin(address) },
            enabled = address.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
            content = ConnectionScreenLambdas.joinGameLabel,
        )
    }
}

@Composable
fun AvatarCircle(avatarBase64: String?, size: Dp, modifier: Modifier = Modifier) {
    // Keyed on the string, so decoding reruns only when the string changes. A null or undecodable
    // string falls back to the green circle.
    val bitmap = remember(avatarBase64) { avatarBase64?.let { decodeChatImage(it) } }
    if (bitmap != null) {
        Image(
            bitmap.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop,
            modifier = modifier.size(size).clip(CircleShape)
        )
    } else {
        Box(modifier.size(size).clip(CircleShape).background(chessGreen))
    }
}
