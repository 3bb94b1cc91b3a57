/*
 * Finds, counts, names and sorts the photos and videos in a MagicCamera folder under the public
 * Pictures directory, and builds firmware and config file names. refreshPhotos and refreshVideos
 * clear and refill the shared static lists photoPaths and videoPaths. Each list is sorted in
 * descending order by a key parsed from the file name. getAllMedia runs both refreshes, merges the
 * two lists into a new one and sorts it again, and getNewestMedia takes the head of that list.
 * createMediaFilePath names new files with "JCR", a time stamp and part of an MD5 hash.
 */
package www.promobile.stabilizer.version;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import utils.common.DateTimeUtils;
import utils.hash.Md5Utils;

public class MediaFiles {


    /**
     * Shared and returned directly by refreshPhotos, so the next refresh clears a list a caller
     * may still be holding.
     */
    public static List<String> photoPaths = new ArrayList<String>();
    public static List<String> videoPaths = new ArrayList<String>();
    public static int limit = 5;

    /**
     * Creates the folder if it is missing and returns null if it cannot be made.
     */
    public static String getMagicCameraDirectory() {
        File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MagicCamera");
        if (!path.exists() && !path.mkdirs())
            return null;

        return path.getPath();
    }

    public static String firmwareFileName(final int deviceFwVersion) {
        // The version becomes at least two lowercase hex digits: 10 gives "firmware_0a.enc", and
        // 300 gives "firmware_12c.enc".
        return "firmware" + String.format("_%02x", deviceFwVersion) + ".enc";
    }

    public static String getFilesDirPath(final Context activity) {
        return activity.getFilesDir().getAbsolutePath();
    }

    public static String configFileName(final String macAddress) {
        return macAddress + ".cfg";
    }

    public static String firmwareDirPath(final String product, final String version) {
        // Relative path with a trailing separator; on Android, product "p" and version "1" give
        // "./firmware/p/1/".
        return "./firmware/" + product + File.separator + version + File.separator;
    }

    public static String firmwareFilePath(final String product, final String version, final String
            fileName) {
        return firmwareDirPath(product, version) + fileName;
    }

    /**
     * Matches image extensions case-insensitively. A missing (null) or unreadable directory counts
     * as 0.
     */
    public static int countImages(final String path) {
        int count = 0;
        if (path == null) return count;
        File picturesDirectory = new File(path);
        File[] files = picturesDirectory.listFiles();
        if (files != null) for (File file : files) {
            if (file.isFile()) {
                int i = file.getPath().lastIndexOf(".");
                // Paths with no dot, or only a leading one, are skipped.
                if (i <= 0) continue;
                String ext = file.getPath().substring(i);

                if (ext.toLowerCase().equals(".jpg") || ext.toLowerCase().equals(".jpeg") || ext.toLowerCase()
                        .equals(".bmp") || ext.toLowerCase().equals(".png") || ext.toLowerCase().equals(".gif")) {
                    count++;
                }
            }
        }
        return count;
    }

    public static String getNewestMedia(int size) {
        // Rescans the folder through getAllMedia on every call.
        List<String> paths = getAllMedia();

        // The list is sorted newest first; with no media this returns null.
        return paths.isEmpty() ? null : paths.get(0);
    }

