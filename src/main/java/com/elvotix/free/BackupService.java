/*
 * Keeps a folder tree on external storage and two config files in step with a Dropbox account,
 * working from a background IntentService. Each run checks the enable flag and the stored
 * credentials and builds a Dropbox client in mApi. It then either downloads the config files, or
 * goes on to an optional full comparison and then drains the event queue kept by DBEngine.
 * makeInitialSynchro lists the local and Dropbox trees as PVFile paths in one shared form, finds
 * what each side lacks with findMissing, and queues add, restore or remove events, which the queue
 * loop then replays against Dropbox or the local disk. While a local config exists, a wakeup alarm
 * starts the service again every six hours.
 */
package com.elvotix.free;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AppKeyPair;
import com.elvotix.free.utils.ConfigUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * STATE_ALL, STATE_BACKUP and STATE_RESTORE are the values the OPTIONS extra may carry; times
 * below are in milliseconds, 21,600,000 for both six-hour intervals and 86,400,000 for the one-day
 * record age.
 */
public class BackupService extends IntentService {

	/** The Constant STATE_ALL. */
    public static final int STATE_ALL=1;
	
	/** The Constant STATE_BACKUP. */
	public static final int STATE_BACKUP=2;
	
	/** The Constant STATE_RESTORE. */
	public static final int STATE_RESTORE=3;
	
	/** The Constant BETWEEN_STORAGE_CHECKS. */
    private static final int BETWEEN_STORAGE_CHECKS=6*60*60*1000;
	
	/** The Constant BETWEEN_BACKUP_PROCEDURES. */
	private static final int BETWEEN_BACKUP_PROCEDURES=6*60*60*1000;
	
	/** The Constant RECORD_TOO_OLD_PERIOD. */
	private static final int RECORD_TOO_OLD_PERIOD=24*60*60*1000;
	
	/** The m api. */
	private  DropboxAPI<AndroidAuthSession> mApi;
	
	/**
	 * Instantiates a new backup service.
	 */
	public BackupService() {
		// The name given to IntentService labels its worker thread, and intents are handled one at
		// a time on it.
		super("backup");
	}
	
