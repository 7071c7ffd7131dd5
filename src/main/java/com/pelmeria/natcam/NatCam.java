/*
 * Bridges a Unity player to one Android camera through static calls: queries and setters look up a
 * device by index, while activeCamera holds the one opened device. Work is split over threads: the
 * render thread reached through NatCamRenderDispatch owns the renderer and SurfaceTexture, a
 * dedicated HandlerThread runs play, pause and capture, and the caller's thread runs the rest.
 * Each frame goes from PreviewCallback to the render thread, where the renderer builds a texture
 * that native UpdatePreview receives; captured image bytes are decoded and handed to native
 * UpdatePhoto. The orientation byte keeps a rotation in its low three bits and a rear-facing flag
 * in bit 3.
 */
package com.pelmeria.natcam;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;

public final class NatCam {


    static {
        // The camera thread is created before the renderer dispatch is queued, so cameraHandler
        // already exists for any play or capture made after class loading.
        initializeCameraThread();
        NatCamRenderDispatch.Dispatch(new NatCamRenderDispatch.RenderCallback() {
            @Override
            public void Invoke() {
                initializeRenderer();

            }
        });
        System.loadLibrary("NatCam");
    }


//Camera operations
    private static native void UpdatePreview (int texture, int width, int height);
    /**
     * PhotoCallback recycles the bitmap as soon as this returns, so the native side has to finish
     * with its pixels during the call.
     */
    private static native void UpdatePhoto (Bitmap photo, byte orientation);


//Members
    private static Handler cameraHandler;
    /**
     * play, pause and capturePhoto post their camera work onto this thread's looper through
     * cameraHandler.
     */
    private static HandlerThread cameraThread;

    private static SurfaceTexture previewTexture;
    private static NatCamRenderer previewRenderer;
    private static NatCamDevice activeCamera;
    /**
     * Low three bits hold the rotation and bit 3 is set while the active camera is rear-facing; it
     * starts at 0 and release resets it to 8.
     */
    private static byte orientation;


    /**
     * The null check keeps a repeated call from starting a second thread; foreground priority
     * favors camera callbacks.
     */
    private static void initializeCameraThread () {
        if (cameraThread == null) {
            cameraThread = new HandlerThread("NatCam Camera Thread", Process.THREAD_PRIORITY_FOREGROUND);
            cameraThread.start();
            cameraHandler = new Handler (cameraThread.getLooper());
            NatCamUtilities.LogVerbose("Initialized camera thread");
        }
    }

