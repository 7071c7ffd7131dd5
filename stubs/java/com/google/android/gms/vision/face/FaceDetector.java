/*
 * This stub is operational only when OpenCV's native library and the cascade at this fixed path
 * both load. Play Services' detector instead reports not operational while its native code is
 * still being downloaded.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Stand-in for Google Play Services' face detector, which isn't served here: OpenCV's frontal-face
 * cascade finds faces in the frame's upright luminance. Of the builder's settings only tracking
 * changes what it does; the others are kept.
 */
public class FaceDetector {

    public static final int FAST_MODE = 0;
    public static final int NO_LANDMARKS = 0;
    public static final int NO_CLASSIFICATIONS = 0;
    private static final String CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml";

    private final CascadeClassifier classifier;
    private final boolean tracking;
    private SparseArray<Face> previous = new SparseArray<>();
    private int nextId;

    private FaceDetector (boolean tracking) {
        this.tracking = tracking;
        CascadeClassifier loaded = null;
        try {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            loaded = new CascadeClassifier(CASCADE);
            if (loaded.empty()) loaded = null;
        } catch (UnsatisfiedLinkError | NoClassDefFoundError ex) { }
        classifier = loaded;
    }

    public boolean isOperational () { return classifier != null; }

    public SparseArray<Face> detect (Frame frame) {
        Mat image = new Mat(frame.getUprightHeight(), frame.getUprightWidth(), CvType.CV_8UC1);
        image.put(0, 0, frame.getUprightLuminance());
        MatOfRect found = new MatOfRect();
        classifier.detectMultiScale(image, found, 1.1, 5, 0, new Size(30, 30), new Size());
        SparseArray<Face> faces = new SparseArray<>();
        for (Rect box : found.toArray()) {
            int id = tracking ? trackedId(box) : nextId++;
            faces.append(id, new Face(id, new PointF(box.x, box.y), box.width, box.height));
        }
        image.release();
        found.release();
        previous = faces;
        return faces;
    }

    // A face keeps the id of the last frame's face whose box holds its centre
    private int trackedId (Rect box) {
        float centerX = box.x + box.width / 2f, centerY = box.y + box.height / 2f;
        for (int i = 0; i < previous.size(); i++) {
            Face face = previous.valueAt(i);
            PointF corner = face.getPosition();
            if (centerX >= corner.x && centerX <= corner.x + face.getWidth() && centerY >= corner.y && centerY <= corner.y + face.getHeight())
                return face.getId();
        }
        return nextId++;
    }

    public static class Builder {

        private int mode, classificationType, landmarkType;
        private boolean prominentFaceOnly, tracking = true;

        public Builder (Context context) { }

        /**
         * These settings are kept but unused. Unlike Play Services, where prominent-face-only
         * returns only the most prominent face, every face the cascade finds comes back here.
         */
        public Builder setMode (int mode) { this.mode = mode; return this; }
        public Builder setClassificationType (int type) { classificationType = type; return this; }
        public Builder setLandmarkType (int type) { landmarkType = type; return this; }
        public Builder setProminentFaceOnly (boolean prominentOnly) { prominentFaceOnly = prominentOnly; return this; }
        public Builder setTrackingEnabled (boolean tracking) { this.tracking = tracking; return this; }

        public FaceDetector build () { return new FaceDetector(tracking); }
    }
}
