package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/**
 * Stand-in for Google Play Services' vision Frame, which isn't served here: image data in NV16,
 * NV21 or YV12, whose first width x height bytes are the luminance plane, and the rotation that
 * turns it upright.
 */
public class Frame {

    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final Metadata metadata = new Metadata();
    private ByteBuffer data;

    public Metadata getMetadata () { return metadata; }

    public int getUprightWidth () { return metadata.rotation % 2 == 1 ? metadata.height : metadata.width; }
    public int getUprightHeight () { return metadata.rotation % 2 == 1 ? metadata.width : metadata.height; }

    /**
     * The luminance plane turned upright: a quarter turn clockwise for each step of the rotation.
     */
    public byte[] getUprightLuminance () {
        int width = metadata.width, height = metadata.height, uprightWidth = getUprightWidth();
        byte[] result = new byte[width * height];
        for (int y = 0; y < getUprightHeight(); y++)
            for (int x = 0; x < uprightWidth; x++) {
                int source =
                    metadata.rotation == ROTATION_90 ? (height - 1 - x) * width + y :
                    metadata.rotation == ROTATION_180 ? (height - 1 - y) * width + width - 1 - x :
                    metadata.rotation == ROTATION_270 ? x * width + width - 1 - y :
                    y * width + x;
                result[y * uprightWidth + x] = data.get(source);
            }
        return result;
    }

    public static class Builder {

        private final Frame frame = new Frame();

        /**
         * Ignores the format, which Play Services checks is NV16, NV21 or YV12.
         */
        public Builder setImageData (ByteBuffer data, int width, int height, int format) {
            frame.data = data;
            frame.metadata.width = width;
            frame.metadata.height = height;
            return this;
        }

        public Builder setRotation (int rotation) {
            frame.metadata.rotation = rotation;
            return this;
        }

        public Frame build () { return frame; }
    }

    public static class Metadata {

        private int width, height, rotation;

        public int getWidth () { return width; }
        public int getHeight () { return height; }
        public int getRotation () { return rotation; }
    }
}
