package com.zenbedor.perler.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenbedor.perler.R

/** The Daily feed's first card: art plus a call to draw a random pattern. */
@Composable
fun RandomNoteCardContent() {
    Column {
        Image(
            painterResource(R.drawable.randimg),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(150.dp),
            contentScale = ContentScale.Crop,
        )
        Row(Modifier.padding(horizontal = 10.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("随机抽一张图纸", Modifier.weight(1f), color = Color(0xFF252525), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Image(painterResource(R.drawable.trybtn), contentDescription = "试试手气", modifier = Modifier.size(width = 56.dp, height = 24.dp))
        }
    }
}
