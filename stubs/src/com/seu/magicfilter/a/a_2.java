package com.seu.magicfilter.a;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import com.seu.magicfilter.e.d;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the camera-filter library's camera engine (not served by any registry). It opens the
 * device camera through android.hardware.Camera, shows the preview on the MagicCameraView's
 * surface, lists the camera's sizes, runs face detection, takes pictures and records video with
 * MediaRecorder. It draws no filters.
 */
public class a_2 {

    /**
     * Id of the camera in use: 0 back, 1 front.
     */
    public static int a;

    private static a_2 instance;
    private static Camera camera;
    private static SurfaceHolder surface;
    private static boolean previewing;
    private static boolean detecting;
    private static MediaRecorder recorder;
    private static File recordFile;
    private static final c_2 previewSize = new c_2();

    private a_3 frameListener;
    private b_2 cameraListener;

    /**
     * The preview size: a is the width (the long side), b the height.
     */
    public static class c_2 {
        public int a;
        public int b;
    }

    /**
     * Preview frames (NV21), and the preview (re)started.
     */
    public interface a_3 {
        void a(byte[] frame, int width, int height);

        void c();
    }

    /**
     * Faces found, and a picture taken (the shutter is free again).
     */
    public interface b_2 {
        void a(Camera.Face[] faces);

        void b();
    }

    public static a_2 a() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    public void a(a_3 listener) {
        frameListener = listener;
    }

    public void a(b_2 listener) {
        cameraListener = listener;
    }

