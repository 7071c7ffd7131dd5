/*
 * Covers the preview path under Robolectric. setUp opens camera 0 unturned, plays it and runs
 * render frames until the first UpdatePreview message arrives, so each test starts with a running
 * preview. Tests push frames through the simulated camera's preview callback and read messages of
 * the form texture id, width and height. They also switch cameras, pause, release, suspend and
 * resume through the reflective onPause hook, and capture a photo. Work on the render thread is
 * driven by calling RenderEvent directly, and work on the camera thread is awaited by polling.
 */
package com.pelmeria.natcam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    @Before public void setUp () throws Exception {
        UnityHost.start();
        NatCam.setCamera(0);
        NatCam.setOrientation((byte)0);
        NatCam.play();
        assertNotNull(UnityHost.renderUntil("UpdatePreview"));
    }

    @After public void tearDown () {
        UnityHost.stop();
    }

    // Waits up to 5 seconds for what the camera thread does
    private static boolean waitFor (BooleanSupplier condition) throws InterruptedException {
        // 500 tries 10 ms apart; the condition is checked once more at the end, so a late success
        // still counts.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        return condition.getAsBoolean();
    }

    @Test public void playSendsFramesToTheGame () throws Exception {
        assertTrue(NatCam.isPlaying());
        // The bytes are not examined; any callback makes a frame go to the game.
        shadowOf(NatCam.getCamera().getCamera()).invokePreviewCallback(new byte[0]);
        String[] frame = UnityHost.renderUntil("UpdatePreview").split(" ");
        // The message gives the render texture's id, then the width and height.
        assertEquals(NatCam.getRenderer().getRenderTexture(), Integer.parseInt(frame[0]));
        assertEquals("640", frame[1]);
        assertEquals("480", frame[2]);
    }

    @Test public void portraitSwapsTheFrameSize () throws Exception {
        NatCam.setOrientation((byte)1);
        shadowOf(NatCam.getCamera().getCamera()).invokePreviewCallback(new byte[0]);
        String[] frame = UnityHost.renderUntil("UpdatePreview").split(" ");
        // One quarter turn swaps 640 x 480 into 480 x 640, as the renderer's getWidth and
        // getHeight do.
        assertEquals("480", frame[1]);
        assertEquals("640", frame[2]);
    }

    @Test public void switchingCameraWhilePlayingRestartsThePreview () throws Exception {
        Camera previous = NatCam.getCamera().getCamera();
        NatCam.setCamera(1);
        // Render frames must run so that the old camera is released and the new one's preview
        // reaches the game.
        assertNotNull(UnityHost.renderUntil("UpdatePreview"));
        assertTrue(shadowOf(previous).isReleased());
        assertEquals(1, NatCam.getCamera().getIndex());
        assertTrue(shadowOf(NatCam.getCamera().getCamera()).isPreviewing());
    }

    @Test public void pauseStopsThePreview () throws Exception {
        Camera camera = NatCam.getCamera().getCamera();
        NatCam.pause();
        // One render event starts the pause, and its effect on the camera is then polled for.
        NatCamRenderDispatch.RenderEvent();
        assertTrue(waitFor(() -> !shadowOf(camera).isPreviewing()));
        assertFalse(NatCam.isPlaying());
    }

    @Test public void releaseClosesTheCamera () {
        Camera camera = NatCam.getCamera().getCamera();
        NatCam.release();
        // One render event is enough to release the renderer, after which both the camera and the
        // renderer are null.
        NatCamRenderDispatch.RenderEvent();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(NatCam.getCamera());
        assertNull(NatCam.getRenderer());
    }

    @Test public void releaseRightAfterPlayLeavesTheCameraUsable () throws Exception {
        // Stops at once after a second play, then checks that camera 0 can still be opened and
        // played again.
        NatCam.play();
        UnityHost.stop();
        NatCam.setCamera(0);
        NatCam.play();
        assertNotNull(UnityHost.renderUntil("UpdatePreview"));
    }

    @Test public void releaseWhileSuspendedStaysReleasedOnResume () {
        ReflectionHelpers.callStaticMethod(NatCam.class, "onPause", ClassParameter.from(boolean.class, true));
        NatCam.release();
        ReflectionHelpers.callStaticMethod(NatCam.class, "onPause", ClassParameter.from(boolean.class, false));
        // Two render events give any queued work time to run, and the camera must stay unopened
        // all the same.
        NatCamRenderDispatch.RenderEvent();
        NatCamRenderDispatch.RenderEvent();
        assertNull(NatCam.getCamera());
        assertNull(NatCam.getRenderer());
    }

    @Test public void capturePhotoSendsThePhotoToTheGame () throws Exception {
        // 800 x 600 is at a distance of 0 from a supported size, so that size is used exactly.
        NatCam.setPhotoResolution(0, 800, 600);
        NatCam.setOrientation((byte)1);
        NatCam.capturePhoto();
        // 800 x 600, turned a half turn from the preview's quarter turn, from the rear camera
        assertEquals("800 600 15", UnityPlayer.takeMessage("UpdatePhoto", 5000));
        // The preview must run again after the photo, and this is polled for because it happens
        // off the test thread.
        assertTrue(waitFor(() -> shadowOf(NatCam.getCamera().getCamera()).isPreviewing()));
    }

    @Test public void resumeRestartsAPreviewThatWasPlaying () throws Exception {
        ReflectionHelpers.callStaticMethod(NatCam.class, "onPause", ClassParameter.from(boolean.class, true));
        assertFalse(NatCam.isPlaying());
        // Suspending closes the camera and clears playing while the device instance stays the
        // same.
        assertNull(NatCam.getCamera().getCamera());
        // Clears the setUp message, so only an UpdatePreview sent after resuming can satisfy the
        // wait.
        synchronized (UnityPlayer.messages) { UnityPlayer.messages.clear(); }
        ReflectionHelpers.callStaticMethod(NatCam.class, "onPause", ClassParameter.from(boolean.class, false));
        assertNotNull(UnityHost.renderUntil("UpdatePreview"));
        assertTrue(NatCam.isPlaying());
    }
}
