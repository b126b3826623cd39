/*
 * Singleton factory that asks ML Kit's TextRecognition for a Latin-script recognizer client with
 * default options each time it is invoked.
 */
package com.zenbedor.perler.ui.perler

import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object RecognizerFactory  : () -> TextRecognizer {
    override fun invoke(): TextRecognizer {
        return TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }
}