    /**
     * The open camera. Camera a is opened when none is open, e.g. after a pause closed it.
     */
    public static Camera m() {
        if (camera == null) {
            camera = Camera.open(a);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(a, info);
            // The screen stays upright: the documented formula for a display rotation of 0.
            camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - info.orientation) % 360 : info.orientation);
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera c) {
                    if (a().frameListener != null) {
                        a().frameListener.a(data, previewSize.a, previewSize.b);
                    }
                }
            });
            camera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
                @Override
                public void onFaceDetection(Camera.Face[] faces, Camera c) {
                    if (a().cameraListener != null) {
                        a().cameraListener.a(faces);
                    }
                }
            });
        }
        return camera;
    }

    /**
     * Sets the preview size and (re)starts the preview.
     */
    public void a(d size) {
        Camera c = m();
        stopPreview();
        Camera.Parameters parameters = c.getParameters();
        parameters.setPreviewSize(size.a(), size.b());
        c.setParameters(parameters);
        previewSize.a = size.a();
        previewSize.b = size.b();
        startPreview();
    }

    public static c_2 g() {
        return previewSize;
    }

    /**
     * Called by MagicCameraView with its surface, and with null when the surface is gone; the camera
     * is then closed, so that another camera user (the Camera2 video mode) can open it.
     */
    public static void setSurface(SurfaceHolder holder) {
        surface = holder;
        if (holder == null) {
            a(false);
        } else if (camera != null) {
            startPreview();
        }
    }

    private static void startPreview() {
        // Without a surface the preview starts when the view's surface is created.
        if (surface == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surface);
        } catch (IOException e) {
            Log.e("CameraEngine", "no preview surface", e);
            return;
        }
        camera.startPreview();
        previewing = true;
        if (a().frameListener != null) {
            a().frameListener.c();
        }
    }

    private static void stopPreview() {
        camera.stopPreview();
        // Stopping the preview also stops face detection.
        previewing = false;
        detecting = false;
    }

    /**
     * Closes the camera: false when the screen pauses (m() opens it again), true when the screen is
     * left, which also forgets the listeners.
     */
    public static void a(boolean leave) {
        if (camera != null) {
            camera.setPreviewCallback(null);
            stopPreview();
            camera.release();
            camera = null;
        }
        if (leave) {
            instance = null;
        }
    }

    /**
     * Flash: 0 auto, 1 off, 2 on. A camera without that mode keeps its flash as it is.
     */
    public static void a(int flash) {
        String mode = new String[]{Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_OFF,
                Camera.Parameters.FLASH_MODE_ON}[flash];
        Camera.Parameters parameters = m().getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            m().setParameters(parameters);
        }
    }

    /**
     * Starts face detection while the preview runs, if the camera can detect faces.
     */
    public static void c() {
        if (camera != null && previewing && !detecting && camera.getParameters().getMaxNumDetectedFaces() > 0) {
            camera.startFaceDetection();
            detecting = true;
        }
    }

    public static void d() {
        if (detecting) {
            camera.stopFaceDetection();
            detecting = false;
        }
    }

    public static List<d> h() {
        return sizes(m().getParameters().getSupportedPreviewSizes());
    }

    public static List<d> i() {
        return sizes(m().getParameters().getSupportedPictureSizes());
    }

    public static List<d> j() {
        Camera.Parameters parameters = m().getParameters();
        // null means the camera records at its preview sizes.
        List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();
        return sizes(videoSizes != null ? videoSizes : parameters.getSupportedPreviewSizes());
    }

    private static List<d> sizes(List<Camera.Size> cameraSizes) {
        List<d> sizes = new ArrayList<>();
        for (Camera.Size size : cameraSizes) {
            sizes.add(new d(size.width, size.height));
        }
        return sizes;
    }

    /**
     * Opens the other camera (back and front take turns). The caller then sets its parameters and
     * preview size.
     */
    public static void switchCamera() {
        if (Camera.getNumberOfCameras() > 1) {
            a(false);
            a = (a + 1) % Camera.getNumberOfCameras();
            m();
        }
    }

    /**
     * Turn of pictures and videos. rotation is how far the screen's controls are turned (0 upright,
     * 90 on the side), so the device is turned the other way.
     */
    private static int outputRotation(int rotation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(a, info);
        int device = (360 - rotation) % 360;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation - device + 360) % 360;
        }
        return (info.orientation + device) % 360;
    }

    /**
     * Takes a JPEG picture into file, restarts the preview that taking it stopped, and reports the
     * shot.
     */
    public static void takePicture(double rotation, File file, com.seu.magicfilter.d.a_2.a_3 listener) {
        Camera c = m();
        Camera.Parameters parameters = c.getParameters();
        parameters.setRotation(outputRotation((int) rotation));
        c.setParameters(parameters);
        final com.seu.magicfilter.d.a_2 saver = new com.seu.magicfilter.d.a_2(file, listener);
        c.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera taken) {
                // Handed on through the main looper, so the caller's shot has returned before the
                // next one starts, whenever the camera calls back.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        saver.a(data);
                        if (camera != null) {
                            stopPreview();
                            startPreview();
                        }
                        if (a().cameraListener != null) {
                            a().cameraListener.b();
                        }
                    }
                });
            }
        });
    }

    /**
     * Records the camera into path with MediaRecorder. width and height are the video size in either
     * order: the camera's frames lie with the long side across and the hint turns the video upright.
     */
    public static void startRecord(int width, int height, String path, int rotation) {
        Camera c = m();
        recorder = new MediaRecorder();
        c.unlock();
        recorder.setCamera(c);
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        CamcorderProfile profile = CamcorderProfile.get(a, CamcorderProfile.QUALITY_HIGH);
        profile.videoFrameWidth = Math.max(width, height);
        profile.videoFrameHeight = Math.min(width, height);
        recorder.setProfile(profile);
        recorder.setOrientationHint(outputRotation(rotation));
        recorder.setOutputFile(path);
        recordFile = new File(path);
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e("CameraEngine", "cannot record to " + path, e);
            recorder.release();
            recorder = null;
            c.lock();
            return;
        }
        recorder.start();
    }

    public static void stopRecord() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
            camera.lock();
            try {
                recordFile.createNewFile();
            } catch (IOException e) {
                Log.e("CameraEngine", "cannot create " + recordFile, e);
            }
        }
    }
}
