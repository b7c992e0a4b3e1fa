// Stand-in for ML Kit's InputImage (ML Kit is not served by the registries here): holds the bitmap to recognise.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
    public final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Only upright images are handled: the rotation must be 0. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees != 0) throw new IllegalArgumentException("rotation " + rotationDegrees + " not handled");
        return new InputImage(bitmap);
    }
}
