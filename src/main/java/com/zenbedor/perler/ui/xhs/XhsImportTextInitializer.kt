/*
 * Each call creates a new mutable string state that starts empty.
 */
package com.zenbedor.perler.ui.xhs

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object XhsImportTextInitializer : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("")

}
