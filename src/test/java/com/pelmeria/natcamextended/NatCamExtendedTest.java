/*
 * Tests NatCamExtended under Robolectric: barcode and face detection on NV21 frames pushed through
 * camera 0's preview callback, and saving to the gallery, to a named album and with a folder that
 * cannot be made. It also checks the metadata clock and that metadata support depends on the Play
 * services package being installed, along with the box and orientation helpers in NatCamUtilities.
 * setUp opens camera 0, and tearDown turns detection off before releasing, so no detector carries
 * work into the next test.
 */
package com.pelmeria.natcamextended;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.UnityHost;
import com.unity3d.player.UnityPlayer;

import shadows.LegacyMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NatCamExtendedTest {

    /**
     * Camera 0's default preview size, at which every frame here is built.
     */
    static final int WIDTH = 640, HEIGHT = 480;

    @Before public void setUp () {
        UnityHost.start();
        NatCam.setCamera(0);
    }

    @After public void tearDown () {
        NatCamExtended.setDetection(false);
        UnityHost.stop();
    }

    /** A grey NV21 preview frame with a QR code at (100, 100) */
    static byte[] qrFrame (String payload) throws Exception {
        // NV21 stores a full luma plane and then interleaved chroma at a quarter of the pixels, so
        // 640 x 480 x 3 / 2 is 460800 bytes; filling with 128 leaves the chroma neutral.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte)128);
        BitMatrix code = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 200, 200);
        // The code is written into the luma plane only, 200 x 200 at (100, 100), with dark modules
        // as 0 and light modules as 255; the byte at (x, y) is at (100 + y) * 640 + 100 + x.
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                frame[(100 + y) * WIDTH + 100 + x] = code.get(x, y) ? 0 : (byte)255;
        return frame;
    }

    static void sendFrame (byte[] frame) {
        // Needs the camera that setUp opened.
        shadowOf(NatCam.getCamera().getCamera()).invokePreviewCallback(frame);
    }

    static float[] box (String[] message) {
        // The first four fields are x, y, width and height.
        return new float[] { Float.parseFloat(message[0]), Float.parseFloat(message[1]), Float.parseFloat(message[2]), Float.parseFloat(message[3]) };
    }

    @Test public void barcodeReachesTheGame () throws Exception {
        NatCamExtended.setDetection(true);
        sendFrame(qrFrame("NatCam QR"));
        String[] barcode = UnityPlayer.takeMessage("UpdateBarcode", 10000).split(" ", 7);
        assertEquals("NatCam QR", barcode[6]);
        // For a QR code, field 5 must read 1.
        assertEquals("1", barcode[5]);
        float[] box = box(barcode);
        // The box must lie inside the 200 x 200 square drawn at (100, 100) and be more than 50 on
        // each side.
        assertTrue(box[0] >= 100 && box[1] >= 100 && box[2] > 50 && box[3] > 50 && box[0] + box[2] <= 300 && box[1] + box[3] <= 300);
    }

    @Test public void detectionOffStopsFramesReachingTheProviders () throws Exception {
        NatCamExtended.setDetection(true);
        NatCamExtended.setDetection(false);
        sendFrame(qrFrame("first"));
        // With detection turned off again, no reply may come within 2 seconds.
        assertNull(UnityPlayer.takeMessage("UpdateBarcode", 2000));
        NatCamExtended.setDetection(true);
        sendFrame(qrFrame("second"));
        // endsWith checks that the reply is for the second frame and not a late one for the first.
        assertTrue(UnityPlayer.takeMessage("UpdateBarcode", 10000).endsWith(" second"));
    }

    @Test public void aFrameRightAfterSetupIsDetected () throws Exception {
        // Most times the frame comes before the provider's thread has run the detector's setup
        byte[] frame = qrFrame("early");
        for (int i = 0; i < 10; i++) {
            // A new provider gets the frame at once, before its setup can be expected to have run.
            new BarcodeProvider(UnityPlayer.currentActivity, ImageFormat.NV21).onFrame(frame, WIDTH, HEIGHT, 0);
            assertNotNull(UnityPlayer.takeMessage("UpdateBarcode", 10000));
        }
    }

    @Test public void faceReachesTheGame () throws Exception {
        BufferedImage photo = ImageIO.read(new File("/usr/share/doc/opencv-doc/examples/data/messi5.jpg"));
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte)128);
        for (int y = 0; y < photo.getHeight(); y++)
            for (int x = 0; x < photo.getWidth(); x++) {
                int rgb = photo.getRGB(x, y);
                // Luma by the 0.299, 0.587, 0.114 weights; white gives 255, which the byte cast
                // keeps as the bits 0xFF.
                frame[y * WIDTH + x] = (byte)(0.299 * (rgb >> 16 & 255) + 0.587 * (rgb >> 8 & 255) + 0.114 * (rgb & 255));
            }
        NatCamExtended.setDetection(true);
        sendFrame(frame);
        float[] face = box(UnityPlayer.takeMessage("UpdateFace", 10000).split(" "));
        // The face lies at (226, 94), 38 x 38
        assertEquals(226, face[0], 4);
        assertEquals(94, face[1], 4);
        assertEquals(38, face[2], 4);
        assertEquals(38, face[3], 4);
    }

    @Test public void savePhotoWritesToTheGallery () throws Exception {
        byte[] photo = { 1, 2, 3 };
        // No album name has been set, so the photo goes through MediaStore; an orientation
        // argument of 1 is stored as 90 degrees.
        NatCamExtended.savePhoto(photo, 2, 1, 7);
        String[] saved = UnityPlayer.takeMessage("UpdateSave", 5000).split(" ", 3);
        assertEquals("2", saved[0]);
        assertEquals("7", saved[1]);
        // The path is a content URI under the external images table.
        assertTrue(saved[2].startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        ContentValues values = shadowOf(UnityPlayer.currentActivity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(90, (int)values.getAsInteger(MediaStore.Images.ImageColumns.ORIENTATION));
    }

    @Test public void savePhotoWritesToTheAlbum () throws Exception {
        byte[] photo = { 1, 2, 3 };
        // Registers the legacy provider so the saved path is a real file recorded in the DATA
        // column.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
        NatCamExtended.setAlbumName("Game Album");
        NatCamExtended.savePhoto(photo, 4, 0, 8);
        String[] saved = UnityPlayer.takeMessage("UpdateSave", 5000).split(" ", 3);
        assertEquals("4 8", saved[0] + " " + saved[1]);
        File file = new File(saved[2]);
        assertEquals("Game Album", file.getParentFile().getName());
        // The file holds exactly the bytes that were passed in.
        assertArrayEquals(photo, Files.readAllBytes(file.toPath()));
        ContentValues values = shadowOf(UnityPlayer.currentActivity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(saved[2], values.getAsString(MediaStore.Images.ImageColumns.DATA));
    }

    @Test public void aFailedSaveAnswersWithoutAPath () throws Exception {
        // A file where the album's folder should be
        new File(Environment.getExternalStorageDirectory(), "Taken").createNewFile();
        NatCamExtended.setAlbumName("Taken");
        NatCamExtended.savePhoto(new byte[] { 1 }, 4, 0, 9);
        // With no path, the reply carries only the two echoed numbers.
        assertEquals("4 9", UnityPlayer.takeMessage("UpdateSave", 5000));
    }

    @Test public void metadataTimeIsTheTimeSinceTheFrame () {
        // Returns the milliseconds from the given time to now; 250 ms ago must give at least 250,
        // and the bound of 1000 allows for a slow run.
        long elapsed = NatCamExtended.getMetadataTime(System.currentTimeMillis() - 250);
        assertTrue(elapsed >= 250 && elapsed < 1000);
    }

    @Test public void metadataNeedsPlayServices () {
        Context context = UnityPlayer.currentActivity;
        // Without the package, support is false and one notification is posted.
        assertFalse(NatCamExtended.supportsMetadata());
        assertEquals(1, shadowOf((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(playServices);
        assertTrue(NatCamExtended.supportsMetadata());
    }

    @Test public void boxesAndOrientationsAreNormalized () {
        // Swaps the corners so that left is at most right and top is at most bottom.
        assertEquals(new Rect(10, 5, 30, 45), NatCamUtilities.NormalizeRect(new Rect(30, 45, 10, 5)));
        // Bit 3 marks a rear-facing camera, which swaps the quarter turns
        assertEquals(Frame.ROTATION_270, NatCamUtilities.GetMetadataOrientation((byte)1));
        // Byte 9 is one quarter turn plus the rear flag, so the front camera's 270 becomes 90;
        // byte 11 keeps two turns, which gives 180 either way.
        assertEquals(Frame.ROTATION_90, NatCamUtilities.GetMetadataOrientation((byte)9));
        assertEquals(Frame.ROTATION_180, NatCamUtilities.GetMetadataOrientation((byte)11));
    }
}
