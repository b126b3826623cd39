package com.zenbedor.perler.ui.mine

import com.zenbedor.perler.navigation.Navigator
import com.zenbedor.perler.navigation.Screen

/** Menu action that opens the feedback form over the current screen. */
internal fun feedbackAction(navigator: Navigator): () -> Unit = { navigator.push(Screen.Feedback) }
