/*
 * Java side of a native camera plugin. It saves captured photos on a background thread, and it
 * feeds preview frames to barcode, face and text providers whose results go to native methods. The
 * static initializer starts the save thread and loads the native library before any method runs.
 * setDetection attaches or detaches one shared preview callback on every camera. The callback
 * creates the providers on its first frame and then passes each frame to all of them. Album saves
 * read the static albumName, so setAlbumName must be called before saving in album mode.
 */
package com.pelmeria.natcamextended;

import android.content.ContentValues;
import android.content.Context;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;
import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.NatCamDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class NatCamExtended {

    private static HandlerThread saveThread;
    private static Handler saveHandler;
    private static MetadataProvider[] providers;
    private static String albumName;

    static {
        NatCamExtended.initializeSaveThread();
        // Supplies the native Update methods declared below; if loading fails, class
        // initialization fails and no method here is usable.
        System.loadLibrary("NatCamExtended");
    }

    private static void initializeSaveThread () {
        // The null check keeps a second call from starting another thread and replacing the
        // handler.
        if (saveThread == null) {
            saveThread = new HandlerThread("NatCamSaveThread", 9);
            saveThread.start();
            saveHandler = new Handler(saveThread.getLooper());
        }
    }

    public static void setDetection (boolean state) {
        // Every camera gets the same callback. Passing null removes it, which stops frames from
        // reaching the providers.
        for (int cameraID = 0; cameraID < NatCamDevice.getCount(); cameraID++)
            NatCamDevice.getCamera(cameraID).setPreviewCallback(state ? MetadataCallback : null);
    }

    /**
     * Mode 2 inserts into the gallery and mode 4 writes a file in the album folder. Any other mode
     * writes nothing and never calls UpdateSave. Orientation counts quarter turns, so 3 is stored
     * as 270 degrees, and 0 leaves the column unset.
     */
    public static void savePhoto (final byte[] photo, final int mode, final int orientation, final int callbackID) {
        // The activity is read on the calling thread, at call time, not later on the save thread.
        final Context context = UnityPlayer.currentActivity;
        saveHandler.post(new Runnable() {
            public void run () {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                if (orientation != 0)
                    cv.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation * 90);

                try {
                    // Gallery mode
                    if (mode == 2) {
                        // The insert creates a new media row and returns its URI; the JPEG bytes
                        // are then written through that URI.
                        Uri path = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                        try (OutputStream stream = context.getContentResolver().openOutputStream(path)) {
                            stream.write(photo, 0, photo.length);
                        }
                        UpdateSave(2, path.toString(), callbackID);
                        com.pelmeria.natcam.NatCamUtilities.LogVerbose("NatCam: Saved photo to gallery: "+path.toString());
                    }

                    // Album mode
                    if (mode == 4) {
                        // The folder sits under the external storage root; mkdirs creates missing
                        // parents and leaves an existing folder as it is.
                        File albumPath = new File(Environment.getExternalStorageDirectory().toString() + "/" + albumName);
                        albumPath.mkdirs();
                        // Millisecond precision in the name keeps two saves in the same second
                        // from sharing a file.
                        File file = new File(albumPath, "photo_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(new Date()) + ".jpg");
                        try (OutputStream stream = new FileOutputStream(file)) {
                            stream.write(photo, 0, photo.length);
                        }
                        // Pointing the DATA column at the written file lets the media store index
                        // the album photo.
                        cv.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
                        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                        UpdateSave(4, file.getAbsolutePath(), callbackID);
                        com.pelmeria.natcam.NatCamUtilities.LogVerbose("NatCam: Saved photo to album: "+file.getAbsolutePath());
                    }
                } catch (Exception ex) {
                    // Any failure in either mode lands here, including a null URI from insert or a
                    // write error.
                    ex.printStackTrace();
                    // The game still hears of the save, with no path
                    UpdateSave(mode, null, callbackID);
                }
            }
        });
    }

    public static void setAlbumName (String albumName) {
        NatCamExtended.albumName = albumName;
    }

    /**
     * Gives milliseconds elapsed since frameTime, so it only makes sense for a frameTime from
     * currentTimeMillis, like the timestamps the providers send: a frame at 1000 read at 1250
     * gives 250.
     */
    public static long getMetadataTime (long frameTime) {
        return System.currentTimeMillis() - frameTime;
    }

    public static boolean supportsMetadata () {
        final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int state = api.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        boolean supported = true;
        // A result of false requires both a non-success state and a user-resolvable error; in that
        // case a notification is shown. Any other failure state still returns true.
        if (state != ConnectionResult.SUCCESS && api.isUserResolvableError(state)) {
            api.showErrorNotification(UnityPlayer.currentActivity, state);
            com.pelmeria.natcam.NatCamUtilities.LogError("Barcode and face detection disabled because Play Services is unavailable with reason: "+state);
            supported = false;
        }
        return supported;
    }

    /*
     * Native Methods
     */
    public static native void UpdateFace (float posX, float posY, float sizeX, float sizeY, long timestamp, ByteBuffer data, int trackingID, float angleX, float angleY);
    public static native void UpdateBarcode (float posX, float posY, float sizeX, float sizeY, long timestamp, ByteBuffer data, String payload, int format);
    public static native void UpdateText (float posX, float posY, float sizeX, float sizeY, long timestamp, ByteBuffer data, String payload);
    /**
     * Called once per gallery or album save, with the path null when the save failed.
     */
    private static native void UpdateSave (int mode, String path, int callbackID);

    /*
     * Camera Preview Callback
     */
    private static Camera.PreviewCallback MetadataCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame (byte[] data, Camera camera) {
            // Frames that arrive while NatCam has no active camera are ignored.
            if (NatCam.getCamera() == null)
                return;
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            int width = NatCam.getCamera().getPreviewWidth();
            int height = NatCam.getCamera().getPreviewHeight();
            int format = NatCam.getCamera().getFormat();
            int orientation = NatCamUtilities.GetMetadataOrientation(NatCam.getOrientation());
            // The providers are created only once and shared by all cameras, so the context and
            // pixel format from the first frame are kept afterwards. Each provider runs its own
            // worker thread.
            providers = providers == null ? new MetadataProvider[] { new BarcodeProvider(context, format), new FaceProvider(context, format), new TextProvider(context, format) } : providers;
            // All three providers receive the same data array.
            for (MetadataProvider provider : providers)
                provider.onFrame(data, width, height, orientation);
        }
    };
}
