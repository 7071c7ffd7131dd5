package com.pelmeria.natcamextended;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.gms.vision.Frame;

import java.nio.ByteBuffer;

public abstract class MetadataProvider {

    protected Frame frame;
    private byte[] buffer;
    /**
     * All detection and detector setup run in order on this one thread at priority 9, so frame and
     * the detector are only touched there.
     */
    private HandlerThread thread = new HandlerThread("NatCamMetadataThread", 9);
    private Handler handler;
    
    private int format;
    protected Context context;

    public MetadataProvider (Context context, int format) {
        thread.start();
        this.context = context;
        this.format = format;
        handler = new Handler(thread.getLooper());
        // Setup is posted, not run, so the detector is built on the worker thread.
        handler.post(new Runnable() {
            public void run () { initialize(); }
        });
    }

    public final void onFrame (final byte[] data, final int width, final int height, final int orientation) {
        // A different array means any queued work refers to the old buffer, so it is dropped and
        // the cached Frame is cleared before the new one is used. Before the first frame only the
        // detector's setup is queued, and it must stay.
        if (buffer != null && buffer != data) {
            handler.removeCallbacksAndMessages(null);
            handler.post(new Runnable() {
                public void run () { frame = null; }
            });
        }
        buffer = data;
        handler.post(new Runnable() {
            public void run () {
                checkFrame(data, width, height, orientation);
                update();   
            }
        });
    }

    private void checkFrame (byte[] data, int width, int height, int orientation) {
        // The cached Frame wraps the array without copying it, so it is rebuilt only when the size
        // or rotation changes.
        if (frame != null && (frame.getMetadata().getWidth() != width || frame.getMetadata().getHeight() != height || frame.getMetadata().getRotation() != orientation))
            frame = null;
        frame = frame == null ? new Frame.Builder().setImageData(ByteBuffer.wrap(data), width, height, format).setRotation(orientation).build() : frame;
    }

    protected abstract void initialize ();
    protected abstract void update ();
}
