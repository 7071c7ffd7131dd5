/*
 * Play Services' detector reports not operational while its native code is still being downloaded,
 * but this stub is not operational only when ZXing's classes can't be loaded.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Services' barcode detector, which isn't served here: ZXing decodes the
 * frame's upright luminance.
 */
public class BarcodeDetector {

    // Play Services' format of FORMATS[i] is 1 << i
    private static final BarcodeFormat[] FORMATS = {
        BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
        BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC
    };

    private final GenericMultipleBarcodeReader reader;
    private final Map<DecodeHintType, Object> hints = new HashMap<>();

    private BarcodeDetector (int formats) {
        GenericMultipleBarcodeReader loaded = null;
        try {
            List<BarcodeFormat> wanted = new ArrayList<>();
            for (int i = 0; i < FORMATS.length; i++)
                if (formats == 0 || (formats & (1 << i)) != 0) wanted.add(FORMATS[i]);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            loaded = new GenericMultipleBarcodeReader(new MultiFormatReader());
        } catch (NoClassDefFoundError ex) { }
        reader = loaded;
    }

    public boolean isOperational () { return reader != null; }

    public SparseArray<Barcode> detect (Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        int width = frame.getUprightWidth(), height = frame.getUprightHeight();
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(frame.getUprightLuminance(), width, height, 0, 0, width, height, false)));
        try {
            for (Result result : reader.decodeMultiple(image, hints)) {
                // The box around the points that ZXing located the code by
                Rect box = null;
                for (ResultPoint point : result.getResultPoints()) {
                    if (box == null) box = new Rect((int)point.getX(), (int)point.getY(), (int)point.getX(), (int)point.getY());
                    else box.union((int)point.getX(), (int)point.getY());
                }
                int format = 0;
                while (FORMATS[format] != result.getBarcodeFormat()) format++;
                barcodes.append(barcodes.size(), new Barcode(result.getText(), 1 << format, box != null ? box : new Rect()));
            }
        } catch (NotFoundException ex) { }
        return barcodes;
    }

    public static class Builder {

        private int formats;

        /**
         * The context is ignored in this stub, while Play Services' builder uses it to reach the
         * detector it loads.
         */
        public Builder (Context context) { }

        /** A mask of Play Services' formats; 0 asks for all */
        public Builder setBarcodeFormats (int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build () { return new BarcodeDetector(formats); }
    }
}
