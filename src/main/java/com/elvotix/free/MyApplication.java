package com.elvotix.free;

import android.app.Application;
import android.util.Log;

import com.elvotix.free.utils.CryptBasic;

/**
 * Keeps the open session in memory: where the vault is, its keys, and what was bought. Purchase
 * states read -1 until the billing service or the old app has answered.
 */
public class MyApplication extends Application {

	private static boolean fakeMode = false;

	private String pathToFiles = "";
	private String userPass = "";
	private String realPass = "";

	private int backupBought = -1;
	private int hideMePremium = -1;
	private int appBought = -1;

	public String amazonLog = "";

	public static void setFakeMode(boolean fake) {
		fakeMode = fake;
	}

	public static boolean isModeFake() {
		return fakeMode;
	}

	public String getPathToFiles() {
		return pathToFiles;
	}

	public void setPathToFiles(String path) {
		pathToFiles = path;
	}

	public String getUserPass() {
		return userPass;
	}

	public void setUserPass(String pass) {
		userPass = pass;
	}

	public String getRealPass() {
		return realPass;
	}

	public void setRealPass(String pass) {
		realPass = pass;
	}

	/**
	 * The hash of the session's PIN; none while the session holds no PIN.
	 */
	public String getPassHash() {
		return realPass.equals("") ? "" : CryptBasic.MD5(realPass);
	}

	/**
	 * Ends the session, as the auto-lock does.
	 */
	public void cleanData() {
		pathToFiles = "";
		userPass = "";
		realPass = "";
		setFakeMode(false);
	}

	public int isBackupBought() {
		return backupBought;
	}

	public void setBackupBoughtValue(int val) {
		backupBought = val;
	}

	public int isHideMePremium() {
		return hideMePremium;
	}

	public void setHideMePremium(int val) {
		hideMePremium = val;
	}

	public void setAppBoughtValue(int val) {
		appBought = val;
	}

	/**
	 * The analytics service these fed is not part of the app: the names are logged.
	 */
	public void screenStarted(String name) {
		Log.i("Screen", name);
	}

	public void eventTriggered(String category, String event) {
		Log.i(category, event);
	}
}
