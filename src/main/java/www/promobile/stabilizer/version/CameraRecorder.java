package www.promobile.stabilizer.version;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Wraps a MediaRecorder around a camera supplied by com.seu.magicfilter.a.a_2.m(). Call prepare,
 * then start, then release.
 */
public class CameraRecorder {
    private String tag = CameraRecorder.class.getSimpleName();
    private Camera camera;
    private MediaRecorder recorder;
    private boolean started;
    private static CameraRecorder instance;

    public static CameraRecorder getInstance() {
        if (instance == null) {
            instance = new CameraRecorder();
        }
        return instance;
    }

    /**
     * Create a File for saving an image (type 1) or video (type 2)
     */
    private static File createOutputFile(int type) {
        File mediaFile = null;

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MagicCamera");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (type == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "JCR_" + timeStamp + ".jpg");
        } else if (type == 2) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "JCR_" + timeStamp + ".mp4");
        }

        return mediaFile;
    }

    public boolean prepare(int rotation) {
        Log.d(tag, "prepare");
        // Step 1: Unlock and set camera to MediaRecorder
        camera = com.seu.magicfilter.a.a_2.m();

        recorder = new MediaRecorder();
        // The camera must be unlocked before MediaRecorder can take it over. A failed prepare or
        // start relocks it.
        camera.unlock();
        recorder.setCamera(camera);

        // Step 2: Set sources
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set a CamcorderProfile
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        recorder.setProfile(profile);

        // Step 4: Set output file
        File outputFile = createOutputFile(2);
        if (outputFile == null) {
            release();
            camera.lock();
            return false;
        }
        recorder.setOutputFile(outputFile.getPath());
        recorder.setOrientationHint(rotation);

        // capture at a fifth of the profile's frame rate
        recorder.setCaptureRate(profile.videoFrameRate / 5);

        // Prepare configured MediaRecorder
        boolean prepared = true;
        try {
            recorder.prepare();
        } catch (IllegalStateException e) {
            Log.d(tag, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            // Releases the recorder on failure. After a false return, start must not be called.
            release();
            camera.lock();
            prepared = false;
        } catch (IOException e) {
            Log.d(tag, "IOException preparing MediaRecorder: " + e.getMessage());
            release();
            camera.lock();
            prepared = false;
        }
        return prepared;
    }

    public boolean start() {
        boolean started = true;
        Log.d(tag, "start");
        try {
            recorder.start();
            this.started = true;
        } catch (Exception e) {
            // Gives the camera back to the app after a failed start.
            release();
            Camera camera = com.seu.magicfilter.a.a_2.m();
            camera.lock();
            started = false;
        }
        return started;
    }

    public void release() {
        // A started recorder is stopped first, so the MP4 file is finished.
        if (started) {
            started = false;
            recorder.stop();
        }
        recorder.release();
    }
}
