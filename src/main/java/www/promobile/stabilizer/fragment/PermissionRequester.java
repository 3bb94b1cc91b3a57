/*
 * Drives a chain of permission groups for DeviceFragment. A granted storage group leads to
 * requestAudioAccess, location to requestCameraAccess and camera to onDeviceButtonClicked, while
 * audio ends in onAudioGranted. request calls the granted step at once when every permission is
 * held; otherwise it shows a rationale or asks the system. The system's answer comes back through
 * onPermissionResult, which the fragment must call with its results.
 */
package www.promobile.stabilizer.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import permissions.dispatcher.PermissionRequest;

/**
 * Runtime permission dispatcher of DeviceFragment. Each group calls the fragment's method when
 * its permissions are held or granted, shows the rationale (with a PermissionRequest to proceed or
 * cancel) when the system asks for one, and on a refusal calls the denied method, or the
 * never-ask method when the system will not ask again.
 */
final class PermissionRequester {

    /**
     * Each code is both the requestPermissions code and the row of PERMISSIONS it asks for. The
     * codes must stay 0 to 3 and contiguous, because onPermissionResult checks that range.
     */
    private static final int REQUEST_STORAGE = 0;
    private static final int REQUEST_AUDIO = 1;
    private static final int REQUEST_LOCATION = 2;
    private static final int REQUEST_CAMERA = 3;

    /**
     * A group counts as held only when every permission in its row is granted.
     */
    private static final String[][] PERMISSIONS = {
            {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
            {Manifest.permission.RECORD_AUDIO},
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
            {Manifest.permission.CAMERA}};

    private PermissionRequester() {
    }

    static void requestStoragePermission(DeviceFragment target) {
        request(target, REQUEST_STORAGE);
    }

    static void requestAudioPermission(DeviceFragment target) {
        request(target, REQUEST_AUDIO);
    }

    static void requestLocationPermission(DeviceFragment target) {
        request(target, REQUEST_LOCATION);
    }

    static void requestCameraPermission(DeviceFragment target) {
        request(target, REQUEST_CAMERA);
    }

    static void onPermissionResult(DeviceFragment target, int requestCode, int[] grantResults) {
        // Codes outside 0 to 3 belong to other requests and are ignored.
        if (requestCode < REQUEST_STORAGE || requestCode > REQUEST_CAMERA) {
            return;
        }
        // An empty result, which the system gives when a request is interrupted, counts as
        // refused. Results of [GRANTED, DENIED] also give false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            onGranted(target, requestCode);
        } else if (shouldShowRationale(target, requestCode)) {
            onDenied(target, requestCode);
        } else {
            onNeverAskAgain(target, requestCode);
        }
    }

    /**
     * Has three outcomes. If all are held, onGranted runs with no dialog. If a rationale is
     * needed, the request is wrapped in a PermissionRequest for the fragment's dialog. Otherwise
     * the system dialog is shown directly.
     */
    private static void request(final DeviceFragment target, final int requestCode) {
        boolean held = true;
        for (String permission : PERMISSIONS[requestCode]) {
            // Checked against the activity, so the fragment must be attached when this runs.
            held &= ContextCompat.checkSelfPermission(target.getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (held) {
            onGranted(target, requestCode);
        } else if (shouldShowRationale(target, requestCode)) {
            PermissionRequest request = new PermissionRequest() {
                @Override
                public void proceed() {
                    // Fragment.requestPermissions delivers the answer to the fragment's
                    // onRequestPermissionsResult, which must forward it here.
                    target.requestPermissions(PERMISSIONS[requestCode], requestCode);
                }

                @Override
                public void cancel() {
                    // Cancelling the rationale is handled as a denial, without asking the system.
                    onDenied(target, requestCode);
                }
            };
            switch (requestCode) {
                case REQUEST_STORAGE:
                    target.showFilePermissionRationale(request);
                    break;
                case REQUEST_AUDIO:
                    target.showAudioPermissionRationale(request);
                    break;
                case REQUEST_LOCATION:
                    target.showLocationPermissionRationale(request);
                    break;
                // REQUEST_CAMERA falls to default here and in the switches below.
                default:
                    target.showCameraPermissionRationale(request);
                    break;
            }
        } else {
            target.requestPermissions(PERMISSIONS[requestCode], requestCode);
        }
    }

    private static boolean shouldShowRationale(DeviceFragment target, int requestCode) {
        // True if any permission in the group needs a rationale.
        for (String permission : PERMISSIONS[requestCode]) {
            if (target.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a code to the fragment's next step; storage and location go on to another request
     * rather than ending there.
     */
    private static void onGranted(DeviceFragment target, int requestCode) {
        switch (requestCode) {
            case REQUEST_STORAGE:
                target.requestAudioAccess();
                break;
            case REQUEST_AUDIO:
                target.onAudioGranted();
                break;
            case REQUEST_LOCATION:
                target.requestCameraAccess();
                break;
            default:
                target.onDeviceButtonClicked();
                break;
        }
    }

    private static void onDenied(DeviceFragment target, int requestCode) {
        switch (requestCode) {
            case REQUEST_STORAGE:
                target.handleFilePermissionDenied();
                break;
            case REQUEST_AUDIO:
                // A denied audio request calls requestAudioAccessAgain rather than a denial
                // handler.
                target.requestAudioAccessAgain();
                break;
            case REQUEST_LOCATION:
                target.handleLocationPermissionDenied();
                break;
            default:
                target.handleCameraPermissionDenied();
                break;
        }
    }

    private static void onNeverAskAgain(DeviceFragment target, int requestCode) {
        switch (requestCode) {
            case REQUEST_STORAGE:
                target.showFilePermissionDenied();
                break;
            case REQUEST_AUDIO:
                // A never-ask-again refusal of audio ends with no call to the fragment.
                break;
            case REQUEST_LOCATION:
                target.showLocationPermissionDenied();
                break;
            default:
                target.showCameraPermissionDenied();
                break;
        }
    }
}
