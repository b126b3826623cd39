// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizerOptionsInterface (test class
// path only): the parameter type of TextRecognition.getClient. The stand-in recognizer has no
// options, so the interface is empty.
package com.google.mlkit.vision.text

interface TextRecognizerOptionsInterface
