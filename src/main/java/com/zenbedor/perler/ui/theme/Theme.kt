/*
 * Wraps composable content in MaterialTheme, choosing a color scheme from the dark-mode flag, the
 * dynamic-color flag and the Android version. Whatever scheme is chosen, its background, surface,
 * surfaceVariant and surfaceTint are then replaced with fixed page colors, so only the remaining
 * roles, such as primary, differ between the sources.
 */
package com.zenbedor.perler.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

private val DarkColorScheme = darkColorScheme(
    primary = PerlerBrand,
    secondary = PurpleGrey80,
    tertiary = Pink80
)

private val LightColorScheme = lightColorScheme(
    primary = PerlerBrand,
    secondary = PurpleGrey40,
    tertiary = Pink40
)

@Composable
fun PerlerTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    // Used for background, surface and surfaceTint alike, so elevated surfaces tinted with it show
    // no color shift.
    val pageColor = if (darkTheme) androidx.compose.ui.graphics.Color(0xFF1C1C1E) else androidx.compose.ui.graphics.Color(0xFFFFFFFF)

    val colorScheme = when {
        // Dynamic schemes need API 31 (S); on older devices the flag is ignored and the static
        // schemes below apply.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }.copy(
        background = pageColor,
        surface = pageColor,
        surfaceVariant = if (darkTheme) androidx.compose.ui.graphics.Color(0xFF2C2C2E) else androidx.compose.ui.graphics.Color(0xFFF2F2F2),
        surfaceTint = pageColor,
    )

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
