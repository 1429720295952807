/*
 * Persists the app's settings in one private SharedPreferences file, with a get/set pair per
 * setting that routes through private helpers for int, long and string values. Every read opens
 * the file and falls back to a default when the key is absent: 0 for numbers and an empty string
 * for text, so a flag that was never written reads as 0. Every write commits synchronously before
 * returning. Byte arrays are kept as Base64 text. A pair of methods lets callers use their own
 * strings as int keys. All methods are static and take the Context used to open the file.
 */
package com.elvotix.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class DataStorage {

	/**
	 * Name of the single preferences file shared by every key in this class, including the keys
	 * declared further down beside their accessors.
	 */
	private static final String PREFERENCE_NAME = "HIDEME_PREFS";

	/**
	 * Each constant's string value is the stored key, so changing a value would orphan data
	 * already saved under the old key.
	 */
	private static final String LAST_FILES = "LAST_FILES";
	private static final String PATH_TO_FILES = "PATH_TO_FILES";
	private static final String USER_PASS = "USER_PASS";
	private static final String REAL_PASS = "REAL_PASS";
	private static final String PASS_HASH = "PASS_HASH";
	private static final String COLLECTED_STATISTIC = "COLLECTED_STATISTIC";
	private static final String STATISTIC_TO_SEND = "STATISTIC_TO_SEND";
	private static final String COLLECT = "COLLECT";
	private static final String NUMBER_OF_STARTS = "NUMBER_OF_STARTS";
	private static final String NO_RECENT = "NO_RECENT";
	private static final String FAKE_PYN = "FAKE_PYN";
	private static final String STEALTH_MODE = "STEALTH_MODE";
	private static final String BREAK_IN = "BREAK_IN";
	private static final String SHOULD_HIDE = "SHOULD_HIDE";
	private static final String SHOULD_FINISH = "SHOULD_FINISH";
	private static final String BUY_DIALOG_SHOWN = "BUY_DIALOG_SHOWN";
	private static final String MAIN_CONFIG = "MAIN_CONFIG";
	private static final String ADDITIONAL_CONFIG = "ADDITIONAL_CONFIG";
	private static final String MIGRATION_CHECKED = "MIGRATION_CHECKED";
	private static final String LAST_PURCHASE_CHECK = "LAST_PURCHASE_CHECK";
	private static final String BACKUP_ENABLED = "BACKUP_ENABLED";
	private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
	private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
	private static final String LAST_BACKUP_CHECK = "LAST_BACKUP_CHECK";
	private static final String BACKUP_AUTO = "BACKUP_AUTO";
	private static final String BACKUP_WIFI = "BACKUP_WIFI";
	private static final String STORAGE_WARNING = "STORAGE_WARNING";
	private static final String ANALYTICS_SEND = "ANALYTICS_SEND";
	private static final String BACKUP_DIALOG_SHOWN = "BACKUP_DIALOG_SHOWN";
	private static final String SHOULD_NOT_VIBRATE = "SHOULD_NOT_VIBRATE";
	private static final String SHOULD_NOT_ASK_ON_EXIT = "SHOULD_NOT_ASK_ON_EXIT";


	/**
	 * Reads with a default of 0, so callers cannot tell an unset key from one stored as 0. A key
	 * must be read with the same type it was written with, because SharedPreferences throws
	 * ClassCastException on a mismatch.
	 */
	private static int getIntVar(Context ctx, String name)
	{
		final SharedPreferences settings = ctx.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
		return settings.getInt(name, 0);
	}

	private static void setIntVar(Context ctx, String name, int val)
	{
		final SharedPreferences settings = ctx.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putInt(name, val);
		// commit() blocks until the value is written to disk, so the next read sees it and it
		// survives the process ending right after. It runs on the caller's thread.
		editor.commit();
	}


	/**
	 * Used only for LAST_BACKUP_CHECK, which needs the 64-bit range; that key must never be read
	 * through getIntVar.
	 */
	private static long getLongVar(Context ctx, String name)
	{
		final SharedPreferences settings = ctx.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
		return settings.getLong(name, 0);
	}

	private static void setLongVar(Context ctx, String name, long val)
	{
		final SharedPreferences settings = ctx.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putLong(name, val);
		editor.commit();
	}

	private static String getStringVar(Context ctx, String name)
	{
		final SharedPreferences settings = ctx.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
		// An unset key comes back as an empty string rather than null.
		return settings.getString(name, "");
	}

	private static void setStringVar(Context ctx, String name, String val)
	{
		final SharedPreferences settings = ctx.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, val);
		editor.commit();
	}


	public static void setLastFiles(Context ctx, int val) {
		setIntVar(ctx, LAST_FILES, val);
	}

	public static int getLastFiles(Context ctx) {
		return getIntVar(ctx, LAST_FILES);
	}
	
	/**
	 * Blanks four string keys by writing empty strings instead of removing them; since
	 * getStringVar also defaults to an empty string, a blanked key reads the same as one never
	 * written.
	 */
	public static void clearOld(Context ctx) {
		setStringVar(ctx, PATH_TO_FILES, "");
		setStringVar(ctx, USER_PASS, "");
		setStringVar(ctx, REAL_PASS, "");
		setStringVar(ctx, PASS_HASH, "");		
	}

	public static void setCollectedStatistic(Context ctx, String val) {
		setStringVar(ctx, COLLECTED_STATISTIC, val);
	}

	public static String getCollectedStatistic(Context ctx) {
		return getStringVar(ctx, COLLECTED_STATISTIC);
	}


	public static void setStatisticToSend(Context ctx, String val) {
		setStringVar(ctx, STATISTIC_TO_SEND, val);
	}

	public static String getStatisticToSend(Context ctx) {
		return getStringVar(ctx, STATISTIC_TO_SEND);
	}

	/**
	 * Flag-like settings from here on are kept as ints rather than booleans, and an unset one
	 * reads as 0.
	 */
	public static void setCollect(Context ctx, int val) {
		setIntVar(ctx, COLLECT, val);
	}

	public static int getCollect(Context ctx) {
		return getIntVar(ctx, COLLECT);
	}
	
	public static int getStarts(Context ctx) {
		return getIntVar(ctx, NUMBER_OF_STARTS);
	}

	/**
	 * Reads and then writes in two separate file accesses; on a fresh install getStarts returns 0,
	 * so the first call stores 1.
	 */
	public static void incrementStarts(Context ctx) {		
		setIntVar(ctx, NUMBER_OF_STARTS, getStarts(ctx)+1);
	}

	public static int getNoRecent(Context ctx)
	{
		return getIntVar(ctx, NO_RECENT);
	}

	public static void setNoRecent(Context ctx, int val)
	{
		setIntVar(ctx, NO_RECENT, val);
	}
	
	public static int getStealthMode(Context ctx) {
		return getIntVar(ctx, STEALTH_MODE);
	}

	public static void setStealthMode(Context ctx, int val) {		
		setIntVar(ctx, STEALTH_MODE, val);
	}
	
	public static void setFakePyn(Context ctx, String pin) {
		setStringVar(ctx, FAKE_PYN, pin);
	}
	
	public static String getFakePyn(Context ctx) {
		return getStringVar(ctx, FAKE_PYN);
	}
	
	public static int getBreakIn(Context ctx) {
		return getIntVar(ctx, BREAK_IN);
	}
	public static void setBreakIn(Context ctx, int val) {
		setIntVar(ctx, BREAK_IN, val);
	}
	
	public static int getShouldHide(Context ctx) {
		return getIntVar(ctx, SHOULD_HIDE);
	}
	
	public static void setShouldHide(Context ctx, int val) {
		setIntVar(ctx, SHOULD_HIDE, val);
	}
	
	public static int getBuyDialogShow(Context ctx) {
		return getIntVar(ctx, BUY_DIALOG_SHOWN);
	}
	public static void setBuyDialogShow(Context ctx, int val) {
		setIntVar(ctx, BUY_DIALOG_SHOWN, val);
	}

	/**
	 * Base64.DEFAULT wraps the text with line breaks, which decode accepts, so the round trip
	 * through getMainConfig returns the original bytes.
	 */
	public static void setMainConfig(Context ctx, byte[] json) {		
		setStringVar(ctx, MAIN_CONFIG, Base64.encodeToString(json, Base64.DEFAULT));
	}

	public static byte[] getMainConfig(Context ctx) {
		// Decodes the stored text; text that is not valid Base64 makes Base64.decode throw
		// IllegalArgumentException.
		return Base64.decode(getStringVar(ctx, MAIN_CONFIG), Base64.DEFAULT);
	}


	/**
	 * Stored the same way as the main config, under its own key.
	 */
	public static void setAdditionalConfig(Context ctx, byte[] json) {		
		setStringVar(ctx, ADDITIONAL_CONFIG, Base64.encodeToString(json, Base64.DEFAULT));
	}

	public static byte[] getAdditionalConfig(Context ctx) {
		return Base64.decode(getStringVar(ctx, ADDITIONAL_CONFIG), Base64.DEFAULT);
	}
	
	public static int getShouldFinish(Context ctx) {
		return getIntVar(ctx, SHOULD_FINISH);
	}
	
	public static void setShouldFinish(Context ctx, int val) {
		setIntVar(ctx, SHOULD_FINISH, val);
	}

	public static int getMigrationChecked(Context ctx) {
		return getIntVar(ctx, MIGRATION_CHECKED);
	}
	
	public static void setMigrationChecked(Context ctx, int val) {
		setIntVar(ctx, MIGRATION_CHECKED, val);
	}


	/**
	 * Held as an int, unlike the long used for the last backup check, so any value passed here
	 * must fit in 32 bits.
	 */
	public static int getLastPurchaseCheck(Context ctx) {
		return getIntVar(ctx, LAST_PURCHASE_CHECK);
	}
	
	public static void setLastPurchaseCheck(Context ctx, int val) {
		setIntVar(ctx, LAST_PURCHASE_CHECK, val);
	}


	public static int getBackupEnabled(Context ctx) {
		return getIntVar(ctx, BACKUP_ENABLED);
	}
	
	public static void setBackupEnabled(Context ctx, int e) {
		setIntVar(ctx, BACKUP_ENABLED, e);
	}
	


	public static void setDropboxAccessKey(Context ctx, String val) {
		setStringVar(ctx, ACCESS_KEY_NAME, val);
	}

	public static String getDropboxAccessKey(Context ctx) {
		return getStringVar(ctx, ACCESS_KEY_NAME);
	}

	public static void setDropboxAccessSecret(Context ctx, String val) {
		setStringVar(ctx, ACCESS_SECRET_NAME, val);
	}

	public static String getDropboxAccessSecret(Context ctx) {
		return getStringVar(ctx, ACCESS_SECRET_NAME);
	}
	
	/**
	 * Stored as a long; reading this key through getIntVar would throw.
	 */
	public static long getLastBackupCheck(Context ctx) {
		return getLongVar(ctx, LAST_BACKUP_CHECK);
	}
	
	public static void setLastBackupCheck(Context ctx, long val) {
		setLongVar(ctx, LAST_BACKUP_CHECK, val);
	}

	public static int getAutoBackupEnabled(Context ctx) {
		return getIntVar(ctx, BACKUP_AUTO);
	}
	
	public static void setAutoBackupEnabled(Context ctx, int e) {
		setIntVar(ctx, BACKUP_AUTO, e);
	}

	public static int getWifiOnlyEnabled(Context ctx) {
		return getIntVar(ctx, BACKUP_WIFI);
	}
	
	public static void setWifiOnlyEnabled(Context ctx, int e) {
		setIntVar(ctx, BACKUP_WIFI, e);
	}
	
	public static int getStorageWarning(Context ctx) {
		return getIntVar(ctx, STORAGE_WARNING);
	}


	public static void setStorageWarning(Context ctx, int e) {
		setIntVar(ctx, STORAGE_WARNING, e);
	}
	
	
	public static int getBackupDialogShow(Context ctx) {
		return getIntVar(ctx, BACKUP_DIALOG_SHOWN);
	}
	public static void setBackupDialogShow(Context ctx, int val) {
		setIntVar(ctx, BACKUP_DIALOG_SHOWN, val);
	}

	public static int getAnalyticsSend(Context ctx) {
		return getIntVar(ctx, ANALYTICS_SEND);
	}
	
	public static void setAnalyticsSend(Context ctx, int val) {
		setIntVar(ctx, ANALYTICS_SEND, val);
	}	
	
	public static int getShouldNotVibrate(Context ctx) {
		return getIntVar(ctx, SHOULD_NOT_VIBRATE);
	}
	
	public static void setShouldNotVibrate(Context ctx, int val) {
		setIntVar(ctx, SHOULD_NOT_VIBRATE, val);
	}	
	
	public static int getShouldNotAskOnExit(Context ctx) {
		return getIntVar(ctx, SHOULD_NOT_ASK_ON_EXIT);
	}
	
	public static void setShouldNotAskOnExit(Context ctx, int val) {
		setIntVar(ctx, SHOULD_NOT_ASK_ON_EXIT, val);
	}


	/**
	 * Keys declared here live in the same preferences file as the ones above.
	 */
	private static final String SLIDESHOW_DELAY = "SLIDESHOW_DELAY";

	public static void setSlideshowDelay(Context ctx, int val) {
		setIntVar(ctx, SLIDESHOW_DELAY, val);
	}
	
	public static int getSlideshowDelay(Context ctx)
	{
		return getIntVar(ctx, SLIDESHOW_DELAY);
	}
	
	private static final String FOLDER_SHOWN = "FOLDER_SHOWN";
	
	public static void setFolderShown(Context ctx, int val) {
		setIntVar(ctx, FOLDER_SHOWN, val);
	}
	
	
	private static final String VIDEO_SHOWN = "VIDEO_SHOWN";
	
	/**
	 * Like every int getter here, this returns 0 until setVideoShown has stored a value.
	 */
	public static int getVideoShown(Context ctx)
	{
		return getIntVar(ctx, VIDEO_SHOWN);
	}
	
	public static void setVideoShown(Context ctx, int e) {
		setIntVar(ctx, VIDEO_SHOWN, e);
	}	
	
	public static int getFolderShown(Context ctx)
	{
		return getIntVar(ctx, FOLDER_SHOWN);
	}

	/**
	 * Uses the caller's string itself as the preference key and stores 1 under it, so a string
	 * equal to one of the key constants above would overwrite that setting.
	 */
	public static void setAnalyticsKeyUsed(Context ctx, String key) {
		setIntVar(ctx, key, 1);
	}


	/**
	 * Returns 1 once setAnalyticsKeyUsed has run for this key, and 0 before that.
	 */
	public static int getAnalyticsKeyUsed(Context ctx, String key) {
		return getIntVar(ctx, key);
	}
}