    /**
     * Called only from render callbacks, in the static block and in play, so the renderer's camera
     * texture is made on the render thread; the SurfaceTexture wraps that texture and reports
     * every new frame to PreviewCallback.
     */
    private static void initializeRenderer () {
        previewRenderer  = new NatCamRenderer();
        previewTexture = new SurfaceTexture(previewRenderer.getCameraTexture());
        previewTexture.setOnFrameAvailableListener(PreviewCallback);
    }


//Queries
    public static boolean isRearFacing (int index) { return NatCamDevice.getCamera(index).isRearFacing(); }
    public static boolean isFlashSupported (int index) {
        Camera.Parameters deviceProps = NatCamDevice.getCamera(index).getProperties();
        // getSupportedFlashModes returns null on a device without flash, hence the null test
        // before contains.
        return deviceProps.getSupportedFlashModes() != null && deviceProps.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_ON);
    }
    public static boolean isTorchSupported (int index) {
        Camera.Parameters deviceProps = NatCamDevice.getCamera(index).getProperties();
        return deviceProps.getSupportedFlashModes() != null && deviceProps.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH);
    }
    public static boolean isZoomSupported (int index) { return NatCamDevice.getCamera(index).getProperties().isSmoothZoomSupported(); }
    public static float horizontalFOV (int index) { return NatCamDevice.getCamera(index).getProperties().getHorizontalViewAngle(); }
    public static float verticalFOV (int index) { return NatCamDevice.getCamera(index).getProperties().getVerticalViewAngle(); }
    public static float minExposureBias (int index) { return NatCamDevice.getCamera(index).getProperties().getMinExposureCompensation(); }
    public static float maxExposureBias (int index) { return NatCamDevice.getCamera(index).getProperties().getMaxExposureCompensation(); }

    /**
     * Returns {width, height}, each read through its own getCamera lookup of the same index.
     */
    public static int[] getPreviewResolution (int index) { return new int[] { NatCamDevice.getCamera(index).getPreviewWidth(), NatCamDevice.getCamera(index).getPreviewHeight() }; }
    public static int[] getPhotoResolution (int index) { return new int[] { NatCamDevice.getCamera(index).getPhotoWidth(), NatCamDevice.getCamera(index).getPhotoHeight() }; }
    public static float getFramerate (int index) { return NatCamDevice.getCamera(index).getFramerate(); }
    public static float getExposure (int index) {
        // With no active camera, the device at index is opened without a preview texture just to
        // read its parameters; when another camera is active, 0 is returned instead of switching.
        if (activeCamera == null) activeCamera = NatCamDevice.getCamera(index).open(null);
        return activeCamera.getIndex() != index ? 0.0f : activeCamera.getParams().getExposureCompensation();
    }
    public static int getExposureMode (int index) {
        if (activeCamera == null) activeCamera = NatCamDevice.getCamera(index).open(null);
        // 1 means auto-exposure is locked on the active camera at index; 0 covers unlocked or a
        // different camera.
        return activeCamera.getIndex() == index && activeCamera.getParams().getAutoExposureLock() ? 1 : 0;
    }
    public static int getFocusMode (int index) { return NatCamDevice.getCamera(index).getFocusMode(); }
    public static int getFlash (int index) { return NatCamDevice.getCamera(index).getFlashMode(); }
    public static int getTorch (int index) {
        if (activeCamera == null) activeCamera = NatCamDevice.getCamera(index).open(null);
        // 1 only when index is the active camera, the device lists flash modes and the current
        // mode is torch.
        return activeCamera.getIndex() == index && activeCamera.getProperties().getSupportedFlashModes() != null && Camera.Parameters.FLASH_MODE_TORCH.equals(activeCamera.getParams().getFlashMode()) ? 1 : 0;
    }
    public static float getZoom (int index) { return NatCamDevice.getCamera(index).getZoom(); }
    public static byte getOrientation () { return orientation; }
    public static byte getPhotoOrientation () {
        // Adds a half turn to the rotation, so a rotation of 3 gives (3 + 2) % 4 = 1; bit 3 then
        // marks a rear camera as setOrientation does.
        byte baseOrientation = (byte)((NatCamUtilities.ExtractBits(orientation) + 2) % 4);
        return (byte)(NatCamUtilities.FillBits(baseOrientation) | ((activeCamera != null && activeCamera.isRearFacing() ? 1 : 0) << 3));
    }


//Setters
    public static void setPreviewResolution (int index, int width, int height) { NatCamDevice.getCamera(index).setResolution(width, height); }
    public static void setPhotoResolution (int index, int width, int height) { NatCamDevice.getCamera(index).setPhotoResolution(width, height); }
    public static void setFramerate (int index, float framerate) { NatCamDevice.getCamera(index).setFramerate(framerate); }
    public static void setFocus (int index, float pointX, float pointY) { NatCamDevice.getCamera(index).setFocus(pointX, pointY); }
    /**
     * The cast truncates toward zero, so a bias of -1.7 becomes -1.
     */
    public static void setExposure (int index, float bias) { NatCamDevice.getCamera(index).setExposure((int)bias); }
    /**
     * setCamera runs first, so the mode change follows a switch to that camera.
     */
    public static void setFocusMode (int index, int mode) { setCamera(index); NatCamDevice.getCamera(index).setFocusMode(mode); }
    public static void setExposureMode (int index, int mode) { setCamera(index); NatCamDevice.getCamera(index).setExposureMode(mode); }
    public static void setFlash (int index, int mode) { NatCamDevice.getCamera(index).setFlash(mode); }
    public static void setTorch (int index, int state) { setCamera(index); NatCamDevice.getCamera(index).setTorch(state); }
    public static void setZoom (int index, float ratio) { NatCamDevice.getCamera(index).setZoom(ratio); }
    public static void setOrientation (byte newOrientation) {
        byte baseOrientation = NatCamUtilities.ExtractBits(newOrientation);
        boolean backCamera = activeCamera != null && activeCamera.isRearFacing();
        String model = Build.MODEL.toLowerCase();
        // Device-specific sensor orientation corrections
        baseOrientation += model.contains("nexus") && model.contains("5x") && backCamera ? 2 : 0;
        baseOrientation += model.contains("nexus") && model.contains("6") && !backCamera ? 2 : 0;
        // Keeps the rotation within 0..3 after a correction, e.g. 3 + 2 = 5 becomes 5 % 4 = 1.
        baseOrientation %= 4;
        orientation = (byte)(NatCamUtilities.FillBits(baseOrientation) | ((backCamera ? 1 : 0) << 3)); // Fill first three bits
        // When nothing is playing the value is only stored; the next play pushes it to the
        // renderer on the camera thread.
        if (isPlaying()) previewRenderer.setOrientation(orientation);
    }


