package com.jcr.objecttracking;

/**
 * Stand-in of the object tracker (not served by any registry). After a start it follows the
 * rectangle through the frames fed to it by matching the target's brightness (the Y plane of the
 * NV21 frame, every fourth pixel) near its last place, and reports the rectangle found for each
 * frame. After a stop it reports nothing.
 */
public class a_2 {

    public interface e {
        void a(ObjectTracking.a_2 rect);
    }

    private static final int STEP = 4;
    private static final int RANGE = 32;

    private static a_2 instance;
    private ObjectTracking.a_2 rect;
    private int[] target;
    private e listener;

    public static a_2 a() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    public void a(e listener) {
        this.listener = listener;
    }

    /**
     * Starts on rect; its content is taken from the next frame.
     */
    public synchronized void a(ObjectTracking.a_2 rect) {
        this.rect = rect;
        target = null;
    }

    public synchronized void b() {
        rect = null;
        target = null;
    }

    public void a(byte[] frame, int width, int height) {
        ObjectTracking.a_2 found;
        synchronized (this) {
            if (rect == null) {
                return;
            }
            int w = Math.min(rect.c, width);
            int h = Math.min(rect.d, height);
            int x = clamp(rect.a, width - w);
            int y = clamp(rect.b, height - h);
            if (target == null) {
                target = sample(frame, width, x, y, w, h);
            } else {
                // The last place is tried first, so it is kept when nothing matches better.
                int best = difference(frame, width, x, y, w, h, Integer.MAX_VALUE);
                int bestX = x, bestY = y;
                for (int dy = -RANGE; dy <= RANGE; dy += STEP) {
                    for (int dx = -RANGE; dx <= RANGE; dx += STEP) {
                        int cx = clamp(x + dx, width - w);
                        int cy = clamp(y + dy, height - h);
                        int difference = difference(frame, width, cx, cy, w, h, best);
                        if (difference < best) {
                            best = difference;
                            bestX = cx;
                            bestY = cy;
                        }
                    }
                }
                x = bestX;
                y = bestY;
            }
            rect = new ObjectTracking.a_2(x, y, w, h);
            found = rect;
        }
        if (listener != null) {
            listener.a(found);
        }
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    private static int[] sample(byte[] frame, int width, int x, int y, int w, int h) {
        int[] values = new int[((w + STEP - 1) / STEP) * ((h + STEP - 1) / STEP)];
        int n = 0;
        for (int j = 0; j < h; j += STEP) {
            for (int i = 0; i < w; i += STEP) {
                values[n++] = frame[(y + j) * width + x + i] & 0xFF;
            }
        }
        return values;
    }

    /**
     * Sum of the brightness differences to the target at (x, y); stops once over limit.
     */
    private int difference(byte[] frame, int width, int x, int y, int w, int h, int limit) {
        int sum = 0;
        int n = 0;
        for (int j = 0; j < h && sum < limit; j += STEP) {
            for (int i = 0; i < w; i += STEP) {
                sum += Math.abs((frame[(y + j) * width + x + i] & 0xFF) - target[n++]);
            }
        }
        return sum;
    }
}
