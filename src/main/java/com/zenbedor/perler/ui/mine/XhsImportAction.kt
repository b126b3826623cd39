package com.zenbedor.perler.ui.mine

import androidx.compose.runtime.MutableState

/** Menu action that raises the flag ProfileScreen reads to compose the import overlay. */
internal fun xhsImportAction(showXhsImport: MutableState<Boolean>): () -> Unit = { showXhsImport.value = true }
