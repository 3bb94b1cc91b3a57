package com.seu.magicfilter;

import com.seu.magicfilter.c.c.b_2;
import com.seu.magicfilter.widget.MagicCameraView;

import java.io.File;

/**
 * Stand-in of the camera-filter library's engine (not served by any registry): it keeps the chosen
 * filter and beauty level, which it does not draw, and hands pictures, recording and the camera
 * switch to the camera engine stand-in (com.seu.magicfilter.a.a_2).
 */
public class a_2 {

    private b_2 filter = b_2.NONE;
    private int beautyLevel;

    /**
     * Builder: a(view) builds the engine for the view, which shows the preview by itself.
     */
    public static class a_3 {
        public a_2 a(MagicCameraView view) {
            return new a_2();
        }
    }

    public void a(int level) {
        beautyLevel = level;
    }

    public void a(b_2 type) {
        filter = type;
    }

    public void b() {
        com.seu.magicfilter.a.a_2.switchCamera();
    }

    public void a(double rotation, File file, com.seu.magicfilter.d.a_2.a_3 listener) {
        com.seu.magicfilter.a.a_2.takePicture(rotation, file, listener);
    }

    public void a(int width, int height, String path, int rotation) {
        com.seu.magicfilter.a.a_2.startRecord(width, height, path, rotation);
    }

    public void a() {
        com.seu.magicfilter.a.a_2.stopRecord();
    }
}
