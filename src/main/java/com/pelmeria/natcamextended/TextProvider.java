/*
 * Runs text recognition on the frame held by the MetadataProvider base and reports each recognized
 * block's normalized box, time and string to NatCamExtended.
 */
package com.pelmeria.natcamextended;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

public class TextProvider extends MetadataProvider {
	
	private TextRecognizer detector;
	
	public TextProvider (Context ctx, int format) { super(ctx, format); }

	@Override protected void initialize () {
		detector = new TextRecognizer.Builder(context).build();
		if (detector == null) com.pelmeria.natcam.NatCamUtilities.LogError("Failed to initialize text provider");
	}
	
	@Override public void update () {
		// Skips the frame while the recognizer is missing or not yet operational, so detect never
		// runs on an unusable detector.
		if (detector == null || !detector.isOperational()) return;
		SparseArray<TextBlock> texts = detector.detect(frame);
		if (texts.size() == 0) return;
		com.pelmeria.natcam.NatCamUtilities.LogVerbose("Found " + texts.size() + " texts");
		int len = texts.size();
		for (int i = 0; i < len; ++i) {
			final TextBlock text = texts.valueAt(i);
			final Rect rect = NatCamUtilities.NormalizeRect(text.getBoundingBox());
			// Each block gets its own call stamped with the current time, so three blocks give
			// three UpdateText calls.
			NatCamExtended.UpdateText(rect.left, rect.top, rect.width(), rect.height(), System.currentTimeMillis(), null, text.getValue());
		}
	}
}
