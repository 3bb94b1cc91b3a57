/*
 * Keeps a lazily created shared helper and a static Context for media file work. deleteFile
 * removes a file from disk and, for video and image extensions, its MediaStore row as well. The
 * inner callback scans a pending path once the scanner connects, clears that pending state, and
 * disconnects after the scan completes.
 */
package utils.common;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class MediaFileHelper {

	private static Context appContext=null;
	
	private static MediaFileHelper instance = null; 

	private MediaScannerConnection scanner;
	private ScanCallback scanCallback;
	private String pendingPath;
	private String pendingMimeType;
	
	public MediaFileHelper(Context context) {
		// deleteFile uses the static context, so an instance made here has one too.
		appContext = context;
		this.scanCallback = null;
		this.scanner = null;
		this.pendingPath = null;
		this.pendingMimeType = null;
		
		if (scanCallback == null) {
			scanCallback = new ScanCallback();
		}

		if (scanner == null) {
			scanner = new MediaScannerConnection(context, scanCallback);
		}
	}
	
	public static MediaFileHelper getInstance(Context context) {
		// The static context is replaced on every call, even when the instance already exists, so
		// deleteFile uses the latest caller's context.
		appContext = context;
		if (instance == null) {
			instance = new MediaFileHelper(context);
		}
		return instance;
	}	
	

	/**
    * 删除媒体文件时也删除ContentResolver中的相关数据
    * @param filePath
    */
 public  void  deleteFile( String filePath){
         File f =new File(filePath);
         // Directories and missing paths are ignored, and the extension checks are case-sensitive,
         // so "a.JPG" takes the plain delete branch.
         if (f.isFile()){
             String path=f.getPath();
             if (path.endsWith(".mp4")){
                 appContext.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,MediaStore.Video.Media.DATA+"= ?",new String[]{path});
                 // The video file is deleted from disk whether or not a MediaStore row matched.
                 f.delete();
              }else if (path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith(".bmp") ){
                 int deletedRows = appContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,MediaStore.Images.Media.DATA+"= ?",new String[]{path});
                 // An image stays on disk unless at least one MediaStore row was removed.
                 if (deletedRows > 0)
                     f.delete();
                 else
                 	Log.e( "MediaScanner","删除文件失败");
              }else {
                  f.delete();
              }
          }
      }
	
	private class ScanCallback implements MediaScannerConnection.MediaScannerConnectionClient {

		@Override
		public void onMediaScannerConnected() {

			if (pendingPath != null)
				scanner.scanFile(pendingPath, pendingMimeType);

			pendingPath = null;
			pendingMimeType = null;
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			scanner.disconnect();
		}

	}
}