    /**
     * The sort key from a media file name split at "_": the second part followed by the first six
     * characters of the third (the date and the time of day to the second), read as a Long. For
     * "a_111_222222_x.jpg" the key is 111222222. A name of any other shape gives 0, so it sorts
     * after the camera's files.
     */
    private static Long sortKey(String[] parts) {
        try {
            return Long.valueOf(parts[1] + parts[2].substring(0, 6));
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    public static List<String> getAllMedia(){
        List<String> paths = new ArrayList<String>();

        // Refreshing first also replaces the contents of the shared photoPaths and videoPaths.
        refreshPhotos();
        refreshVideos();
        paths.addAll(photoPaths);
        paths.addAll(videoPaths);

        // If the sort throws, the trace is printed and the list is returned in whatever order it
        // then has.
        try {
            // Sorted by sortKey, descending.
            Collections.sort(paths, new Comparator() { // 按时间降序

                @Override
                public int compare(Object object1, Object object2) {
                    String[] path1 = new File(object1.toString()).getName().split("_");
                    String[] path2 = new File(object2.toString()).getName().split("_");
                    Long s1 = sortKey(path1);
                    Long s2 = sortKey(path2);
                    return (s2.compareTo(s1));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paths;
    }
    /**
     * Unlike countImages, this matches only the lowercase ".mp4" suffix and does not check isFile.
     */
    public static int countVideos(final String path) {
        int count = 0;
        // A missing (null) directory counts as 0, as in countImages.
        if (path == null) return count;
        File picturesDirectory = new File(path);
        File[] files = picturesDirectory.listFiles();
        if (files != null) for (File file : files) {
            int i = file.getPath().lastIndexOf(".");
            if (file.getPath().endsWith(".mp4") && i > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns null when the folder cannot be made. The type picks the extension, and the hash part
     * is the first seven characters of Md5Utils.md5 applied to the current time in milliseconds.
     */
    public static String createMediaFilePath(final int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_PICTURES), "MagicCamera");
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
            return null;

        // The clock is read again for the hash below, so the stamp and the hash can come from
        // slightly different instants.
        String time = DateTimeUtils.formatFileStamp(System.currentTimeMillis());

        // type 1 is a photo, anything else a video
        if (type == 1) {
            return mediaStorageDir.getPath() + File.separator + "JCR" + time + "_" + Md5Utils.md5(String.valueOf(System.currentTimeMillis())).substring(0, 7) + ".jpg";
        } else {
            return mediaStorageDir.getPath() + File.separator + "JCR" + time + "_" + Md5Utils.md5(String.valueOf(System.currentTimeMillis())).substring(0, 7) + ".mp4";
        }

    }

    public static List<String> refreshPhotos() {
        // Cleared before any check, so each early null return leaves the shared list empty.
        photoPaths.clear();

        // Without the folder (no storage access yet) the shared list stays empty.
        String directory = getMagicCameraDirectory();
        if (directory == null) return null;
        File picturesDirectory = new File(directory);
        File[] files = picturesDirectory.listFiles();
        // An unreadable folder also returns null and leaves the list empty.
        if (files == null) return null;
        for (File file : files) {
            if (file.isFile()) {
                int indexExt = file.getPath().lastIndexOf(".");
                int indexName = file.getPath().lastIndexOf("/");
                // Paths with no dot, or only a leading one, are skipped, as in countImages.
                if (indexExt <= 0) continue;
                String filename = file.getPath().substring(indexName + 1, indexExt);
                String ext = file.getPath().substring(indexExt);

                if (ext.toLowerCase().equals(".jpg") || ext.toLowerCase().equals(".jpeg") || ext.toLowerCase()
                        .equals(".bmp") || ext.toLowerCase().equals(".png") || ext.toLowerCase().equals(".gif")) {
                    photoPaths.add(file.getPath());
                }

            }
        }

        try {
            // Uses the same descending key as getAllMedia.
            Collections.sort(photoPaths, new Comparator() { // 按时间降序

                @Override
                public int compare(Object object1, Object object2) {
                    String[] path1 = new File(object1.toString()).getName().split("_");
                    String[] path2 = new File(object2.toString()).getName().split("_");
                    Long s1 = sortKey(path1);
                    Long s2 = sortKey(path2);
                    return (s2.compareTo(s1));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


        return photoPaths;
    }

    public static List<String> refreshVideos() {

        // Cleared first, so each null return below leaves videoPaths empty.
        videoPaths.clear();

        String directory = getMagicCameraDirectory();
        if (directory == null) return null;
        File picturesDirectory = new File(directory);
        File[] files = picturesDirectory.listFiles();
        if (files == null) return null;
        for (File file : files) {

            // Only the lowercase ".mp4" suffix is taken, without an isFile check.
            if (file.getPath().endsWith(".mp4")) {
                int indexExt = file.getPath().lastIndexOf(".");
                int indexName = file.getPath().lastIndexOf("/");
                if (indexExt <= 0) continue;
                String filename = file.getPath().substring(indexName + 1, indexExt);
                videoPaths.add(file.getPath());
            }
        }

        try {
            Collections.sort(videoPaths, new Comparator() { // 按时间降序

                @Override
                public int compare(Object object1, Object object2) {
                    String[] path1 = new File(object1.toString()).getName().split("_");
                    String[] path2 = new File(object2.toString()).getName().split("_");
                    Long s1 = sortKey(path1);
                    Long s2 = sortKey(path2);
                    return (s2.compareTo(s1));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return videoPaths;
    }

}
