/*
 * Keeps one instance per camera index in a shared map. The constructor opens the camera briefly to
 * read its parameters and takes its starting settings from them. Each setter stores a value in a
 * field and then calls apply, which copies every field into the open camera's parameters. open
 * calls apply right after opening, so fields set while closed reach a newly opened camera. play,
 * pause and close track in playing whether the preview runs, and apply reads that flag to decide
 * whether a size change must stop the preview first.
 */
package com.pelmeria.natcam;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One camera, over android.hardware.Camera. Settings made while the camera is closed are kept and
 * applied when it opens; on an open camera they take effect at once.
 * Focus modes: 0 off (fixed focus), 1 autofocus at the point that setFocus gives, 2 continuous
 * autofocus. Flash modes: 0 off, 1 on, 2 auto. Torch: 0 off, 1 on. Exposure modes: 0 auto,
 * 1 locked.
 */
public final class NatCamDevice {

    /**
     * Guarded by locking on the map itself in getCamera, and no entry is ever removed, so an index
     * keeps its settings across close and open.
     */
    private static final Map<Integer, NatCamDevice> devices = new HashMap<>();

    private final int index;
    private final boolean rearFacing;
    /**
     * Read once at construction and never updated; it supplies the supported lists and ranges, and
     * getParams returns it while the camera is closed.
     */
    private final Camera.Parameters properties;
    private Camera camera;
    private boolean playing;
    private Camera.PreviewCallback previewCallback;
    /**
     * Start as the camera's defaults; setResolution and setPhotoResolution replace them with the
     * nearest supported size.
     */
    private Camera.Size previewSize, photoSize;
    /**
     * Holds the minimum and maximum in thousandths of a frame per second, as Camera.Parameters
     * uses; setFramerate may replace the array with one from the supported list.
     */
    private int[] framerateRange = new int[2];
    private int focusMode, flashMode, torch, exposure, exposureMode;
    /**
     * A ratio, where 1 means no zoom; apply turns it into the nearest zoom step.
     */
    private float zoom = 1;
    /**
     * Null until setFocus is first called; held in the camera's -1000 to 1000 area coordinates.
     */
    private Rect focusArea;

    public static int getCount () { return Camera.getNumberOfCameras(); }

    /**
     * The first request for an index runs the constructor, which opens that camera; holding the
     * lock keeps two threads from building the same index twice.
     */
    public static NatCamDevice getCamera (int index) {
        synchronized (devices) {
            if (!devices.containsKey(index)) devices.put(index, new NatCamDevice(index));
            return devices.get(index);
        }
    }

    private NatCamDevice (int index) {
        this.index = index;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        rearFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
        // A camera tells what it supports only while it is open
        Camera reader = Camera.open(index);
        properties = reader.getParameters();
        // Released at once so that open can open the same index later; the values read are kept in
        // properties.
        reader.release();
        previewSize = properties.getPreviewSize();
        photoSize = properties.getPictureSize();
        properties.getPreviewFpsRange(framerateRange);
        String focus = properties.getFocusMode();
        // Any mode starting with "continuous" maps to 2 and "auto" maps to 1; every other mode,
        // such as fixed or infinity, maps to 0.
        focusMode = focus.startsWith("continuous") ? 2 : Camera.Parameters.FOCUS_MODE_AUTO.equals(focus) ? 1 : 0;
        String flash = properties.getFlashMode();
        // For a camera without a flash, flash is null; equals on a constant then returns false, so
        // flashMode and torch both stay 0.
        flashMode = Camera.Parameters.FLASH_MODE_ON.equals(flash) ? 1 : Camera.Parameters.FLASH_MODE_AUTO.equals(flash) ? 2 : 0;
        torch = Camera.Parameters.FLASH_MODE_TORCH.equals(flash) ? 1 : 0;
        exposure = properties.getExposureCompensation();
        exposureMode = properties.getAutoExposureLock() ? 1 : 0;
    }

