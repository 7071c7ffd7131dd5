/*
 * Runs NatCam's static API under Robolectric against UnityHost's two simulated cameras: camera 0
 * faces back and has a torch among its flash modes, and camera 1 faces front with no flash. Each
 * test starts a fresh host and stops it afterwards, which releases the camera and runs the render
 * event that frees the renderer. The tests cover the queries on each camera, settings made while
 * closed and kept after opening, settings that take effect at once on an open camera, the
 * orientation bits, the permission check and verbose logging.
 */
package com.pelmeria.natcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * Declares the cameras again and clears Unity's messages, so no test sees another's state.
     */
    @Before public void setUp () { UnityHost.start(); }

    @After public void tearDown () {
        UnityHost.stop();
    }

    @Test public void queriesDescribeEachCamera () {
        assertTrue(NatCam.isRearFacing(0));
        assertFalse(NatCam.isRearFacing(1));
        assertTrue(NatCam.isFlashSupported(0) && NatCam.isTorchSupported(0));
        assertFalse(NatCam.isFlashSupported(1) || NatCam.isTorchSupported(1));
        // The host declares no zoom for camera 0, and the class exposes no default zoom support.
        assertFalse(NatCam.isZoomSupported(0));
        assertEquals(-6, NatCam.minExposureBias(0), 0);
        assertEquals(6, NatCam.maxExposureBias(0), 0);
        assertArrayEquals(new int[] { 640, 480 }, NatCam.getPreviewResolution(0));
        assertArrayEquals(new int[] { 1280, 960 }, NatCam.getPhotoResolution(0));
        // The host sets the range to 10000 to 30000, and 30000 / 1000 gives 30.
        assertEquals(30, NatCam.getFramerate(0), 0);
        // By the constructor's mapping, 1 means camera 1 starts in auto focus.
        assertEquals(1, NatCam.getFocusMode(1));
        // Camera 1 has no flash mode, so the null value maps to 0.
        assertEquals(0, NatCam.getFlash(1));
        assertEquals(1, NatCam.getZoom(1), 0);
        // Exposure and torch are read from the active camera, which the first query opens
        assertEquals(0, NatCam.getExposure(0), 0);
        assertEquals(0, NatCam.getExposureMode(0));
        assertEquals(0, NatCam.getTorch(0));
        // Confirms that the exposure query above made camera 0 the active one.
        assertEquals(0, NatCam.getCamera().getIndex());
        assertEquals(0, NatCam.getExposure(1), 0);
    }

    /**
     * Every value is set while camera 1 is closed. Asking for 300 x 250 gives 320 x 240, 790 x 590
     * gives a width of 800, 14 frames per second picks the range whose top is 15000, and the bias
     * is clamped to the minimum of -6.
     */
    @Test public void settingsMadeBeforeOpenHoldAfterIt () {
        NatCam.setPreviewResolution(1, 300, 250);
        NatCam.setPhotoResolution(1, 790, 590);
        NatCam.setFramerate(1, 14);
        NatCam.setExposure(1, -9.7f);
        NatCam.setCamera(1);
        Camera.Parameters params = NatCam.getCamera().getCamera().getParameters();
        assertEquals(320, params.getPreviewSize().width);
        assertEquals(240, params.getPreviewSize().height);
        assertEquals(800, params.getPictureSize().width);
        int[] range = new int[2];
        params.getPreviewFpsRange(range);
        // 15000 thousandths is 15 frames per second.
        assertEquals(15000, range[1]);
        assertEquals(-6, params.getExposureCompensation());
        assertArrayEquals(new int[] { 320, 240 }, NatCam.getPreviewResolution(1));
        assertEquals(15, NatCam.getFramerate(1), 0);
        assertEquals(-6, NatCam.getExposure(1), 0);
    }

    @Test public void settingsOnAnOpenCameraTakeEffectAtOnce () {
        NatCam.setCamera(0);
        Camera.Parameters params = NatCam.getCamera().getCamera().getParameters();
        // Edits the parameters object that the test then reads back, so it expects NatCam's later
        // changes to land in this same object.
        params.set("auto-exposure-lock-supported", "true");
        params.set("zoom-supported", "true");
        params.set("zoom-ratios", "100,150,200");
        NatCam.setTorch(0, 1);
        assertEquals(1, NatCam.getTorch(0));
        NatCam.setTorch(0, 0);
        // With the torch off again, flash mode 1 is sent as on, and the torch reads 0.
        NatCam.setFlash(0, 1);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, params.getFlashMode());
        assertEquals(0, NatCam.getTorch(0));
        NatCam.setExposureMode(0, 1);
        assertEquals(1, NatCam.getExposureMode(0));
        NatCam.setZoom(0, 1.6f);
        // 1.6 is nearest to 150 among 100, 150 and 200, which is step 1.
        assertEquals(1, params.getZoom());
        NatCam.setFocus(0, 0.75f, 0.5f);
        // x 0.75 maps to a centre of 500, so the area spans 400 to 600.
        assertEquals(400, params.getFocusAreas().get(0).rect.left);
        assertEquals(600, params.getFocusAreas().get(0).rect.right);
    }

    @Test public void orientationKeepsTheRearCameraFlag () {
        NatCam.setCamera(0);
        NatCam.setOrientation((byte)3);
        // Rear camera, so 3 (two quarter turns) gains bit 3 and becomes 11.
        assertEquals(11, NatCam.getOrientation());
        // A photo is turned a half turn from the preview
        assertEquals(8, NatCam.getPhotoOrientation());
        NatCam.setOrientation((byte)1);
        assertEquals(15, NatCam.getPhotoOrientation());
        NatCam.setCamera(1);
        // Camera 1 faces front, so bit 3 is not set.
        assertEquals(1, NatCam.getOrientation());
    }

    @Test public void hasPermissionsFollowsTheCameraPermission () {
        // No camera permission is granted when the activity starts.
        assertFalse(NatCam.hasPermissions());
        shadowOf(UnityPlayer.currentActivity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(NatCam.hasPermissions());
    }

    @Test public void verboseModeTurnsVerboseLoggingOnAndOff () {
        NatCam.setVerboseMode(true);
        // Calls the host's resume hook by reflection; with verbose mode on, this writes one line
        // under the NatCam tag.
        ReflectionHelpers.callStaticMethod(NatCam.class, "onPause", ClassParameter.from(boolean.class, false));
        assertEquals(1, ShadowLog.getLogsForTag("NatCam").size());
        NatCam.setVerboseMode(false);
        ReflectionHelpers.callStaticMethod(NatCam.class, "onPause", ClassParameter.from(boolean.class, false));
        // The count stays at 1, so with verbose mode off the same call adds no line.
        assertEquals(1, ShadowLog.getLogsForTag("NatCam").size());
    }
}
