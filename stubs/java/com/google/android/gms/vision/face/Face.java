package com.google.android.gms.vision.face;

import android.graphics.PointF;

/**
 * Stand-in for Google Play Services' Face, which isn't served here: a face that FaceDetector's
 * stand-in found. The cascade behind it can't tell a face's angles, so they are 0.
 */
public class Face {

    private final int id;
    private final PointF position;
    private final float width, height;

    public Face (int id, PointF position, float width, float height) {
        this.id = id;
        this.position = position;
        this.width = width;
        this.height = height;
    }

    public int getId () { return id; }
    /** The top-left corner */
    public PointF getPosition () { return position; }
    public float getWidth () { return width; }
    public float getHeight () { return height; }
    public float getEulerY () { return 0; }
    public float getEulerZ () { return 0; }
}
