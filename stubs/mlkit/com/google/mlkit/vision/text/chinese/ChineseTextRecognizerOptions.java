// Stand-in for ML Kit's Chinese text recognizer options (ML Kit is not served by the registries here): selects
// tesseract's simplified Chinese model.
package com.google.mlkit.vision.text.chinese;

public final class ChineseTextRecognizerOptions {
    public final String tesseractLanguage = "chi_sim";

    private ChineseTextRecognizerOptions() {}

    public static final class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
