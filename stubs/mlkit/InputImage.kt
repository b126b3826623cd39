// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (test class path only): holds
// the bitmap handed to InputImage.fromBitmap for the stand-in TextRecognizer.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
