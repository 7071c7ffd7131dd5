/*
 * Detects barcodes in camera preview frames with Play Services and reports each one to native
 * code. The base provider runs initialize once on its worker thread to build the detector. Before
 * each update call, the base provider fills the shared frame field. Update reads that frame, puts
 * each bounding box's corners in order and calls NatCamExtended.UpdateBarcode.
 */
package com.pelmeria.natcamextended;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

public class BarcodeProvider extends MetadataProvider {

    private BarcodeDetector detector;

    public BarcodeProvider (Context context, int format) {
        super(context, format);
    }

    @Override
    protected void initialize () {
        // Formats bitmask covering every format handled by NatCamUtilities.BarcodeFormat
        detector = new BarcodeDetector.Builder(context)
            .setBarcodeFormats(2551)
            .build();
        if (detector == null)
            com.pelmeria.natcam.NatCamUtilities.LogError("Failed to initialize barcode provider");
    }

    @Override
    protected void update () {
        // Until the detector reports it is operational, each frame is dropped rather than queued,
        // so nothing is reported for it.
        if (detector == null || !detector.isOperational())
            return;
        SparseArray<Barcode> barcodes = detector.detect(frame);
        if (barcodes.size() != 0) {
            com.pelmeria.natcam.NatCamUtilities.LogVerbose("Found "+barcodes.size()+" barcodes");
            for (int i = 0, len = barcodes.size(); i < len; ++i) {
                Barcode barcode = barcodes.valueAt(i);
                Rect box = NatCamUtilities.NormalizeRect(barcode.getBoundingBox());
                // The timestamp is taken now, at detection, not at capture. The data argument is
                // always null. The detector's format code is converted to the native flag by
                // BarcodeFormat.
                NatCamExtended.UpdateBarcode(box.left, box.top, box.width(), box.height(), System.currentTimeMillis(), null, barcode.rawValue, NatCamUtilities.BarcodeFormat(barcode.format));
            }
        }
    }
}
