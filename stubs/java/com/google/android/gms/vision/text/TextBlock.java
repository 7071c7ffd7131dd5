package com.google.android.gms.vision.text;

import android.graphics.Rect;

/**
 * Stand-in for Google Play Services' TextBlock, which isn't served here: a block of text that
 * TextRecognizer's stand-in read, its lines separated by line breaks.
 */
public class TextBlock {

    private final String value;
    private final Rect boundingBox;

    public TextBlock (String value, Rect boundingBox) {
        this.value = value;
        this.boundingBox = boundingBox;
    }

    public String getValue () { return value; }
    public Rect getBoundingBox () { return boundingBox; }
}
