/*
 * Reads connection state from Android system services. It reports whether the connected Wi-Fi
 * network matches a given SSID and whether an active or mobile data connection is up.
 */
package crop.computer.askey.spiderwifimesh.dashboard.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import crop.computer.askey.spiderwifimesh.logger.LOG;

public class WiFiHelper {

	private static final String TAG = WiFiHelper.class.getSimpleName();

	public static boolean checkCurrentWifi(WifiManager wiFiManager, String ssid) {

		WifiInfo wifiInfo = wiFiManager.getConnectionInfo();
		String currentSSID = wifiInfo.getSSID(); //get current connected wifi ssid

		if(currentSSID==null){
			return false;
		}else{
			String subCurrnetSSID = "";
			// strip the double quotes that may surround the reported ssid
			if(wifiInfo.getSSID().contains("\"")){
				// Every double quote in the name is removed, including any inside it, before the
				// case-sensitive comparison.
				subCurrnetSSID = currentSSID.replace("\"","");

			}else{
				subCurrnetSSID = currentSSID;
			}
			Log.e("checkCurrentWifi", subCurrnetSSID.equals(ssid) + "");
			return subCurrnetSSID.equals(ssid);
		}
	}

	public static boolean isInternetConnected(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// True for a network that is connected or still connecting; this reflects link state only,
		// not whether any remote host is reachable.
		return (networkInfo != null && networkInfo.isConnectedOrConnecting());
	}

	private boolean isConnectToMobile(ConnectivityManager connMgr){
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		LOG.d(TAG, "mobile: " + mobile);
		LOG.d(TAG, "ismobileConnected: " + (mobile.getState() == NetworkInfo.State.CONNECTED));
		// Only the CONNECTED state counts here, unlike isInternetConnected, which also accepts
		// CONNECTING.
		return  (mobile.getState() == NetworkInfo.State.CONNECTED)? true : false;
	}
}
