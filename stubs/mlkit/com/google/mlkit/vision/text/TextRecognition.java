// Stand-in for ML Kit's TextRecognition (ML Kit is not served by the registries here).
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        return new TextRecognizer(options.tesseractLanguage);
    }
}
