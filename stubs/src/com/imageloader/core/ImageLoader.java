package com.imageloader.core;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Stand-in for the image loader the video player calls (not served by any registry): each
 * with/load/into request is handed on to Glide, which also draws a frame of a local video.
 */
public class ImageLoader {

    private final Context context;
    private String path;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader load(String path) {
        this.path = path;
        return this;
    }

    public void into(ImageView view) {
        Glide.with(context).load(path).into(view);
    }
}
