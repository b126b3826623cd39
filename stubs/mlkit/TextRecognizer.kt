// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizer (test class path only): only
// process(InputImage), answering through a Play Services Task as ML Kit does.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
}
