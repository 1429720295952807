/*
 * Decides where the app goes at launch. It checks storage and camera permissions, binds the in-app
 * billing service, gathers URIs shared into the app, runs a one-time data migration from another
 * package, and then opens registration or login. The migration state is stored through
 * DataStorage: 0 runs startFirstStep, 1 asks the user first, and finishMigration stores 2 so later
 * launches go straight to startLogin. For a new install, the next screen depends on two events
 * that can finish in either order: the billing reply and the timer in startLogin.
 * NewInstallBackupChecked runs after each of them and acts only once both have set their values.
 * Shared URIs travel to the next activity as a single string extra.
 */
package com.elvotix.free;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.installtracker.InstallTracker;
import com.elvotix.free.utils.ConfigUtils;
import com.elvotix.free.utils.FileBasic;

import java.io.File;
import java.util.ArrayList;

public class Splash extends Activity {

	/**
	 * Milliseconds startLogin waits before choosing the next screen.
	 */
	private static final int SPLASH_DELAY = 1500;
	protected Typeface typeface;
	IInAppBillingService mService;
	/**
	 * Request code for the status query sent to the other package's activity; onActivityResult
	 * matches on it.
	 */
	public static final int PREMIUM_CODE = 3434;
	private static final int REMOVE_DATA = 4343;
	public static final String URIS = "URIS";
	/**
	 * Shared URIs joined with commas and passed on under URIS; stays empty when the app was not
	 * opened through a share.
	 */
	private String uris = "";
	protected boolean gBillingConnected = false;
	ProgressDialog dg;
	/**
	 * Stays -1 until a new install is detected, then becomes 1; NewInstallBackupChecked does
	 * nothing while it is -1.
	 */
	private int NEW_INSTALL = -1;
	
