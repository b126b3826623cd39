package com.zenbedor.perler.ui.common

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The icons the app draws through AppIcon. */
object AppIcons {
    val Search: ImageVector get() = Icons.Filled.Search
    val Clear: ImageVector get() = Icons.Filled.Cancel
    val Loader: ImageVector get() = Icons.Filled.Autorenew
    val Delete: ImageVector get() = Icons.Outlined.Delete
}

@Composable
fun AppIcon(icon: ImageVector, contentDescription: String?, size: Dp = 24.dp, tint: Color = Color(0xFF8A8A8E)) {
    Icon(icon, contentDescription, Modifier.size(size), tint = tint)
}
