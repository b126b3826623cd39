// Stand-in for ML Kit's com.google.mlkit.vision.text.Text (test class path only): the recognised
// text as blocks of lines of words (elements), each with its text and bounding box in pixels of
// the input image.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?, val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?, val elements: List<Element>)
    class Element(val text: String, val boundingBox: Rect?)
}
