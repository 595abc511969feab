/*
 * Builds the JSON body of an ad request. The body holds the ad spot's three ids and the device's
 * OS name and version, maker, model and screen size in pixels, taken from the Activity's current
 * display metrics.
 */
package com.obvaro.sdk;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

// builds the ad request: the ad spot's ids and the device's facts
public class DeviceInfoUtil {

	private Activity activity;

	public DeviceInfoUtil(Activity activity) {
		this.activity = activity;
	}

	public JSONObject getDeviceInfo(String adspotId, String mediaId, String mediaKey) {
		JSONObject jsonObject = new JSONObject();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		try {
			jsonObject.put("adspotId", adspotId);
			jsonObject.put("mediaId", mediaId);
			jsonObject.put("mediaKey", mediaKey);
			jsonObject.put("os", "android");
			jsonObject.put("osVersion", Build.VERSION.RELEASE);
			jsonObject.put("make", Build.MANUFACTURER);
			jsonObject.put("model", Build.MODEL);
			jsonObject.put("screenWidth", dm.widthPixels);
			jsonObject.put("screenHeight", dm.heightPixels);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

}