	/**
	 * Extract path.
	 *
	 * @param val the val
	 * @return the string
	 */
	public static String extractPath(String val)
	{
		// Skips the seven characters of .hideme plus the slash after it, so
		// /sdcard/vault/.hideme/data/a.jpg becomes data/a.jpg, the path used on Dropbox.
		return val.substring(val.indexOf(".hideme")+8);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A value below 1 ends the run before rescheduleStart, so no further alarm is set and
		// periodic runs stop until something starts the service again.
		if(DataStorage.getBackupEnabled(this)<1)
		{
			return;
		}
		
		AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		   AndroidAuthSession session = new AndroidAuthSession(appKeys);
		   String accessToken = DataStorage.getDropboxAccessKey(this);
		   String accessSecret = DataStorage.getDropboxAccessSecret(this);
		   
		   // Without both stored values the run ends here, also without setting an alarm.
		   if(accessToken==null || accessSecret==null || accessToken.length()==0 || accessSecret.length()==0)
		   {
			   return;
		   }
		   
		   session.setOAuth2AccessToken(accessSecret);
		   
		    // mApi is rebuilt for every intent, and every helper below reads it, so they must only
		    // run after this line.
		    mApi = new DropboxAPI<AndroidAuthSession>(session);
		    if(mApi.getSession().isLinked())
		    {
		    	if(intent.getExtras()!=null)
		    	{
		    		// SPECIAL set to true only downloads the config files; on success
		    		// noConfigResolveSituation starts this service again without extras, and that
		    		// run takes the normal path.
		    		boolean flag = intent.getExtras().getBoolean("SPECIAL", false);
		    		if(flag)
		    		{
		    			//Download the config files from dropbox
		    			noConfigResolveSituation(true);
		    			return;
		    		}
		    		else
		    		{
		    			// OPTIONS carries one of the STATE values, and 0 or a missing extra skips
		    			// the forced comparison.
		    			int opt = intent.getExtras().getInt("OPTIONS",0);
		    			if(opt>0)
		    			{
		    				// The auto-backup flag is forced to 1 only for this sync, so its events
		    				// are queued, and then set back to what it was. Processing then
		    				// continues into the normal path below.
		    				int autoBackup = DataStorage.getAutoBackupEnabled(this);
		    				DataStorage.setAutoBackupEnabled(this,1);
		    				makeInitialSynchro(opt);
		    				DataStorage.setAutoBackupEnabled(this,autoBackup);
		    			}
		    		}
		    	}
		    	// An empty string from ConfigUtils means there is no usable local config; no alarm
		    	// is set on this branch, and only a successful download starts the service again.
		    	if(ConfigUtils.readConfigAndDecrypt(this).equals(""))
		    	{
		    		//There is no local config file - download it from dropbox
		    		noConfigResolveSituation(false);
		    	}
		    	else
		    	{
		    		// Set before the Wi-Fi check and the queue, so the next run comes even when
		    		// this one sends nothing. The same PendingIntent replaces the previous alarm.
		    		rescheduleStart(BETWEEN_STORAGE_CHECKS);
		    		long lbc = DataStorage.getLastBackupCheck(this);
			    	// lbc is 0 after a config download and otherwise the end of the last full
			    	// comparison; with the last check at 10:00, a run at 15:00 skips the
			    	// comparison, since five hours is under the limit, while a run at 16:01 does
			    	// it.
			    	if(DataStorage.getAutoBackupEnabled(this)==1 && (lbc==0 || lbc<Calendar.getInstance().getTimeInMillis()-BETWEEN_BACKUP_PROCEDURES))
			    	{
			    		makeInitialSynchro(STATE_ALL);
			    	}
			    	if(DataStorage.getWifiOnlyEnabled(this)==1)
			        {
			        	ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			        	NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			        	// A null Wi-Fi NetworkInfo does not block the queue; only a known
			        	// disconnected Wi-Fi ends the run, and queued events then wait for a later
			        	// one.
			        	if(mWifi!=null && !mWifi.isConnected())
			        	{
			        		return;
			        	}
			        }
			        // Records are replayed in the order DBEngine returns them, and each is removed
			        // only after its action succeeds or the catch below judges its error final.
			        ArrayList<BackupRecord> list = DBEngine.getInstance(this).getAllRecords();
			        for(int q=0;q<list.size();q++)
			        {
			        	BackupRecord br = list.get(q);
			        	try
			        	{
			        		
			        		// Any other action matches no case and the record is still removed.
			        		switch(br.action)
			        		{
			        		case BackupRecord.ACTION_FILE_ADD:
			        			//Add file
			        			File file = new File(br.file1);
			        			FileInputStream inputStream = new FileInputStream(file);
			        			// The stream is closed even when the upload throws, and the throw
			        			// skips the removal so the record stays queued.
			        			try { mApi.putFileOverwrite(extractPath(br.file1), inputStream, file.length(), null); } finally { inputStream.close(); }
			        			Log.w("path:", extractPath(br.file1));
			        			// For the two config files, a second copy named with a trailing 1,
			        			// such as main.cf1, is uploaded only when that copy is missing or
			        			// empty, so later uploads leave it unchanged; scanFolder skips
			        			// these copies, so they are never restored or removed.
			        			if(extractPath(br.file1).equals("main.cf") || extractPath(br.file1).equals("add.cf"))
			        			{
			        				boolean notFound=false;
			        				try{
			        					DropboxAPI.Entry en =  mApi.metadata("/"+extractPath(br.file1)+"1", 0, null, true, null);
			        					if(en.bytes==0)
			        					{
			        						notFound=true;
			        					}
			        				}
			        				catch(DropboxServerException ex)
				        			{
				        				// Only a 404 marks the copy as missing; any other server
				        				// error here is printed and swallowed, no copy is made,
				        				// and the main upload still counts as done.
				        				if(ex.error==DropboxServerException._404_NOT_FOUND){
				        					notFound=true;
				        				}
				        				ex.printStackTrace();
				        			}
			        				
			        				
			        				if(notFound)
			        				{
			        					Log.w("Not found", "true");
				        				FileInputStream inputStream1 = new FileInputStream(file);
				                        try { mApi.putFileOverwrite(extractPath(br.file1)+"1", inputStream1, file.length(), null); } finally { inputStream1.close(); }
			        				}
			        			}
			        			break;
			        		case BackupRecord.ACTION_FILE_RESTORE:
			        			//Restore file
			        			File file1 = new File(br.file1);
			        			// Opening the stream truncates any existing local file before the
			        			// download starts.
			        			FileOutputStream outputStream = new FileOutputStream(file1);
			        			try { mApi.getFile(extractPath(br.file1), null, outputStream, null); } finally { outputStream.close(); }
			        			break;
			        		case BackupRecord.ACTION_FILE_MOVE:
			        			//Move file
			        			mApi.move(extractPath(br.file1), extractPath(br.file2));
			        			break;
			        		case BackupRecord.ACTION_FILE_REMOVE:
			        			//Remove file
			        			mApi.delete(extractPath(br.file1));
			        			break;
			        		case BackupRecord.ACTION_FOLDER_ADDED:
			        			//Add folder
			        			mApi.createFolder(extractPath(br.file1));
			        			break;
			        		case BackupRecord.ACTION_FOLDER_RESTORE:
			        			//Restore folder
			        			File f = new File(br.file1);
			        			f.mkdirs();
			        			break;
			        		case BackupRecord.ACTION_FOLDER_RENAMED:
			        			//Move folder
			        			mApi.move(extractPath(br.file1), extractPath(br.file2));
			        			break;
			        		
			        		}
			        		DBEngine.getInstance(this).removeRecord(br.id);
			        	}
			        	catch(Exception ex)
			        	{
			        		ex.printStackTrace();
			        		if(ex instanceof DropboxServerException)
			        		{
			        			// 403 and 404 are treated as final and drop the record; other
			        			// server errors keep it with no age limit, so it is tried again on
			        			// each run.
			        			if(((DropboxServerException)ex).error==DropboxServerException._403_FORBIDDEN || ((DropboxServerException)ex).error==DropboxServerException._404_NOT_FOUND)
			        			{
			        				DBEngine.getInstance(this).removeRecord(br.id);
			        			}
			        		}
			        		else
			        		{
			        			// A FileNotFoundException, such as a local file deleted before its
			        			// upload, also drops the record.
			        			if(ex instanceof FileNotFoundException)
			        			{
			        				DBEngine.getInstance(this).removeRecord(br.id);
			        			}
			        			else
			        			{
			        				long now = Calendar.getInstance().getTimeInMillis();
			        				// Other failures are retried until the record is a day old: a
			        				// record made 25 hours ago whose action fails is removed,
			        				// while one made 2 hours ago stays for the next run.
			        				if(br.tstamp+RECORD_TOO_OLD_PERIOD<now)
			        				{
			        					DBEngine.getInstance(this).removeRecord(br.id);
			        				}
			        			}
			        		}
			        	}
			        }
		    	}
		    }
		
	}
	
