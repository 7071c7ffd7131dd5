package com.pelmeria.natcam;

import java.util.ArrayList;
import java.util.List;

/**
 * Queues work, from any thread, for the game's render thread, where the GL context is. The host
 * calls RenderEvent once per rendered frame from Unity's render event.
 */
public final class NatCamRenderDispatch {

    public interface RenderCallback {
        void Invoke ();
    }

    /**
     * Parallel to callbacks: index i of one belongs with index i of the other. Both lists are
     * guarded by the lock on callbacks.
     */
    private static final List<RenderCallback> callbacks = new ArrayList<>();
    private static final List<Integer> delays = new ArrayList<>();

    public static void Dispatch (RenderCallback callback) { Dispatch(callback, 0); }

    /**
     * Runs the callback after the given number of render events has passed; 0 runs it on the next.
     */
    public static void Dispatch (RenderCallback callback, int delay) {
        synchronized (callbacks) {
            callbacks.add(callback);
            delays.add(delay);
        }
    }

    public static void RenderEvent () {
        List<RenderCallback> due = new ArrayList<>();
        synchronized (callbacks) {
            // Due callbacks keep their dispatch order. Delay 2 runs on the third event.
            for (int i = 0; i < callbacks.size(); i++) {
                int delay = delays.get(i);
                if (delay <= 0) {
                    due.add(callbacks.remove(i));
                    // i-- makes the loop recheck index i, which now holds the next entry after the
                    // removal.
                    delays.remove(i--);
                } else delays.set(i, delay - 1);
            }
        }
        // Run outside the lock: a callback may dispatch more work, which waits for the next event
        for (RenderCallback callback : due)
            callback.Invoke();
    }
}
