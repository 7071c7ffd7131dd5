/*
 * Draws black text on a white bitmap, copies it into a camera frame and sends that frame with
 * detection on. It then waits for the game's UpdateText message and checks the words and where
 * they were found.
 */
package com.pelmeria.natcamextended;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.UnityHost;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Canvas draws real glyphs only in native graphics mode
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class TextDetectionTest {

    @Test public void textReachesTheGame () throws Exception {
        UnityHost.start();
        NatCam.setCamera(0);
        int width = NatCamExtendedTest.WIDTH, height = NatCamExtendedTest.HEIGHT;
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setTextSize(48);
        canvas.drawText("HELLO GAME", 100, 200, paint);
        // A YUV 4:2:0 frame holds width×height luminance bytes plus half that again for chroma,
        // which stays 0; 640×480, for example, gives 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Only the red channel is copied, which for these black-on-white pixels is their
        // brightness.
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                frame[y * width + x] = (byte)Color.red(image.getPixel(x, y));
        NatCamExtended.setDetection(true);
        NatCamExtendedTest.sendFrame(frame);
        // The split limit of 6 keeps the two-word text whole in the last field; if no message
        // comes within 20 seconds, takeMessage gives null and the split throws.
        String[] text = UnityPlayer.takeMessage("UpdateText", 20000).split(" ", 6);
        assertEquals("HELLO GAME", text[5]);
        // The words stand between x 100 and 400, on the baseline at y 200
        assertTrue(Float.parseFloat(text[0]) >= 90 && Float.parseFloat(text[1]) < 200 && Float.parseFloat(text[1]) + Float.parseFloat(text[3]) > 190);
        NatCam.release();
    }
}
