/*
 * Detects faces in camera preview frames with Play Services and reports each one to native code.
 * The base provider calls initialize once on its worker thread and then calls update for each
 * frame after setting the shared frame field. Each detected face becomes a normalized box plus its
 * tracking ID and two Euler angles, sent through NatCamExtended.UpdateFace.
 */
package com.pelmeria.natcamextended;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

public class FaceProvider extends MetadataProvider {

    private FaceDetector detector;

    public FaceProvider (Context context, int format) {
        super(context, format);
    }

    @Override
    public void initialize () {
        // Fast mode with no landmarks or classifications keeps per-frame work small. All faces are
        // reported, not just the most prominent one. Tracking lets getId stay the same for one
        // face across frames.
        detector = new FaceDetector.Builder(context)
            .setMode(FaceDetector.FAST_MODE)
            .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
            .setLandmarkType(FaceDetector.NO_LANDMARKS)
            .setProminentFaceOnly(false)
            .setTrackingEnabled(true)
            .build();
        if (detector == null)
            com.pelmeria.natcam.NatCamUtilities.LogError("Failed to initialize face provider");
    }

    @Override
    public void update () {
        if (detector == null || !detector.isOperational())
            return;
        SparseArray<Face> faces = detector.detect(frame);
        if (faces.size() != 0) {
            com.pelmeria.natcam.NatCamUtilities.LogVerbose("Found "+faces.size()+" faces");
            for (int i = 0, len = faces.size(); i < len; ++i) {
                Face face = faces.valueAt(i);
                // The box's left and top come from the face position, and its right and bottom edges
                // are the position plus the face width and height.
                Rect box = NatCamUtilities.NormalizeRect(new Rect((int)face.getPosition().x, (int)face.getPosition().y, (int)(face.getPosition().x + face.getWidth()), (int)(face.getPosition().y + face.getHeight())));
                // Float coordinates are cut to ints, so size can shift by one pixel: position x
                // 10.7 with width 30.5 gives left 10 and right (int)41.2 = 41, a box width of 31.
                // Euler Z goes to angleX and Euler Y goes to angleY.
                NatCamExtended.UpdateFace(box.left, box.top, box.width(), box.height(), System.currentTimeMillis(), null, face.getId(), face.getEulerZ(), face.getEulerY());
            }
        }
    }
}
