/*
 * Saves and loads two encrypted config texts, each kept twice: as a file under .hideme on external
 * storage and as a copy in DataStorage. The main text uses the key from CryptBasic.get128Key, the
 * additional one a key from get192Key built from a password. Reads try the file first; on any
 * exception they decode the DataStorage copy instead, rewrite the file from it and tell DBEngine
 * the config changed. Failures are swallowed, so callers see false, nothing, or an empty string.
 */
package com.elvotix.free.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elvotix.free.DBEngine;
import com.elvotix.free.DataStorage;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigUtils {

	public static final String CONFIG_FILE_NAME = "main.cf";
	public static final String PASS_FILE_NAME = "add.cf";
	
	public static String getDeviceId(Context ctx){
		
		TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// The telephony id can be null or empty, in which case the Wi-Fi MAC address is used
		// instead.
		String devID = tm.getDeviceId();
		
		if(devID == null || devID.equals("")){
		
			WifiManager wifiMan = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			devID = wifiMan.getConnectionInfo().getMacAddress();
		}
		
		return devID;
	}
	
	public static boolean isMailValid(String mail){
		
		Pattern p = Pattern.compile("^[a-zA-Z0-9_+.-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,}$");
		Matcher m = p.matcher(mail);
		
		return m.matches();
	}
	
	public static boolean writeConfigAndEncrypt(Context ctx, String cont){
		
		boolean success = false;
		
		try{
			
			byte[] encrypted = CryptBasic.encode(CryptBasic.get128Key(), cont.getBytes());
			// The settings copy is stored before the file write, so it survives a failed write;
			// the returned flag reflects only the file write.
			DataStorage.setMainConfig(ctx, encrypted);/*save config to settings*/
			success = writeConfig(encrypted);
		}catch(Exception ex){}
		
		return success;
	}
	
	public static boolean writeConfig(byte[] content){
		
		return FileBasic.writeToFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/.hideme/", CONFIG_FILE_NAME, content);		
	}
	
	public static String readConfigAndDecrypt(Context ctx){
		
		String cont = "";
	
		try {
			
			// Any exception while reading or decoding the file falls through to the settings copy
			// below.
			cont = new String(CryptBasic.decode(CryptBasic.get128Key(), readConfig()));
			/*keep a copy in settings if none is stored yet*/
			if(cont != null && cont.length() > 10 && DataStorage.getMainConfig(ctx).length == 0){
				// The file is read again so that the settings keep the encrypted bytes, not the
				// decoded text.
				DataStorage.setMainConfig(ctx, readConfig());
			} 
			
		} catch (Exception e) {/*use settings*/		
			
			try{
				
				byte[] s = DataStorage.getMainConfig(ctx);
				if(s.length > 0){
					
					cont = new String(CryptBasic.decode(CryptBasic.get128Key(), s));
					if(cont != null && cont.length() > 10){
						
						/*update config file*/
						if(ConfigUtils.writeConfigAndEncrypt(ctx,cont)){
							// DBEngine is notified only when the file rewrite succeeded.
							DBEngine.getInstance(ctx).mainConfigChanged();
						}
						return cont;
					}
					return "";
					
				}
				
			}catch(Exception exe){
				
				exe.printStackTrace();
				return "";
			}
			// Reached only when the settings copy is empty, so the result is "".
			e.printStackTrace();
			cont = "";
		}
		
		return cont;
	}
	
	/**
	 * Reads the encrypted main config file
	 * @return raw file content
	 */
	public static byte[] readConfig(){
		
		return FileBasic.readTextFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/.hideme/", CONFIG_FILE_NAME);
	}
	
	public static boolean propertiesExist(){
		
		// Checks only the main file, not the additional file or any settings copy.
		File config = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/.hideme/", CONFIG_FILE_NAME);
		return config.exists();
	}
	
	public static void writeAddConfigAndEncrypt(Context ctx, String text, String password){
		try {
			
			byte[] encrypted = CryptBasic.encode(CryptBasic.get192Key(password), text.getBytes());
			DataStorage.setAdditionalConfig(ctx, encrypted);
			// The file write's result is ignored, so a failed write still leaves the settings copy
			// updated.
			writeAddConfig(encrypted);
			
		} catch (Exception e) {}
	}
	
	public static void writeAddConfig(byte[] text){
		
		FileBasic.writeToFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/.hideme/", PASS_FILE_NAME, text);
	}
	
	public static String readAddConfigAndDecrypt(Context ctx, String password){
		
		String cont = "";
		
		try {
			
			cont = new String(CryptBasic.decode(CryptBasic.get192Key(password), readAddConfig()));
			/*keep a copy in settings if none is stored yet*/
			if(cont != null && cont.length() > 10 && DataStorage.getAdditionalConfig(ctx).length == 0){
				DataStorage.setAdditionalConfig(ctx, readAddConfig());
			} 
			
		} catch (Exception e) {/*use settings*/		
			
			try{
				
				byte[] s = DataStorage.getAdditionalConfig(ctx);
				Log.w("LEN:",""+s.length );
				if(s.length > 0){
					
					cont = new String(CryptBasic.decode(CryptBasic.get192Key(password), s));
					
					if(cont != null && cont.length() > 10){
						
						/*update config file*/
						writeAddConfigAndEncrypt(ctx,cont,password);
						// Called whether or not the rewrite worked, since writeAddConfigAndEncrypt
						// reports nothing back.
						DBEngine.getInstance(ctx).addConfigChanged();
						return cont;
						
					}
					return "";
					
				}
				
			}catch(Exception exe){
				
				exe.printStackTrace();
				return "";
			}
			e.printStackTrace();
			cont = "";
		}
		
		return cont;
	}
	
	public static byte[] readAddConfig(){
		
		return FileBasic.readTextFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/.hideme/", PASS_FILE_NAME);
	}
	
	
}
