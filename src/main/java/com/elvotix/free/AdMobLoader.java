/*
 * Loads an AdMob interstitial for a given activity through one shared loader and shows it as soon
 * as it arrives. showAd stores the activity, resets the id index and calls tryNext, which builds a
 * new interstitial for the current id and starts loading it with the shared listener. On load, the
 * listener stores 0 via DataStorage.setFolderShown, shows the ad and clears
 * MainScreen.requestingAd. On failure, it logs the error code.
 */
package com.elvotix.free;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobLoader {
	private static AdMobLoader instance = null;

	/**
	 * Ad unit ids, tried in array order; currentIdIndex is static, so every caller shares one
	 * position.
	 */
	private static String[] adMobIds = { "ca-app-pub-0000000000000000/0000000000" };

	private static int currentIdIndex = 0;

	private Activity act;

	private InterstitialAd mInterstitialAd;

	/**
	 * One listener is reused by every interstitial and reads act and mInterstitialAd, so tryNext
	 * must set both before loading starts.
	 */
	AdListener ad = new AdListener() {
		@Override
		public void onAdLoaded() {
			MyApplication.writeToLog(act, "Add loaded, showing it");

			DataStorage.setFolderShown(act, 0);
			mInterstitialAd.show();

			MainScreen.requestingAd = false;
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {

			// error code 3 means the request succeeded but there was no ad to serve
			boolean noFill = false;
			if (errorCode == 3) {
				noFill = true;
			}

			// A no-fill result only logs, while any other error also clears requestingAd.
			if (noFill) {
				MyApplication.writeToLog(act, "No fill for this id");
			} else {
				MyApplication.writeToLog(act, "Failed with error code " + errorCode);
				MainScreen.requestingAd = false;
			}
		}
	};

	private AdMobLoader() {

	}

	public static synchronized AdMobLoader getInstance() {
		if (instance == null) {
			instance = new AdMobLoader();
		}
		return instance;
	}

	public void showAd(Activity activity) {

		act = activity;
		// Each call starts again from the first id.
		currentIdIndex = 0;

		tryNext();

	}

	private void tryNext() {

		// With the one id listed, index 0 loads and any index of 1 or more reaches the out-of-ids
		// log.
		if (currentIdIndex >= adMobIds.length) {
			MyApplication.writeToLog(act, "We are out of AdMob ids");
		} else {

			mInterstitialAd = new InterstitialAd(act);
			mInterstitialAd.setAdUnitId(adMobIds[currentIdIndex]);

			MyApplication.writeToLog(act, "Requesting add for id " + adMobIds[currentIdIndex]);

			mInterstitialAd.setAdListener(ad);

			AdRequest adRequest = new AdRequest.Builder().build();

			mInterstitialAd.loadAd(adRequest);

		}
	}
}
