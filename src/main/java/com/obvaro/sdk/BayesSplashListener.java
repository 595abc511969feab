package com.obvaro.sdk;

// the app's callbacks for a splash ad
public interface BayesSplashListener {

	void onAdReady();

	void onAdFailed();

	void onAdClick();

	// type: 1 show, 2 click, 3 video start, 4 video mid, 5 video end
	void onAdReportOk(int type);

	void onAdReportFailed(int type);

	void onAdClose();

	void onAdShow();

}
