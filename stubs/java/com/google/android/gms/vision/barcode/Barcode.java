package com.google.android.gms.vision.barcode;

import android.graphics.Rect;

/**
 * Stand-in for Google Play Services' Barcode, which isn't served here: a code that
 * BarcodeDetector's stand-in found.
 */
public class Barcode {

    public String rawValue;
    public int format;
    private final Rect boundingBox;

    public Barcode (String rawValue, int format, Rect boundingBox) {
        this.rawValue = rawValue;
        this.format = format;
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox () { return boundingBox; }
}
