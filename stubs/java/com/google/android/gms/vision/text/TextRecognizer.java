/*
 * Text is read by running the tesseract program on a temporary grey image, so this stub is
 * operational only when tesseract --version runs and exits with 0. Play Services' recognizer
 * instead reports not operational while its files are still being downloaded.
 */
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Services' text recognizer, which isn't served here: Tesseract reads the
 * frame's upright luminance, and each of the blocks it finds becomes a TextBlock.
 */
public class TextRecognizer {

    private final boolean operational;

    private TextRecognizer () {
        boolean found;
        try {
            found = new ProcessBuilder("tesseract", "--version").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
        } catch (IOException | InterruptedException ex) {
            found = false;
        }
        operational = found;
    }

    public boolean isOperational () { return operational; }

    public SparseArray<TextBlock> detect (Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        List<Rect> boxes = new ArrayList<>();
        List<StringBuilder> values = new ArrayList<>();
        File image = null;
        try {
            image = File.createTempFile("frame", ".pgm");
            try (OutputStream stream = new FileOutputStream(image)) {
                stream.write(("P5\n" + frame.getUprightWidth() + " " + frame.getUprightHeight() + "\n255\n").getBytes());
                stream.write(frame.getUprightLuminance());
            }
            Process tesseract = new ProcessBuilder("tesseract", image.getPath(), "stdout", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            BufferedReader output = new BufferedReader(new InputStreamReader(tesseract.getInputStream()));
            // Columns: level, page, block, paragraph, line, word, left, top, width, height, confidence, text
            int lastLine = -1;
            for (String line = output.readLine(); line != null; line = output.readLine()) {
                String[] columns = line.split("\t");
                if (columns.length < 11 || !columns[0].matches("\\d+")) continue;
                int level = Integer.parseInt(columns[0]), left = Integer.parseInt(columns[6]), top = Integer.parseInt(columns[7]);
                if (level == 2) {
                    boxes.add(new Rect(left, top, left + Integer.parseInt(columns[8]), top + Integer.parseInt(columns[9])));
                    values.add(new StringBuilder());
                } else if (level == 5 && columns.length > 11 && !columns[11].trim().isEmpty() && !values.isEmpty()) {
                    StringBuilder value = values.get(values.size() - 1);
                    int lineId = Integer.parseInt(columns[3]) * 1000 + Integer.parseInt(columns[4]);
                    if (value.length() > 0) value.append(lineId != lastLine ? "\n" : " ");
                    value.append(columns[11].trim());
                    lastLine = lineId;
                }
            }
            tesseract.waitFor();
        } catch (IOException | InterruptedException ex) {
            return blocks;
        } finally {
            if (image != null) image.delete();
        }
        for (int i = 0; i < boxes.size(); i++)
            if (values.get(i).length() > 0) blocks.append(blocks.size(), new TextBlock(values.get(i).toString(), boxes.get(i)));
        return blocks;
    }

    public static class Builder {

        /**
         * The context is ignored in this stub, while Play Services' builder uses it to load the
         * recognizer.
         */
        public Builder (Context context) { }

        public TextRecognizer build () { return new TextRecognizer(); }
    }
}
