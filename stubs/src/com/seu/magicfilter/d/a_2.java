package com.seu.magicfilter.d;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in of the camera-filter library's picture saver (not served by any registry): writes the
 * camera's JPEG to the file and gives the listener the file's path.
 */
public class a_2 {

    public interface a_3 {
        void a(String path);
    }

    private final File file;
    private final a_3 listener;

    public a_2(File file, a_3 listener) {
        this.file = file;
        this.listener = listener;
    }

    public void a(byte[] jpeg) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            Log.e("SavePicture", "cannot write " + file, e);
            return;
        }
        listener.a(file.getPath());
    }
}
