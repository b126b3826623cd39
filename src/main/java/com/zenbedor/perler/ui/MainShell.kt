/*
 * Builds the app's main screen: a scaffold whose bottom bar holds two tab buttons on either side
 * of a centre button, and whose body shows the home feed or the profile according to the tab
 * index. Tab state is hoisted, so the caller passes selectedTab and receives new indices through
 * onTabSelected. Index 0 shows home and 1 shows the profile; any other value places neither.
 * TabButton draws each label in a darker, bold style when it is selected.
 */
package com.zenbedor.perler.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenbedor.perler.navigation.Navigator
import com.zenbedor.perler.navigation.Screen
import com.zenbedor.perler.ui.common.AppTextButton
import com.zenbedor.perler.ui.home.HomeFeedStore
import com.zenbedor.perler.ui.home.HomeScreen
import com.zenbedor.perler.ui.mine.ProfileScreen
import com.zenbedor.perler.ui.theme.PerlerBrand

/**
 * The opt-in covers the experimental invisibleToUser semantics call used below.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun MainShell(
    navigator: Navigator,
    homeFeedStore: HomeFeedStore,
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
    canLoadContent: Boolean = true,
) {
    // With zero content insets, the padding handed to the body comes only from the bottom bar's
    // height, which already includes the navigation bar padding applied inside the bar.
    val contentInsets = WindowInsets(0, 0, 0, 0)

    Scaffold(
        contentWindowInsets = contentInsets,
        bottomBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .background(Color.White)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each tab sends its fixed index to onTabSelected, and the three row children
                // share the width equally through weight(1f).
                TabButton(
                    text = "首页",
                    selected = selectedTab == 0,
                    modifier = Modifier.weight(1f),
                    onClick = { onTabSelected(0) },
                )
                // The centre button does not change the tab; it pushes a Perler screen with a null
                // argument onto the navigator.
                Button(
                    onClick = { navigator.push(Screen.Perler(null)) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = PerlerBrand,
                    ),
                ) {
                    Text("制作", fontWeight = FontWeight.Bold)
                }
                TabButton(
                    text = "我的",
                    selected = selectedTab == 1,
                    modifier = Modifier.weight(1f),
                    onClick = { onTabSelected(1) },
                )
            }
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .padding(padding)
                .consumeWindowInsets(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Home stays composed on other tabs; it is only measured, not placed, and hidden from accessibility.
            Layout(
                content = {
                    HomeScreen(
                        navigator,
                        homeFeedStore,
                        canLoadContent,
                    )
                },
                modifier = Modifier
                    .fillMaxSize()
                    .semantics {
                        // Home is hidden from accessibility only while another tab is active; on
                        // tab 0 its semantics stay exposed.
                        if (selectedTab != 0) {
                            invisibleToUser()
                        }
                    },
            ) { measurables, constraints ->
                val placeable = measurables.single().measure(constraints)
                // The layout reports the measured size even when nothing is placed, so the Box
                // keeps the same size on every tab. single() throws unless HomeScreen emits
                // exactly one layout child.
                layout(placeable.width, placeable.height) {
                    if (selectedTab == 0) {
                        placeable.placeRelative(0, 0)
                    }
                }
            }
            // Unlike home, the profile is composed only while tab 1 is selected, so state it holds
            // with remember is dropped when the user switches away.
            if (selectedTab == 1) {
                ProfileScreen(navigator = navigator)
            }
        }
    }
}

/**
 * Renders one bottom-bar tab as a text button; selection changes only the label's colour and
 * weight, and the click is passed straight through.
 */
@Composable
fun TabButton(
    text: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    AppTextButton(
        onClick = onClick,
        modifier = modifier,
    ) {
        Text(
            text = text,
            color = if (selected) {
                // The colours are ARGB with full alpha: near-black for the selected label and mid
                // gray for an unselected one.
                Color(0xFF222222)
            } else {
                Color(0xFF8A8A8A)
            },
            fontWeight = if (selected) {
                FontWeight.Bold
            } else {
                FontWeight.Normal
            },
        )
    }
}