    public int getIndex () { return index; }
    public boolean isRearFacing () { return rearFacing; }
    public Camera getCamera () { return camera; }
    public Camera.Parameters getProperties () { return properties; }
    /**
     * Returns the open camera's current parameters, else the values read at construction.
     */
    public Camera.Parameters getParams () { return camera != null ? camera.getParameters() : properties; }
    public int getFormat () { return getParams().getPreviewFormat(); }
    public boolean isPlaying () { return playing; }


//Camera control
    public NatCamDevice open (SurfaceTexture texture) {
        try {
            if (camera == null) {
                camera = Camera.open(index);
                apply();
                camera.setPreviewCallback(previewCallback);
            }
            if (texture != null) camera.setPreviewTexture(texture);
        } catch (Exception ex) {
            NatCamUtilities.LogError("Failed to open camera " + index + " with error: " + ex.getMessage());
        }
        return this;
    }

    /**
     * The callback is detached before stopping, so no frame arrives while the camera is released.
     * playing is cleared so that a reopened camera is not taken as previewing. The settings fields
     * are kept.
     */
    public void close () {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        playing = false;
    }

    /**
     * Does nothing while closed, so playing is set only when a preview has been started.
     */
    public void play () {
        if (camera == null) return;
        camera.startPreview();
        playing = true;
    }

    /**
     * Clears playing even when the camera is closed.
     */
    public void pause () {
        if (camera != null) camera.stopPreview();
        playing = false;
    }

    /**
     * Expects an open camera.
     */
    public void capturePhoto (Camera.PictureCallback callback) { camera.takePicture(null, null, callback); }

    /**
     * Stored so that open attaches it to each newly opened camera.
     */
    public void setPreviewCallback (Camera.PreviewCallback callback) {
        previewCallback = callback;
        if (camera != null) camera.setPreviewCallback(callback);
    }


//Settings
    public int getPreviewWidth () { return previewSize.width; }
    public int getPreviewHeight () { return previewSize.height; }
    public int getPhotoWidth () { return photoSize.width; }
    public int getPhotoHeight () { return photoSize.height; }
    /**
     * The top of the range in frames per second; for example, 30000 gives 30.
     */
    public float getFramerate () { return framerateRange[1] / 1000f; }
    public int getFocusMode () { return focusMode; }
    public int getFlashMode () { return flashMode; }
    public float getZoom () { return zoom; }

    /**
     * Picks by the smallest sum of width and height differences; asking for 300 x 250 gives 320 x
     * 240, at a distance of 20 + 10 = 30, when that size is supported.
     */
    public void setResolution (int width, int height) { previewSize = nearest(properties.getSupportedPreviewSizes(), width, height); apply(); }
    public void setPhotoResolution (int width, int height) { photoSize = nearest(properties.getSupportedPictureSizes(), width, height); apply(); }
    /**
     * Only a strictly nearer maximum replaces the current range, so a tie keeps it; asking for 14
     * while at 30000 picks a range whose top is 15000, since 1000 is less than 16000.
     */
    public void setFramerate (float framerate) {
        // The supported range whose highest rate is nearest
        for (int[] range : properties.getSupportedPreviewFpsRange())
            if (Math.abs(range[1] - framerate * 1000) < Math.abs(framerateRange[1] - framerate * 1000)) framerateRange = range;
        apply();
    }
    /**
     * x and y run from 0 to 1 across the preview and are mapped to -1000 to 1000, giving a square
     * 200 wide that is clipped at the edges. For example, x 0.75 gives a centre of 500 and spans
     * 400 to 600, while x 0 gives -1000 to -900.
     */
    public void setFocus (float x, float y) {
        // Focus areas span -1000 to 1000 across the preview
        int centerX = (int)(x * 2000 - 1000), centerY = (int)(y * 2000 - 1000);
        focusArea = new Rect(Math.max(centerX - 100, -1000), Math.max(centerY - 100, -1000), Math.min(centerX + 100, 1000), Math.min(centerY + 100, 1000));
        apply();
        // playing is true only while the camera is open, so camera is non-null here; a new focus
        // runs only in mode 1.
        if (playing && focusMode == 1) camera.autoFocus(null);
    }
    /**
     * Clamped to the camera's range; with a range of -6 to 6, a bias of -9 becomes -6.
     */
    public void setExposure (int bias) { exposure = Math.max(properties.getMinExposureCompensation(), Math.min(bias, properties.getMaxExposureCompensation())); apply(); }
    /**
     * Not checked here; in apply, any value other than 1 or 2 becomes fixed focus.
     */
    public void setFocusMode (int mode) { focusMode = mode; apply(); }
    public void setExposureMode (int mode) { exposureMode = mode; apply(); }
    public void setFlash (int mode) { flashMode = mode; apply(); }
    public void setTorch (int state) { torch = state; apply(); }
    public void setZoom (float ratio) { zoom = ratio; apply(); }

