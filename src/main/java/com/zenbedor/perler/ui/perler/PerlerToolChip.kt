/*
 * Draws a rounded text chip that acts as a button and, when a caller passes selected, as an on/off
 * switch shown with inverted colours.
 */
package com.zenbedor.perler.ui.perler

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One small text button of the tool bars; [selected] marks a switch that is on. */
@Composable
internal fun PerlerToolChip(text: String, selected: Boolean = false, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The background comes before clickable and the padding after it, so the whole padded,
    // coloured area takes taps; maxLines = 1 keeps every chip one line tall in the scrolling tool
    // rows.
    Text(
        text,
        modifier
            .background(if (selected) Color(0xFF222222) else Color(0xFFF0F0F0), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .semantics { this.selected = selected }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = if (selected) Color.White else Color(0xFF222222),
        fontSize = 13.sp,
        maxLines = 1,
    )
}
