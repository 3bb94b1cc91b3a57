/*
 * Loads camera settings from SharedPreferences and applies them to an android.hardware.Camera,
 * writing defaults on first use. applyBackSettings or applyFrontSettings must run first: each
 * stores the camera, a fresh copy of its parameters and the preferences in static fields that
 * every helper and applySceneMode read. The helpers only change that parameters copy. Nothing
 * reaches the camera until the entry method stops the preview and calls setParameters. The front
 * path applies neither flash nor focus mode.
 */
package www.promobile.stabilizer.version;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class CameraSettings {

    /**
     * Working copy of the camera's parameters, replaced by each entry method and by
     * applySceneMode.
     */
    private static Camera.Parameters parameters;
    private static Camera camera;
    private static SharedPreferences preferences;

    /**
     * 1920x1080 where the camera offers it, else the first picture size it lists; written only when
     * no picture size has been stored yet.
     */
    private static String defaultPictureSize() {
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        // contains finds a match because Camera.Size.equals compares width and height; this Size
        // is built only for that comparison.
        if (sizes.contains(camera.new Size(1920, 1080))) {
            return "1920x1080";
        }
        // An empty size list makes get(0) throw IndexOutOfBoundsException.
        return sizes.get(0).width + "x" + sizes.get(0).height;
    }

    public static void applyBackSettings(Camera mCamera, SharedPreferences prefs) {
        camera = mCamera;
        parameters = camera.getParameters();
        preferences = prefs;

        Log.d("setOrder", "setBack");

        // A missing back picture size marks a first run; focus and flash mode are then overwritten
        // with defaults even if they were already stored.
        if (preferences.getString("back_picture_size", null) == null) {
            SharedPreferences.Editor edit = preferences.edit();

            edit.putString("back_picture_size", defaultPictureSize());
            // The default sizes and defaultFocusMode read parameters, so parameters must be
            // assigned before this block runs.
            edit.putString("back_video_size", defaultVideoSize());
            edit.putString("focus_mode", defaultFocusMode());
            edit.putString("flash_mode", "off");
            edit.apply();
        }

        // apply() updates the in-memory preferences at once, so these reads see the defaults just
        // written.
        applyBackPictureSize(preferences.getString("back_picture_size", ""));
        applyBackVideoSize(preferences.getString("back_video_size", ""));
        applyFlashMode(preferences.getString("flash_mode", ""));
        applyFocusMode(preferences.getString("focus_mode", ""));
        applyWhiteBalance(preferences.getString("white_balance", ""));
        // A missing scene_mode key passes an empty string straight to the parameters.
        parameters.setSceneMode(preferences.getString("scene_mode", ""));
        // exposure_compensation and jpeg_quality must hold integer strings; an empty or missing
        // value makes Integer.parseInt throw NumberFormatException before setParameters runs.
        applyExposureCompensation(preferences.getString("exposure_compensation", ""));
        applyJpegQuality(preferences.getString("jpeg_quality", ""));
        applyGpsData(preferences.getBoolean("gps_data", false));

        // The preview is left stopped; nothing in this class starts it again.
        camera.stopPreview();
        camera.setParameters(parameters);
    }

    private static void applyGpsData(boolean gpsData) {

        // When GPS data is allowed, any GPS values already in the parameters are kept unchanged.
        if (!gpsData) {
            parameters.removeGpsData();
        }
    }

    /**
     * Hands the scene mode to the camera at once, on a fresh copy of its parameters.
     */
    public static void applySceneMode(String scene_mode) {
        parameters = camera.getParameters();
        parameters.setSceneMode(scene_mode);
        camera.setParameters(parameters);
    }

    private static String defaultVideoSize() {
        Camera.Size size = parameters.getPreferredPreviewSizeForVideo();
        // A camera without separate video sizes has no preferred one: its preview size is used.
        if (size == null) {
            size = parameters.getPreviewSize();
        }
        return size.width + "x" + size.height;
    }

    public static void applyFrontSettings(Camera mCamera, SharedPreferences prefs) {
        camera = mCamera;
        parameters = camera.getParameters();
        preferences = prefs;

        // focus_mode is the same key the back path reads, so a first front run also resets the
        // back camera's focus mode, though this path never applies it.
        if (preferences.getString("front_picture_size", null) == null) {
            SharedPreferences.Editor edit = preferences.edit();

            edit.putString("front_picture_size", defaultPictureSize());
            edit.putString("front_video_size", defaultVideoSize());
            edit.putString("focus_mode", defaultFocusMode());
            edit.apply();
        }

        applyFrontPictureSize(preferences.getString("front_picture_size", ""));
        applyFrontVideoSize(preferences.getString("front_video_size", ""));
        applyWhiteBalance(preferences.getString("white_balance", ""));
        parameters.setSceneMode(preferences.getString("scene_mode", ""));
        applyExposureCompensation(preferences.getString("exposure_compensation", ""));
        applyJpegQuality(preferences.getString("jpeg_quality", ""));
        applyGpsData(preferences.getBoolean("gps_data", false));


        camera.stopPreview();
        camera.setParameters(parameters);
    }


    private static void applyFrontPictureSize(String front_picture_size) {
        // "1280x720" splits into "1280" and "720"; a value with no x leaves one element, and
        // split[1] throws ArrayIndexOutOfBoundsException.
        String[] split = front_picture_size.split("x");
        parameters.setPictureSize(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
    }

    /**
     * Continuous-picture focus when the camera lists it, otherwise continuous-video.
     */
    private static String defaultFocusMode() {

        List<String> list = parameters.getSupportedFocusModes();
        if (list.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        } else {
            return Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        }

    }

    private static void applyBackPictureSize(String back_picture_size) {
        String[] split = back_picture_size.split("x");
        parameters.setPictureSize(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
    }

    // The video size is parsed but not applied to the parameters.
    private static void applyFrontVideoSize(String front_video_size) {
        String[] split = front_video_size.split("x");
    }

    private static void applyBackVideoSize(String back_video_size) {
        String[] split = back_video_size.split("x");
    }

    private static void applyFocusMode(String focus_mode) {

        parameters.setFocusMode(focus_mode);
    }

    private static void applyFlashMode(String flash_mode) {
        parameters.setFlashMode(flash_mode);
    }

    private static void applyWhiteBalance(String white_balance) {
        parameters.setWhiteBalance(white_balance);
    }

    private static void applyExposureCompensation(String exposure_compensation) {
        parameters.setExposureCompensation(Integer.parseInt(exposure_compensation));
    }

    private static void applyJpegQuality(String jpeg_quality) {
        parameters.setJpegQuality(Integer.parseInt(jpeg_quality));
    }
}
