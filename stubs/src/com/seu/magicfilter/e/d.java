package com.seu.magicfilter.e;

/**
 * Stand-in of the camera-filter library's size (not served by any registry): a() is the width,
 * b() the height; written as "WIDTHxHEIGHT".
 */
public class d {

    private final int width;
    private final int height;

    public d(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int a() {
        return width;
    }

    public int b() {
        return height;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof d && ((d) o).width == width && ((d) o).height == height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
