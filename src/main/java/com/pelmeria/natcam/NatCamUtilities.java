package com.pelmeria.natcam;

import android.util.Log;

/**
 * Logging under one tag, plus the orientation packing: quarter turns as filled low bits, with bit
 * 3 for the rear camera.
 */
public final class NatCamUtilities {

    private static final String TAG = "NatCam";
    /**
     * Gates only LogVerbose. Log and LogError always write.
     */
    public static boolean verboseMode;

    public static void Log (String message) { Log.d(TAG, message); }
    public static void LogVerbose (String message) { if (verboseMode) Log.v(TAG, message); }
    public static void LogError (String message) { Log.e(TAG, message); }

    /**
     * An orientation of 0 to 3 quarter turns is kept as that many filled low bits: 0, 1, 3 or 7.
     */
    public static byte FillBits (byte count) { return (byte)((1 << count) - 1); }

    /**
     * Counts the filled bits of bits 0-2 back to 0 to 3 quarter turns; bit 3 (the rear camera) is
     * not counted.
     */
    public static byte ExtractBits (byte bits) { return (byte)Integer.bitCount(bits & 7); }
}
