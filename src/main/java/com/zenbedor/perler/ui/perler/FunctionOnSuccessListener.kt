/*
 * Wraps a Kotlin function as a Play services OnSuccessListener that forwards each result.
 */
package com.zenbedor.perler.ui.perler

import com.google.android.gms.tasks.OnSuccessListener

internal class FunctionOnSuccessListener(
    private val function: (Any?) -> Unit,
) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        function(result)
    }
}
