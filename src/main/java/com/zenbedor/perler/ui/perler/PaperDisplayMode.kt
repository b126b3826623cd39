/*
 * Display modes, each with a user-facing title.
 */
package com.zenbedor.perler.ui.perler

enum class PaperDisplayMode(val title: String) {
    Original("原图"),
    Recognized("识别图"),
}
