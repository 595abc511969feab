package com.obvaro.sdk;

import android.graphics.Bitmap;

import java.util.Hashtable;

// an ad spot that BayesAdService loads an ad for and reports back to
public interface BayesAdspot {

	void adReady(Hashtable<Integer, String> texts, Hashtable<Integer, Bitmap> images,
			String html, Hashtable<String, String> video, String adSource);

	void adFailed(String result);

	void adClick(String link);

	void adReportOk(int type);

	void adReportFailed(int type);

	void setIsVideo();

	String getAdspotId();

	String getMediaId();

	String getMediaKey();

}