	/**
	 * Runs only once both the backup subscription status (set by the billing callback) and
	 * NEW_INSTALL are known, so calling it from both places lets whichever finishes last continue.
	 * Since NEW_INSTALL is only ever set to 1 in this class, the restore prompt appears when the
	 * subscription is owned, and any other status goes straight to registration.
	 */
	private void NewInstallBackupChecked()
	{
		if (((MyApplication)getApplication()).isBackupBought()!=-1&&NEW_INSTALL!=-1)
			{
				if (NEW_INSTALL==1&&((MyApplication)getApplication()).isBackupBought() == 1) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
				    builder
				    .setMessage(R.string.try_restore)
				       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   // The restore path hands over to BackupCheckActivity without
				        	   // passing on the shared URIs.
				        	   startActivity(new Intent(Splash.this, BackupCheckActivity.class));
								dialog.cancel();
								finish();
				           }
				       })
				       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				        		DataStorage.setCollect(Splash.this, 1);
				                Intent nexti = new Intent(Splash.this, Registration1.class);
				        		nexti.putExtra(URIS, uris);
				        		startActivity(nexti);
				                finish();
				           }
				       });
				    // Create the AlertDialog
				    AlertDialog alertDialog = builder.create();
				    alertDialog.show();
				}
				else
				{
					// New install without the backup subscription: analytics sending and data
					// collection are both switched on before registration opens.
					DataStorage.setAnalyticsSend(this, 1);
					((MyApplication)getApplication()).eventTriggered("Splash", "Splash new install");
					DataStorage.setCollect(this, 1);
					Intent nexti = new Intent(Splash.this, Registration1.class);
	        		nexti.putExtra(URIS, uris);
	        		startActivity(nexti);
	                finish();
				}
			}
	}
	/**
	 * Fills mService and the backup subscription status once the billing service binds; it is
	 * bound only when bindService in onCreate succeeds.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, 
	      IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	       gBillingConnected = true;
	       try {
				// Queries owned subscriptions with API version 3. RESPONSE_CODE 0 means success;
				// any other code leaves the stored status as it was.
				Bundle ownedItems = mService.getPurchases(3, getPackageName(), "subs", null);
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
				   ArrayList<String> purchaseDataList = 
				            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				    // The list holds product IDs, so ownership is a plain membership test on the
				    // subscription ID.
				    if (purchaseDataList.contains("subscription1"))
				    	((MyApplication)getApplication()).setBackupBoughtValue(1);
				    else{
				    	((MyApplication)getApplication()).setBackupBoughtValue(0);
				    	}
				   // Lets a new install that startLogin has already detected continue, now that
				   // the status is known.
				   NewInstallBackupChecked();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	   }
	};
	/**
	 * Queries the MediaStore DATA column for the given content URI and returns its value from the
	 * first row; the finally block closes the cursor on both success and exception.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		  Cursor cursor = null;
		    try {  
		        String[] proj = { MediaStore.Images.Media.DATA };
		        cursor = getContentResolver().query(contentUri,  proj, null, null, null);
		        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		        cursor.moveToFirst();
		        return cursor.getString(column_index);
		    } finally {
		        if (cursor != null) {
		            cursor.close();
		        }
		    }
		}
	@Override
	public void onStart() {
		super.onStart();
		DataStorage.setShouldFinish(this, 0);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		InstallTracker.sendTracking(this, "YOUR_INSTALLTRACKER_APP_KEY");
		boolean permission = (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
			        PackageManager.PERMISSION_GRANTED);
		boolean permissionCam = (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) ==
			        PackageManager.PERMISSION_GRANTED);
		// Both permissions must already be granted; otherwise the else branch requests them, and
		// onRequestPermissionsResult restarts this activity.
		if(permission && permissionCam) {
		((MyApplication)getApplication()).screenStarted("Splash");
		((MyApplication)getApplication()).amazonLog = "";
		Intent serviceIntent = 
			      new Intent("com.android.vending.billing.InAppBillingService.BIND");
			   serviceIntent.setPackage("com.android.vending");
			   // If billing cannot be bound, routing happens at once, skipping the splash delay,
			   // the shared-URI collection, the migration and the backup check.
			   if(!bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)){
			       // A new install is one with no properties file and an empty main config;
			       // anything else goes to login.
			       if (!ConfigUtils.propertiesExist()&&DataStorage.getMainConfig(this).length==0)
			       {
			    	   	Log.w("Install", "New install");
			    	   	NEW_INSTALL = 1;
			    	   	Intent i = new Intent(this, Registration1.class);
						i.putExtra(URIS, uris);
						startActivity(i);
						finish();
			       }
			       else
			       {
			    	   Intent nexti = new Intent(Splash.this, Login.class);
						nexti.putExtra(URIS, uris);
		        		startActivity(nexti);
		                finish();
			       }
			       return;
			   }
		
		typeface = Typeface.createFromAsset(getAssets(), "roboto.ttf");
		
        TextView title = (TextView) findViewById(R.id.textView1);
        title.setTypeface(typeface);
        
        
        // ACTION_SEND stores one URI, while ACTION_SEND_MULTIPLE appends each URI followed by a
        // comma, so items a and b give "a,b,". Any exception, such as a missing extra, is ignored
        // and leaves uris as built so far.
        try {
		    // Get intent and action
		    Intent intent = getIntent();
		    String action = intent.getAction();
		    if (Intent.ACTION_SEND.equals(action)) {
		    	Bundle bndl = getIntent().getExtras();
	    		uris = ((Uri) bndl.get(Intent.EXTRA_STREAM)).toString();
		    }
		    if (Intent.ACTION_SEND_MULTIPLE.equals(action)
		            && intent.hasExtra(Intent.EXTRA_STREAM)) {
		        ArrayList<Parcelable> list =
		                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		        if (list != null) {
		        	for (Parcelable uri:list)
		        	{
		        		uris += uri.toString() + ",";
		        	}
		        }
		    }
		}
		catch (Exception e){};
		
		// Migration state 0 tries the copy directly, 1 asks the user first, and any other value,
		// such as 2, skips to login.
		if (DataStorage.getMigrationChecked(this) == 0)
		{
			startFirstStep();
		}
		else if (DataStorage.getMigrationChecked(this) == 1)
		{
			try{
				final PersistData pd = PersistData.fromJSON(ConfigUtils.readConfigAndDecrypt(this));
				// The stored path is rewritten to the other package only to test whether a data
				// folder exists there; this copy of pd is never saved.
				pd.pathToFiles = pd.pathToFiles.replace("com.elvotix.free", "com.hideme.free");
				File f = new File(pd.pathToFiles, ".hideme/data");
				if (f.exists())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
				    builder
				    .setMessage(R.string.migrate3)
				       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   	try{
				        	   	// If the first step throws on the UI thread, the second step still
				        	   	// runs.
				        	   	startFirstStep();
				        	   	}catch (Exception e){startSecondStep();};
				           }
				       })
				       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                finishMigration();
						           }
						       });
				    // Create the AlertDialog
				    AlertDialog alertDialog = builder.create();
				    alertDialog.show();
				}
				else
				{
					finishMigration();
				}
			}catch(Exception e1)
			{
				e1.printStackTrace();
				// A config that cannot be read or parsed ends the migration.
				finishMigration();
			}
		}
		else
		{
			startLogin();
		}
	}
	else
	{
		// Request code 345 is matched in onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                345);
	}
		
		
	}
	
	/**
	 * On API 19 and later, copies the data folder from the other package's storage path into this
	 * app's path, then moves on to startSecondStep. The path is rewritten before the check, so the
	 * check passes when the stored path names either package: a path under this app's package is
	 * switched to the other package, the copy reads from there, and it writes back under this
	 * app's package. Every failure, on this thread or on the worker, also falls through to
	 * startSecondStep.
	 */
	private void startFirstStep()
	{
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
		{
			try{
				String data = ConfigUtils.readConfigAndDecrypt(this);
				final PersistData pd = PersistData.fromJSON(data);
				pd.pathToFiles = pd.pathToFiles.replace("com.elvotix.free", "com.hideme.free");
				if (pd.pathToFiles.contains("com.hideme.free"))
				{
					FileBasic.getAllStorageLocations(this);
					// The copy runs on a worker thread while this dialog covers the screen; dg is
					// dismissed on the UI thread on both success and failure.
					dg = ProgressDialog.show(this, "", getResources().getString(R.string.changing_storage));
					dg.show();
					Thread t1 = new Thread()
					{
						public void run()
						{
							try{
								File rightPath = new File(pd.pathToFiles.replace("com.hideme.free", "com.elvotix.free"), ".hideme");
								File dest = new File(rightPath, "data");
								dest.mkdirs();
								new File(rightPath, "cache").mkdirs();
								FileBasic.copyDirectory(new File(new File(pd.pathToFiles), ".hideme/data"), dest);
								// The config is saved with the path pointing back at this app's
								// package, and DBEngine is told that the main config changed.
								pd.pathToFiles = pd.pathToFiles.replace("com.hideme.free", "com.elvotix.free");
								if (ConfigUtils.writeConfigAndEncrypt(Splash.this, pd.toJSON()))
								{
									DBEngine.getInstance(Splash.this).mainConfigChanged();
									Thread.sleep(1000);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											dg.dismiss();
											AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
										    builder
										    .setMessage(R.string.migrate4)
										       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										           public void onClick(DialogInterface dialog, int id) {
										        	   startSecondStep();
										           }
										       });
										    // Create the AlertDialog
										    AlertDialog alertDialog = builder.create();
										    alertDialog.show();
										}});
									
								}
								else throw new java.io.IOException("Config not written");
							}catch (Exception e){
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dg.dismiss();
										startSecondStep();
									}});
							};
						}
					};
					t1.start();
				}
				else
				{
					startSecondStep();
				}
			}catch (Exception e)
			{startSecondStep();}
		}
		else
		{
			startSecondStep();
		}
	}
	
	/**
	 * Asks the other package's status activity for a result under PREMIUM_CODE; if that activity
	 * cannot be started, for example because the package is absent, the migration is marked
	 * finished.
	 */
	private void startSecondStep()
	{
		Log.w("Second step", "Called");
		try{
			Intent i = new Intent("com.hideme.free.IsVersionFullActivity");
			i.setPackage("com.hideme.free");
			startActivityForResult(i, PREMIUM_CODE);}catch(Exception e){e.printStackTrace();
			finishMigration();}
	}
	
	/**
	 * Stores migration state 2 so later launches skip the migration, then continues to login.
	 */
	private void finishMigration()
	{
		DataStorage.setMigrationChecked(this, 2);
		startLogin();
	}
	
	/**
	 * Waits SPLASH_DELAY on a one-shot Timer and cancels the timer so its thread ends. The routing
	 * runs on the UI thread because the TimerTask runs on the timer's thread.
	 */
	private void startLogin()
	{
		Log.w("startLogin", "Called");
		final java.util.Timer timer = new java.util.Timer();
		timer.schedule( 
				new java.util.TimerTask() {
					@Override
					public void run() {
					timer.cancel();
					try {
						//check if it's a new install
						runOnUiThread(new Runnable(){

							@Override
							public void run() {
								// A new install does not open registration here; it sets
								// NEW_INSTALL and hands off to NewInstallBackupChecked, which
								// proceeds only once the billing status is known.
								if (!ConfigUtils.propertiesExist()&&DataStorage.getMainConfig(Splash.this).length==0)
							       {
							    	   	Log.w("Install", "New install");
							    	   	NEW_INSTALL = 1;
							    	   	NewInstallBackupChecked();
							       }
							       else
							       {
							    	   Intent nexti = new Intent(Splash.this, Login.class);
										nexti.putExtra(URIS, uris);
						        		startActivity(nexti);
						                finish();
							       }
							}
							
						});
						
					} catch (Exception e) {
						e.printStackTrace();
						Splash.this.finish();
						}
					}
				}, 
				SPLASH_DELAY
		);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.w("Result:", "Called");
		// Any OK or canceled reply from the status activity ends the migration; a true result
		// shows a notice first.
		if (requestCode == PREMIUM_CODE) {

		    if(resultCode == RESULT_OK) {      
		        if (data.getBooleanExtra("result", false)){
		        	AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
				    builder
				    .setMessage(R.string.migrate2)
				       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                finishMigration();
				           }
				       });
				    // Create the AlertDialog
				    AlertDialog alertDialog = builder.create();
				    alertDialog.show();
		        }
		        else
		        	finishMigration();
		    }
		    if (resultCode == RESULT_CANCELED) {    
		    	finishMigration();
		    }
		}
		
		// REMOVE_DATA re-enters the second step.
		if (requestCode == REMOVE_DATA) {
			startSecondStep();
		}
	};
	 @SuppressLint("NewApi")@Override
	    public void onRequestPermissionsResult(int requestCode,
	            String permissions[], int[] grantResults) {
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        switch (requestCode) {
	            // Two results are expected, storage then camera, in the order they were requested.
	            case 345: {
	                // If request is cancelled, the result arrays are empty.
	                if (grantResults.length > 1
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
	                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
	                	// With both granted, the activity restarts so onCreate runs again with the
	                	// permissions in place.
	                	finish();
	                	startActivity(new Intent(this, Splash.class));
	                } else {
	                	// Without both permissions the app cannot work, so tell the user and close.
	                	Toast.makeText(this, "The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission", Toast.LENGTH_LONG).show();
	                	finish();
	                }
	                return;
	            }
	        }
	    }
}
