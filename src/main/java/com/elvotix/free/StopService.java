/*
 * A started service that logs the user out after a delay. An ACTION_LOGOUT_START intent schedules
 * a task that clears the file cache and the app data and then broadcasts a logout action;
 * ACTION_LOGOUT_STOP cancels the pending task. handler and run keep that pending task between
 * calls.
 */
package com.elvotix.free;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.elvotix.free.utils.FileUtils;

public class StopService extends Service {
	public static final String DELAY = "DELAY";
	private Handler handler;
	private Runnable run;
	public static final int ACTION_LOGOUT_STOP = 2;
	public static final int ACTION_LOGOUT_START = 1;
	public static final String ACTION = "ACTION";
	
	public int onStartCommand(Intent setIntent, int flags, int startId) {
		// A null intent leaves action at 0, which matches neither branch.
		int action = 0;
		if (setIntent!=null)
        action = setIntent.getIntExtra(ACTION, 0);
        if (action==ACTION_LOGOUT_START)
        {
        	// The delay defaults to 10000 ms when DELAY is absent.
        	int delay = setIntent.getIntExtra(DELAY, 10000);
    		// Any earlier pending task is cancelled first so that only one stays queued; on the
    		// first call handler is null and the exception is ignored.
    		try{
    			handler.removeCallbacks(run);
    			}catch(Exception e){};
	    	handler = new Handler();
	    	run = new Runnable() {
		         public void run() 
		         {
		        	Log.w("Handler", "Works");
		     		 // Cache and data are cleared only when a files path is set; the broadcast is
		     		 // sent either way.
		     		 if (!((MyApplication)getApplication()).getPathToFiles().equals(""))
		     		{
		     			FileUtils fu = new FileUtils(((MyApplication)getApplication()).getPathToFiles(), ((MyApplication)getApplication()).getUserPass());
		     			fu.clearCache();
		     			((MyApplication)getApplication()).cleanData();
		     		 }
		        	 Log.w("Relogin", "Required");
		        	 Intent intent=new Intent();
		             intent.setAction("com.privatvault.free.LOGOUT");
		             intent.addCategory(Intent.CATEGORY_DEFAULT);
		             sendBroadcast(intent);
		         }
		     };
		     handler.postDelayed(run, delay);
		     Log.w("Relogin", "Start");
		     Log.w("delay", ""+delay);
        }
      else if (action==ACTION_LOGOUT_STOP)
      {
        	Log.w("Relogin", "Ending");
        	try{
    			handler.removeCallbacks(run);
    			}catch(Exception e){};
      }
		    // The system does not recreate the service after killing it.
		    return Service.START_NOT_STICKY;
		}
	@Override
public IBinder onBind(Intent intent) {

    return null;

}
}
