package com.jcr.objecttracking;

/**
 * Stand-in of the object tracker's types (not served by any registry). a_2 is a rectangle in
 * preview-frame pixels: a x, b y, c width, d height.
 */
public class ObjectTracking {

    public static class a_2 {
        public int a;
        public int b;
        public int c;
        public int d;

        public a_2(int a, int b, int c, int d) {
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;
        }
    }
}