//Properties
    public static NatCamRenderer getRenderer () { return previewRenderer; }
    public static NatCamDevice getCamera () { return activeCamera; }
    /**
     * Reads 0 while no SurfaceTexture exists, as after release or during a suspend.
     */
    public static long getPreviewTimestamp () { return previewTexture != null ? previewTexture.getTimestamp() : 0; }
    public static void setCamera (int index) {
        boolean isPrevPlaying = isPlaying();
        // Nothing changes when index is already the active camera.
        if (activeCamera == null || activeCamera.getIndex() != index) {
        // Release existing camera
            if (activeCamera != null) activeCamera.close();
        // Setup new camera
            activeCamera = isPrevPlaying ? NatCamDevice.getCamera(index) : NatCamDevice.getCamera(index).open(previewTexture);
            byte baseOrientation = (byte)(orientation & 7); // Extract bits
            // Only bit 3 is recomputed for the new camera, so the rotation bits survive the
            // switch. When the old preview was playing, the new device is not opened here: play
            // reopens it on the camera thread with the current texture.
            orientation = (byte)(baseOrientation | ((activeCamera != null && activeCamera.isRearFacing() ? 1 : 0) << 3));
            if (isPrevPlaying) previewRenderer.setOrientation(orientation);
            NatCamUtilities.Log("Orientation: "+orientation);
            if (isPrevPlaying) play();
        }
    }


//Camera control
    public static boolean isPlaying () { return activeCamera != null && activeCamera.isPlaying(); }
    /**
     * Two hops: the render thread creates the renderer and texture if either is missing, then the
     * camera thread opens the camera on that texture, starts it and pushes the orientation.
     * Because pause takes the same two queues, a pause called later runs after this.
     */
    public static void play () {
        NatCamRenderDispatch.Dispatch(new NatCamRenderDispatch.RenderCallback() {
            @Override
            public void Invoke () {
                if (previewTexture == null || previewRenderer == null) initializeRenderer();
                cameraHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Released before this ran
                        if (activeCamera == null) return;
                    // Start camera preview
                        activeCamera.open(previewTexture);
                        activeCamera.play();

                    // Configure renderer
                        previewRenderer.setOrientation(orientation);
                    }
                });
            }
        });

    }



    public static void pause () {
        // Goes through the render thread to the camera thread as play does, so it runs after any
        // play called before it.
        NatCamRenderDispatch.Dispatch(new NatCamRenderDispatch.RenderCallback() {
            @Override
            public void Invoke () {
                cameraHandler.post(new Runnable() {
                    public void run () {
                        if (activeCamera != null) activeCamera.pause();
                    }
                });
            }
        });
    }

    /**
     * Tears down in order the camera, queued camera-thread work, the SurfaceTexture and, on the
     * render thread, the renderer. With no active camera it returns at once, leaving texture and
     * renderer in place.
     */
    public static void release () {
        // Check for null camera
        if (activeCamera == null) return;
        // Release camera
        activeCamera.close();
        activeCamera = null;
        // A preview that played before a suspend does not restart on resume once released
        pausing = false;
        // Drops play, pause and capture runnables still queued on the camera thread.
        cameraHandler.removeCallbacksAndMessages(null);
        // Release the SurfaceTexture
        if (previewTexture != null) previewTexture.release();
        previewTexture = null;
        // 8 sets only bit 3, the rear-facing flag, with rotation 0.
        orientation = 8;
        // Release renderer
        NatCamRenderDispatch.Dispatch(new NatCamRenderDispatch.RenderCallback() {
            @Override
            public void Invoke() {
                // Already released when the camera was released before, with no play since
                if (previewRenderer != null) previewRenderer.release();
                previewRenderer = null;
            }
        });
    }

    /**
     * Runs on the camera thread and expects activeCamera to be set when the runnable runs.
     */
    public static void capturePhoto () {
        cameraHandler.post(new Runnable() {
            @Override
            public void run () {
                activeCamera.capturePhoto(PhotoCallback);
            }
        });
    }


