/*
 * Runs the whole flow once and prints each reply: it plays camera 0 and shows the first preview
 * frame, then captures a photo. It saves a blank JPEG of the photo's size into a named album, with
 * the legacy media store provider registered so the save lands as a file. It turns detection on
 * and feeds a frame holding a QR code, then releases the camera.
 */
package com.pelmeria.natcamextended;

import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;

import shadows.LegacyMediaStore;

/**
 * The example: plays Unity's part under Robolectric and prints what the game receives. Run it with
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test public void run () throws Exception {
        UnityHost.start();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
        NatCam.setCamera(0);
        NatCam.play();
        // The fields are the texture id, the width and the height.
        String[] frame = UnityHost.renderUntil("UpdatePreview").split(" ");
        System.out.println("Preview frame: texture " + frame[0] + ", " + frame[1] + " x " + frame[2]);
        NatCam.capturePhoto();
        String[] photo = UnityPlayer.takeMessage("UpdatePhoto", 5000).split(" ");
        System.out.println("Photo: " + photo[0] + " x " + photo[1] + ", orientation " + photo[2]);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Only the size comes from the photo; the pixels are blank.
        Bitmap.createBitmap(Integer.parseInt(photo[0]), Integer.parseInt(photo[1]), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        NatCamExtended.setAlbumName("NatCam Example");
        NatCamExtended.savePhoto(jpeg.toByteArray(), 4, 0, 1);
        // The reply starts with the first and last arguments of savePhoto and ends with the path,
        // so it is split into three parts and the path is taken from the third.
        System.out.println("Saved to album: " + UnityPlayer.takeMessage("UpdateSave", 5000).split(" ", 3)[2]);
        NatCamExtended.setDetection(true);
        NatCamExtendedTest.sendFrame(NatCamExtendedTest.qrFrame("Hello from the camera"));
        // Six fields come before the payload, and splitting into seven parts keeps any spaces in
        // it.
        System.out.println("QR code: " + UnityPlayer.takeMessage("UpdateBarcode", 10000).split(" ", 7)[6]);
        NatCam.release();
        System.out.println("Released");
    }
}
