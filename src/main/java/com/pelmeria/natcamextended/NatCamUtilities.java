/*
 * Converts NatCam values to the forms Play Services vision and the native layer use: a packed
 * orientation byte to a Frame rotation, a Rect to one with its corners in order, and a detector
 * barcode format code to a native format flag.
 */
package com.pelmeria.natcamextended;

import android.graphics.Rect;

import com.google.android.gms.vision.Frame;

public final class NatCamUtilities {
	
	public static int GetMetadataOrientation (byte orientation) {
		// Bit 3 marks a rear-facing camera, which swaps the 90 and 270 rotations.
		final boolean rearFacing = (orientation & 0x08) == 0x08;
		// The ExtractBits result indexes a four-entry table, so it must be 0 to 3 or the lookup
		// throws.
		orientation = com.pelmeria.natcam.NatCamUtilities.ExtractBits((byte)(orientation & 0x07));
		final int[] ORIENTATIONS = new int[] { Frame.ROTATION_0, rearFacing ? Frame.ROTATION_90 : Frame.ROTATION_270, Frame.ROTATION_180, rearFacing ? Frame.ROTATION_270 : Frame.ROTATION_90 };
		return ORIENTATIONS[orientation];
	}

    public static Rect NormalizeRect (Rect box) {
        // Left becomes no greater than right, and top no greater than bottom: (50, 10, 20, 40)
        // becomes (20, 10, 50, 40), so width and height are never negative.
        return new Rect(Math.min(box.left, box.right), Math.min(box.top, box.bottom), Math.max(box.left, box.right), Math.max(box.top, box.bottom));
    }

    // Maps Play Services barcode formats to the native format flags
    public static int BarcodeFormat (int format) {
        // Codes 32 and 3 both map to 2. Any unlisted code, including 0, falls through to 512.
        return  format == 256 ? 1 :
                format == 32 ? 2 :
                format == 3 ? 2 :
                format == 64 ? 4 :
                format == 16 ? 8 :
                format == 2048 ? 16 :
                format == 1 ? 32 :
                format == 4 ? 64 :
                format == 2 ? 128 :
                format == 128 ? 256 :
                512;
    }
}