//Callbacks
    private static SurfaceTexture.OnFrameAvailableListener PreviewCallback = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable (SurfaceTexture cameraTexture) {
            // The listener can fire off the render thread, so latching and rendering move onto it;
            // updateTexImage must be called on the thread whose GL context holds the texture.
            NatCamRenderDispatch.Dispatch(new NatCamRenderDispatch.RenderCallback() {
                @Override
                public void Invoke () {
                    if (previewTexture != null) {
                    // Latch updated texture
                        previewTexture.updateTexImage();
                        // The size is refreshed each frame from the active camera, so a resolution
                        // change shows on the next frame.
                        previewRenderer.setSize(activeCamera.getPreviewWidth(), activeCamera.getPreviewHeight());
                    // Build final render texture
                        previewRenderer.update();
                    // Update frame
                        UpdatePreview(previewRenderer.getRenderTexture(), previewRenderer.getWidth(), previewRenderer.getHeight());
                    }
                }
            }, 0);
        }
    };

    private static Camera.PictureCallback PhotoCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken (final byte[] data, Camera camera) {
            if (data != null) {
                NatCamUtilities.LogVerbose("Captured photo");
                // Decodes the image bytes into a bitmap for the native call; recycle then frees
                // its pixel memory at once.
                Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length);
                UpdatePhoto(photo, getPhotoOrientation());
                photo.recycle();
            } else NatCamUtilities.LogError("Failed to capture photo");
            // The preview stops after a picture is taken, so it is restarted whether or not
            // capture succeeded.
            activeCamera.getCamera().startPreview();
        }
    };


//Android activity lifecycle
    private static boolean pausing = false;
    /**
     * On suspend, pausing records whether the preview was playing, then the camera is closed and
     * the SurfaceTexture freed while the renderer stays. On resume with pausing true, a new
     * SurfaceTexture is built on the flushed camera texture and play restarts the preview. With no
     * active camera at suspend, pausing ends false and resume does nothing.
     */
    private static void onPause (boolean isPausing) {
    // Record transition
        if (isPausing) pausing = isPlaying();
        NatCamUtilities.LogVerbose("App was "+(isPausing ? "suspended" : "resumed")+" while camera preview was "+(pausing ? "playing" : "paused"));
    // Suspend/Resume
        if (isPausing && activeCamera != null) {
            activeCamera.close();
        // Release preview SurfaceTexture
            if (previewTexture != null) previewTexture.release();
            previewTexture = null;
        } else if (pausing) {
        // Rebuild SurfaceTexture
            NatCamRenderDispatch.Dispatch(new NatCamRenderDispatch.RenderCallback() {
                @Override
                public void Invoke () {
                    previewRenderer.flushCameraTexture();
                    previewTexture = new SurfaceTexture(previewRenderer.getCameraTexture());
                    previewTexture.setOnFrameAvailableListener(PreviewCallback);
                // Start camera
                    play();
                }
            });
            // Cleared right after queuing, before the render callback itself runs.
            pausing = false;
        }
    }


//Permissions check
    public static boolean hasPermissions () {
        // The answer depends on both the device API level and the app's target SDK, since runtime
        // permissions apply only from API 23.
        final String cameraPermission = Manifest.permission.CAMERA;
        int applicationTargetSdkVersion;
        try {
            PackageInfo pInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            applicationTargetSdkVersion = pInfo.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            NatCamUtilities.LogError("Unable to check for camera permission with error: "+e.getMessage());
            e.printStackTrace();
            // Missing package info is reported as no permission.
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (applicationTargetSdkVersion >= Build.VERSION_CODES.M) {
                return (UnityPlayer.currentActivity.checkSelfPermission(cameraPermission) == PackageManager.PERMISSION_GRANTED);
            } else {
                // An app targeting below 23 gets the permission at install, but PermissionChecker
                // also reports the app-op the user can revoke in settings.
                return (PermissionChecker.checkSelfPermission(UnityPlayer.currentActivity, cameraPermission) == PermissionChecker.PERMISSION_GRANTED);
            }
        }
        // Below API 23 the permission is granted at install time.
        return true;
    }


//Debug mode
    public static void setVerboseMode (boolean state) { NatCamUtilities.verboseMode = state; }

}
