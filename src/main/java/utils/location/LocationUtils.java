/*
 * Reports whether location services are on by asking the system LocationManager about its GPS and
 * network providers; a missing manager counts as off.
 */
package utils.location;

import android.content.Context;
import android.location.LocationManager;

/**
 * 定位服务相关
 */
public class LocationUtils {

	/**
	 * GPS 或网络定位任一打开即为已开启
	 */
	public static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}
}
