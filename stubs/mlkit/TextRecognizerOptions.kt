// Stand-in for ML Kit's com.google.mlkit.vision.text.latin.TextRecognizerOptions (test class path
// only): just DEFAULT_OPTIONS, which RecognizerFactory passes to TextRecognition.getClient.
package com.google.mlkit.vision.text.latin

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class TextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
