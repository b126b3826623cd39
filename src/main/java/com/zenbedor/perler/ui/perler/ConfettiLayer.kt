package com.zenbedor.perler.ui.perler

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.random.Random

private val confettiColors = listOf(Color(0xFFFF5A5F), Color(0xFFFFC542), Color(0xFF3DD598), Color(0xFF4B9BFF), Color(0xFFB36BFF))

/**
 * Falling confetti over the finished pattern. It lasts as long as the delay before the screen goes
 * back (backAfterDelay), so the celebration ends as the screen closes.
 */
@Composable
internal fun ConfettiLayer() {
    val particles = remember {
        List(90) {
            ConfettiParticle(Random.nextFloat(), Random.nextFloat() * 0.4f, Random.nextFloat() - 0.5f,
                0.7f + Random.nextFloat() * 0.6f, Random.nextFloat() * 360f, confettiColors.random())
        }
    }
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) { progress.animateTo(1f, tween(1800, easing = LinearEasing)) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            particles.forEach { p ->
                // Each piece starts after its delay and falls the rest of the time at its own speed.
                val t = ((progress.value - p.delayFraction) / (1f - p.delayFraction)).coerceIn(0f, 1f)
                val x = size.width * (p.xFraction + p.drift * 0.3f * t)
                val y = -20f + (size.height + 40f) * t * p.speed
                rotate(p.rotation + t * 720f, Offset(x, y)) { drawRect(p.color, Offset(x - 8f, y - 4f), Size(16f, 8f)) }
            }
        }
        Text("恭喜完成！", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Color(0xFFFF5A5F))
    }
}
