package com.zenbedor.perler.ui.perler

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One group chip of the correction screen: colour dot, "label (count)", dark when selected.
 * Buckets pass a double-click (rename); 未分类 cannot be renamed and keeps the no-op.
 */
@OptIn(ExperimentalFoundationApi::class) // combinedClickable gives the double tap that renames
@Composable
internal fun BucketSelector(
    label: String,
    count: Int,
    color: Color,
    isSelected: Boolean,
    onClick: () -> Unit,
    onDoubleClick: () -> Unit = BucketSelectorNoOp,
) {
    Row(
        Modifier
            .padding(4.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (isSelected) Color(0xFF222222) else Color(0xFFF2F2F2))
            .combinedClickable(onClick = onClick, onDoubleClick = onDoubleClick)
            .semantics { selected = isSelected }
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(14.dp).clip(CircleShape).background(color).border(1.dp, Color(0x33000000), CircleShape))
        Spacer(Modifier.width(6.dp))
        Text("$label ($count)", color = if (isSelected) Color.White else Color(0xFF222222), fontSize = 14.sp, maxLines = 1)
    }
}
