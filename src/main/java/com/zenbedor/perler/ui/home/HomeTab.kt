package com.zenbedor.perler.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenbedor.perler.data.HomeCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One category tab; a tap scrolls the pager, and the pager's page decides which tab is selected. */
@Composable
fun HomeTab(
    index: Int,
    category: HomeCategory,
    categories: List<HomeCategory>,
    scope: CoroutineScope,
    pagerState: PagerState,
    selected: HomeCategory,
) {
    val isSelected = categories.getOrNull(index) == selected
    Text(
        category.title,
        modifier = Modifier
            .clickable { scope.launch { pagerState.animateScrollToPage(index) } }
            .padding(vertical = 8.dp),
        color = if (isSelected) Color(0xFF222222) else Color(0xFF8A8A8A),
        fontSize = if (isSelected) 18.sp else 15.sp,
        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
    )
}
