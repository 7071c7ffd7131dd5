package shadows;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

/**
 * Stand-in for a camera device, built on Robolectric's ShadowCamera and registered in
 * robolectric.properties. It adds what ShadowCamera lacks: it keeps the texture given to
 * setPreviewTexture and, while previewing, signals new frames to it (the SurfaceTexture's
 * frame-available event) when the preview starts and with each frame handed to the preview
 * callback; takePicture stops the preview and hands the JPEG callback a real JPEG of the picture
 * size.
 */
@Implements(Camera.class)
public class ShadowPreviewCamera extends ShadowCamera {

    @RealObject private Camera camera;
    private SurfaceTexture texture;

    @Implementation
    protected void setPreviewTexture (SurfaceTexture texture) { this.texture = texture; }

    @Implementation
    @Override
    protected void startPreview () {
        super.startPreview();
        signalFrame();
    }

    @Override
    public void invokePreviewCallback (byte[] data) {
        super.invokePreviewCallback(data);
        if (isPreviewing()) signalFrame();
    }

    @Implementation
    @Override
    protected void takePicture (Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Unlike a real camera, this does not require a running preview. The JPEG holds only blank
        // pixels, not a captured image.
        super.stopPreview();
        if (shutter != null) shutter.onShutter();
        if (raw != null) raw.onPictureTaken(null, camera);
        if (jpeg != null) {
            Camera.Size size = camera.getParameters().getPictureSize();
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
            jpeg.onPictureTaken(picture.toByteArray(), camera);
        }
    }

    private void signalFrame () {
        if (texture != null) ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative", ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
    }
}