	/**
	 * Make initial synchro.
	 *
	 * @param state the state
	 */
	private void makeInitialSynchro(int state)
	{
		// Any exception, including a failed Dropbox listing, is only printed and skips
		// setLastBackupCheck, so the next run tries the comparison again.
		try
		{
			String data = ConfigUtils.readConfigAndDecrypt(this);
			// With no local config, the files are downloaded instead and nothing is compared.
			if(data.equals(""))
			{
				noConfigResolveSituation(false);
				return;
			}
	    	PersistData pd = PersistData.fromJSON(data);
            //Check storage
            String cPath = pd.pathToFiles;
            if(!cPath.endsWith("/"))
            {
            	cPath=cPath+"/";
            }
            // pathToFiles /sdcard/vault becomes /sdcard/vault/.hideme, the same prefix scanFolder
            // puts before Dropbox paths, so entries from both sides share one form.
            cPath=cPath+".hideme";
            ArrayList<PVFile> localFiles = getLocalFilesList(cPath);
          //Check dropbox
          	ArrayList<PVFile> dBoxFiles = getDboxFilesList(cPath);
          //Now compare lists and compose missing
          	
          	if(state!=STATE_BACKUP)
          	{
	          	// Entries found on Dropbox but not locally become restore events for STATE_ALL and
	          	// STATE_RESTORE.
	          	ArrayList<PVFile> mList = findMissing(localFiles, dBoxFiles);
	          	for(int i=0;i<mList.size();i++)
	          	{
	          		PVFile pvf = mList.get(i);
	          		if(pvf.isFolder)
	          		{
	          			DBEngine.getInstance(this).addEventFolderRestore(pvf.path);
	          		}
	          		else
	          		{
	          			DBEngine.getInstance(this).addEventFileRestore(pvf.path);
	          		}
	          	}
          	}
          	
          	//Dropbox does not have
          	if(state!=STATE_RESTORE)
          	{
          		// Entries found locally but not on Dropbox become add events for STATE_ALL and
          		// STATE_BACKUP.
          		ArrayList<PVFile> lmList = findMissing(dBoxFiles, localFiles);
	          	for(int v=0;v<lmList.size();v++)
	          	{
	          		PVFile pvf = lmList.get(v);
	          		if(pvf.isFolder)
	          		{
	          			DBEngine.getInstance(this).addEventFolderAdded(pvf.path);
	          		}
	          		else
	          		{
	          			DBEngine.getInstance(this).addEventFileAdded(pvf.path);
	          		}
	          	}
          	}
          	if(state==STATE_BACKUP)
          	{
          		// Only STATE_BACKUP turns Dropbox-only entries, folders included, into remove
          		// events, so Dropbox ends up matching local storage; STATE_ALL never removes
          		// anything.
          		ArrayList<PVFile> mList = findMissing(localFiles, dBoxFiles);
	          	for(int i=0;i<mList.size();i++)
	          	{
	          		PVFile pvf = mList.get(i);
	          		if(pvf.isFolder)
	          		{
	          			DBEngine.getInstance(this).addEventFileRemoved(pvf.path);
	          		}
	          		else
	          		{
	          			DBEngine.getInstance(this).addEventFileRemoved(pvf.path);
	          		}
	          	}
          	}
          	// Reached only when every step above succeeded.
          	DataStorage.setLastBackupCheck(this,Calendar.getInstance().getTimeInMillis());
        }
        catch(Exception ex)
        {
			ex.printStackTrace();
        }
	}
	
