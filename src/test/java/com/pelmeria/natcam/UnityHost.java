package com.pelmeria.natcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

/**
 * Plays Unity's part for the example and the tests: the activity, the device's cameras and the
 * render thread's frames.
 */
public final class UnityHost {

    /**
     * Declares a back camera (0) with a torch and a front camera (1) without a flash, and sets
     * Unity's current activity.
     */
    public static void start () {
        // Sets camera parameters before NatCam reads them, since each device reads a camera's
        // parameters once when it is made.
        for (int index = 0; index < 2; index++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = index == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(index, info);
            Camera camera = Camera.open(index);
            Camera.Parameters params = camera.getParameters();
            // The upper end, 30000, is read as 30 fps.
            params.set("preview-fps-range", "10000,30000");
            if (index == 0) shadowOf(params).setSupportedFlashModes("auto", "on", "off", "torch");
            else {
                // Removing both makes flash and torch unsupported on camera 1 and its flash read
                // as 0.
                params.remove("flash-mode-values");
                params.remove("flash-mode");
            }
            camera.release();
        }
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Leftover messages from an earlier test would otherwise satisfy takeMessage.
        synchronized (UnityPlayer.messages) { UnityPlayer.messages.clear(); }
    }

    /**
     * Releases the camera and runs the render event that releases the renderer.
     */
    public static void stop () {
        // The renderer is released on the render event that follows NatCam.release.
        NatCam.release();
        NatCamRenderDispatch.RenderEvent();
    }

    /**
     * Runs the game's frames, each handing on the camera's signals and then Unity's render event,
     * until the game receives a message for the method; null when none comes within 500 frames.
     */
    public static String renderUntil (String method) throws InterruptedException {
        for (int frame = 0; frame < 500; frame++) {
            // Runs what was posted to the main looper before the render event runs the queued GL
            // work.
            shadowOf(Looper.getMainLooper()).idle();
            NatCamRenderDispatch.RenderEvent();
            String message = UnityPlayer.takeMessage(method, 10);
            if (message != null) return message;
        }
        return null;
    }
}
