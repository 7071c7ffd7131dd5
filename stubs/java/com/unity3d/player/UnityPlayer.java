package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Unity's player, which can't be had here; not Unity's code. The host sets
 * currentActivity. UnitySendMessage, which the native half's stand-in calls, keeps what the game
 * received, so that the example and the tests can read it.
 */
public class UnityPlayer {

    public static Activity currentActivity;
    /** Each message as { game object, method, message }, oldest first */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage (String gameObject, String methodName, String message) {
        synchronized (messages) {
            messages.add(new String[] { gameObject, methodName, message });
            messages.notifyAll();
        }
    }

    /**
     * Takes the oldest message sent to the method, waiting up to the timeout; null when none came.
     */
    public static String takeMessage (String methodName, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (messages) {
            while (true) {
                for (Iterator<String[]> it = messages.iterator(); it.hasNext();) {
                    String[] message = it.next();
                    if (message[1].equals(methodName)) {
                        it.remove();
                        return message[2];
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                messages.wait(left);
            }
        }
    }
}