    /**
     * Starts from the first size, so a tie keeps the earlier entry; an empty list throws from
     * get(0).
     */
    private static Camera.Size nearest (List<Camera.Size> sizes, int width, int height) {
        Camera.Size result = sizes.get(0);
        for (Camera.Size size : sizes)
            if (Math.abs(size.width - width) + Math.abs(size.height - height) < Math.abs(result.width - width) + Math.abs(result.height - height)) result = size;
        return result;
    }

    /**
     * A null list, as a camera without a flash may give, counts as no support.
     */
    private static boolean supports (List<String> modes, String mode) { return modes != null && modes.contains(mode); }

    /**
     * Rebuilds every setting from the fields on each call, so the order of the setters does not
     * matter; a focus or flash mode the camera does not list is left as it was.
     */
    private void apply () {
        if (camera == null) return;
        Camera.Parameters params = camera.getParameters();
        // A camera takes a new preview size only while it isn't previewing
        boolean resize = playing && !previewSize.equals(params.getPreviewSize());
        params.setPreviewSize(previewSize.width, previewSize.height);
        params.setPictureSize(photoSize.width, photoSize.height);
        params.setPreviewFpsRange(framerateRange[0], framerateRange[1]);
        String focus = focusMode == 2 ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : focusMode == 1 ? Camera.Parameters.FOCUS_MODE_AUTO : Camera.Parameters.FOCUS_MODE_FIXED;
        if (supports(properties.getSupportedFocusModes(), focus)) params.setFocusMode(focus);
        // The torch wins over flashMode; with torch 1 and flashMode 1, the mode sent is torch.
        String flash = torch == 1 ? Camera.Parameters.FLASH_MODE_TORCH : flashMode == 1 ? Camera.Parameters.FLASH_MODE_ON : flashMode == 2 ? Camera.Parameters.FLASH_MODE_AUTO : Camera.Parameters.FLASH_MODE_OFF;
        if (supports(properties.getSupportedFlashModes(), flash)) params.setFlashMode(flash);
        params.setExposureCompensation(exposure);
        if (params.isAutoExposureLockSupported()) params.setAutoExposureLock(exposureMode == 1);
        if (params.isZoomSupported()) {
            // The zoom step whose ratio, in hundredths, is nearest
            List<Integer> ratios = params.getZoomRatios();
            // Ratios are in hundredths. For example, with ratios 100, 150 and 200 and a zoom of
            // 1.6, the distances from 160 are 60, 10 and 40, so step 1 is chosen; a tie keeps the
            // lower step.
            int step = 0;
            for (int i = 0; i < ratios.size(); i++)
                if (Math.abs(ratios.get(i) - zoom * 100) < Math.abs(ratios.get(step) - zoom * 100)) step = i;
            params.setZoom(step);
        }
        // A single area at the highest weight, 1000, and only on a camera that takes focus areas.
        if (focusArea != null && params.getMaxNumFocusAreas() > 0) params.setFocusAreas(Collections.singletonList(new Camera.Area(focusArea, 1000)));
        // The preview is stopped and restarted around the change only when the size changes while
        // playing.
        if (resize) camera.stopPreview();
        camera.setParameters(params);
        if (resize) camera.startPreview();
    }
}