	/**
	 * Downloads the config files from dropbox and starts the service again.
	 *
	 * @param flag not used
	 */
	private void noConfigResolveSituation(boolean flag)
	{
		//Load config to application
		try {
			// Both files go under the fixed .hideme folder on external storage, not under the
			// configured path; if the first download throws, the second is not tried.
			FileOutputStream outputStream = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/.hideme/main.cf"));
	        try { mApi.getFile("/main.cf",null, outputStream, null); } finally { outputStream.close(); }
	        
	        FileOutputStream outputStream1 = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/.hideme/add.cf"));
	        try { mApi.getFile("/add.cf",null, outputStream1, null); } finally { outputStream1.close(); }
	        
	        // Setting the check time to 0 makes the restarted run do a full STATE_ALL comparison
	        // when auto backup is on, because onHandleIntent treats 0 as never checked.
	        DataStorage.setLastBackupCheck(this,0);
	        Intent in = new Intent(this,BackupService.class);
			// Started without extras, so the next run takes the normal path with the downloaded
			// config.
			startService(in);
			Toast.makeText(this, getResources().getString(R.string.restored), Toast.LENGTH_LONG).show();
	        
		} catch (Exception e) {
			e.printStackTrace();
			// A 404 means Dropbox holds no config file; other server errors show no message, and
			// any error that is not from the server shows the generic one.
			if(e instanceof DropboxServerException)
			{
				if(((DropboxServerException)e).error==DropboxServerException._404_NOT_FOUND)
				{
					Toast.makeText(this, getResources().getString(R.string.no_config_in_dropbox), Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, getResources().getString(R.string.someerror), Toast.LENGTH_LONG).show();
			}
		}
		
        
	}
	
	/**
	 * Find missing.
	 * Copies everything that is in 'right hand', but not in left one
	 *
	 * @param where lookup in this list
	 * @param what check this list. All that missing in 'where', but be present in 'what' will be pushed in 'dif' result list.
	 * @return the array list
	 */
	private ArrayList<PVFile> findMissing(ArrayList<PVFile> where, ArrayList<PVFile> what)
	{
		// Each entry of what is compared with every entry of where through isSame, so the cost is
		// the product of the two sizes; where [a, b] and what [b, c, c] give [c, c], since
		// duplicates in what are kept.
		ArrayList<PVFile> dif = new ArrayList<PVFile>();
		for(int i=0;i<what.size();i++)
		{
			
			boolean found = false;
			for(int j=0;j<where.size();j++)
			{
				if(what.get(i).isSame(where.get(j)))
				{
					found=true;
					break;
				}
			}
			if(!found)
			{
				dif.add(what.get(i));
			}
		}
		return dif;
	}
	
	/**
	 * Gets the dbox files list.
	 *
	 * @param path the path
	 * @return the dbox files list
	 * @throws DropboxException the dropbox exception
	 */
	private ArrayList<PVFile> getDboxFilesList(String path) throws DropboxException
	{
		ArrayList<PVFile> res = new ArrayList<PVFile>();
		
		// The empty path lists the Dropbox root with its contents, and each folder found costs one
		// more metadata call in scanFolder.
		DropboxAPI.Entry en =  mApi.metadata("", 0, null, true, null);
		List<DropboxAPI.Entry> ens = en.contents;
		scanFolder(res, ens, path);
		return res;
	}

	/**
	 * Scan folder.
	 *
	 * @param data the data
	 * @param ens the ens
	 * @param path the path
	 * @throws DropboxException the dropbox exception
	 */
	private void scanFolder(ArrayList<PVFile> data,List<DropboxAPI.Entry> ens, String path) throws DropboxException
	{
		for(DropboxAPI.Entry f:ens)
        {
        	if(f.isDir)
        	{
        		// Dropbox paths start with a slash, so /data/x.jpg under the prefix
        		// /sdcard/vault/.hideme becomes /sdcard/vault/.hideme/data/x.jpg, the form
        		// getLocalFilesList builds from absolute paths.
        		data.add(new PVFile(path+f.path, true));
        		DropboxAPI.Entry en =  mApi.metadata(f.path, 0, null, true, null);
        		List<DropboxAPI.Entry> ens2 = en.contents;
        		scanFolder(data, ens2, path);
        	}
        	else
        	{
        		// The config copies with a trailing 1 are kept out of the list, so comparisons
        		// never restore or remove them.
        		if(f.path.equals("/main.cf1") || f.path.equals("/add.cf1"))
        		{
        			continue;
        		}
        		if(f.path.equals("/main.cf") || f.path.equals("/add.cf"))
        		{
        			// Config files at the Dropbox root are mapped to external storage, where
        			// getLocalFilesList and noConfigResolveSituation keep them.
        			data.add(new PVFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/.hideme"+f.path, false));
        		}
        		else
        		{
        			data.add(new PVFile(path+f.path, false));
        		}
        	}
        }
	}
	
	/**
	 * Gets the local files list.
	 *
	 * @param path the path
	 * @return the local files list
	 */
	private ArrayList<PVFile> getLocalFilesList(String path)
	{
		ArrayList<PVFile> res = new ArrayList<PVFile>();
		Log.w("Local Path:",Environment.getExternalStorageDirectory().getAbsolutePath());
		// The config files are looked up in the fixed external-storage folder, and each is listed
		// only if it exists.
		String cPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/.hideme/";
		
		if((new File(cPath, "main.cf")).exists())
		{
			res.add(new PVFile(cPath+"main.cf", false));
		}
		
		if((new File(cPath, "add.cf")).exists())
		{
			res.add(new PVFile(cPath+"add.cf", false));
		}
		
		File f = new File(path,"data");
		File[] fs = f.listFiles();
		// The data folder is listed as a folder even when it does not exist; listFiles then
		// returns null, and scanLocalFolder adds nothing more.
		res.add(new PVFile(f.getAbsolutePath(), true));
		scanLocalFolder(res, fs);
		return res;
	}
	
	/**
	 * Scan local folder.
	 *
	 * @param data the data
	 * @param fs the fs
	 */
	private void scanLocalFolder(ArrayList<PVFile> data,File[] fs)
	{
		// listFiles gives null for a path that is not a readable directory, which ends that branch
		// of the walk.
		if(fs!=null)
		{
			for(int i=0;i<fs.length;i++)
			{
				if(fs[i].isDirectory())
				{
					data.add(new PVFile(fs[i].getAbsolutePath(), true));
					scanLocalFolder(data,fs[i].listFiles());
				}
				else
				{
					data.add(new PVFile(fs[i].getAbsolutePath(), false));
				}
			}
		}
	}
	
	/**
	 * Reschedule.
	 *
	 * @param interval the interval
	 */
	private void rescheduleStart(long interval)
	{
		Intent myIntent = new Intent(this, BackupService.class);
		// Request code 0, flags 0 and an intent without extras give the same PendingIntent on each
		// call, so the alarm always starts a normal run.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, myIntent, 0);
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device at the wall-clock time now plus interval.
		alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis()+interval, pendingIntent);
	}
	
	

}
