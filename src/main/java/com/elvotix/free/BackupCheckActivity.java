/*
 * Checks whether the user owns the backup subscription and, if so, lets them sign in to Dropbox
 * and pull their saved config back onto the device. onCreate binds to the Play billing service and
 * prepares a Dropbox session from any stored token. When the service connects, onServiceConnected
 * queries subscriptions and calls showRestoreDialog, whose restore button starts OAuth. After the
 * browser round trip, onResume completes sign-in, saves the token and calls restoreConfigs.
 * restoreConfigs downloads two config files on a worker thread, then hands over to BackupService
 * and Splash on the UI thread.
 */
package com.elvotix.free;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AppKeyPair;
import com.elvotix.free.utils.ConfigUtils;
import com.elvotix.free.utils.FileBasic;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class BackupCheckActivity extends Activity {

	IInAppBillingService mService;
	private DropboxAPI<AndroidAuthSession> mApi;
	
	/**
	 * A one-shot flag: 1 means the purchase check has not run yet, and onServiceConnected sets it
	 * to 2 so that a later reconnect of the billing service neither queries nor redraws again.
	 */
	private int isShown = 1;
	
	ServiceConnection mServiceConn = new ServiceConnection() {
		   @Override
		   public void onServiceDisconnected(ComponentName name) {
		       mService = null;
		   }

		   @Override
		   public void onServiceConnected(ComponentName name, 
		      IBinder service) {
		       mService = IInAppBillingService.Stub.asInterface(service);
		       
		       try {
		    		if (isShown == 1) {
		    			// Uses billing API version 3 with item type subs and a null continuation
		    			// token, so only the first page of owned subscriptions is read.
		    			Bundle ownedItems = mService.getPurchases(3, getPackageName(), "subs", null);
		    			int response = ownedItems.getInt("RESPONSE_CODE");
		    			// A RESPONSE_CODE of 0 means success; any other code closes the screen
		    			// without showing either choice.
		    			if (response == 0) {
		    				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		    				// Matches whole list entries against the subscription id, so restore
		    				// is offered only on an exact string match.
		    				if (purchaseDataList.contains("subscription1")) {
		    					//purchased
		    					showRestoreDialog(true);
		    				} else {
		    					//not purchased
		    					showRestoreDialog(false);
		    				}
		    			} else {
		    				finish();
		    			}
		    		}
		    		// Set after the first attempt whatever its outcome, including the finish path
		    		// for a non-zero response code.
		    		isShown = 2;
		       } catch (Exception e) {
		    	   	// A remote failure, or a null list from the bundle, lands here; it shows the
		    	   	// generic error and closes the screen.
		    	   	e.printStackTrace();
		    	   	Toast.makeText(BackupCheckActivity.this, getResources().getString(R.string.someerror), Toast.LENGTH_LONG).show();
		    	   	finish();
		       }
		   }
		};
		
		/**
		 * Swaps the spinner for the buttons. Without a purchase the restore button is hidden,
		 * leaving only cancel, which goes back to Splash.
		 */
		private void showRestoreDialog(boolean bought) {
			((FrameLayout)findViewById(R.id.buttons)).setVisibility(View.VISIBLE);
			((FrameLayout)findViewById(R.id.progress)).setVisibility(View.GONE);
			((FrameLayout)findViewById(R.id.restore)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dropboxLogin();
				}
			});
			((FrameLayout)findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(BackupCheckActivity.this, Splash.class));
					finish();
				}
			});
			if (bought) {
				((TextView)findViewById(R.id.textView1)).setText(R.string.restore_configs);
			} else {
				((TextView)findViewById(R.id.textView1)).setText(R.string.no_backup_purchased);
				((FrameLayout)findViewById(R.id.restore)).setVisibility(View.GONE);
			}
		}
	
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.backup_check);
		
		//check if backup was purchased
		Intent serviceIntent = 
		new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The intent is pinned to the Play Store package because newer Android versions refuse to
		// bind implicit service intents.
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	
		AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		AndroidAuthSession session = new AndroidAuthSession(appKeys);
		String accessKey = DataStorage.getDropboxAccessKey(this);
		String accessSecret = DataStorage.getDropboxAccessSecret(this);
		// The stored secret is used as the OAuth2 token only when both stored values are non-null
		// and non-empty; otherwise the session starts without a token.
		if (accessKey != null && accessSecret != null && accessKey.length() != 0 && accessSecret.length() != 0)
			session.setOAuth2AccessToken(accessSecret);
		mApi = new DropboxAPI<AndroidAuthSession>(session);
		
	}
	
	protected void onResume() {
		super.onResume();
	    AndroidAuthSession session = mApi.getSession();
	    // True once the Dropbox auth flow has returned successfully, so an ordinary resume skips
	    // this block.
	    if (session.authenticationSuccessful()) {
	        try {
	            // Mandatory call to complete the auth
	            session.finishAuthentication();
	            // Store it locally in our app for later use
	            String accessToken = session.getOAuth2AccessToken();
	            if (accessToken != null) {
		            // The key slot holds the fixed marker "oauth2:" and the real token goes into
		            // the secret slot, which is exactly the pair onCreate checks and reads back.
		            DataStorage.setDropboxAccessKey(BackupCheckActivity.this, "oauth2:");
		            DataStorage.setDropboxAccessSecret(BackupCheckActivity.this, accessToken);
		            DataStorage.setBackupEnabled(BackupCheckActivity.this, 1);
		            restoreConfigs();
	            }
	        } catch (IllegalStateException e) {
	        }
	    }
	}
	
	private void dropboxLogin() {
		mApi.getSession().startOAuth2Authentication(BackupCheckActivity.this);
	}
	
	private void restoreConfigs() {
		((FrameLayout)findViewById(R.id.buttons)).setVisibility(View.GONE);
		((FrameLayout)findViewById(R.id.progress)).setVisibility(View.VISIBLE);
		// Network and file I/O run off the UI thread; every UI change from here is posted back
		// with runOnUiThread.
		Thread t = new Thread() {
			public void run() {
				try {
					try {
						(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.hideme")).mkdirs();
						FileOutputStream outputStream = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.hideme/main.cf"));
						// Closing in finally releases the file even if the download throws. A
						// failure on main.cf skips add.cf and goes to the outer catch below.
						try { mApi.getFile("/main.cf", null, outputStream, null); } finally { outputStream.close(); }
						outputStream = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.hideme/add.cf"));
						try { mApi.getFile("/add.cf", null, outputStream, null); } finally { outputStream.close(); }

						try {
							// Parsing the config here only serves to create the folder named by
							// pathToFiles. Any failure is printed and the restore still goes
							// ahead.
							String serializedData = ConfigUtils.readConfigAndDecrypt(BackupCheckActivity.this);
							PersistData pd = PersistData.fromJSON(serializedData);
							FileBasic.getAllStorageLocations(BackupCheckActivity.this);
							(new File(pd.pathToFiles)).mkdirs();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Intent in = new Intent(BackupCheckActivity.this, BackupService.class);
								// STATE_RESTORE selects restore mode in BackupService, the same
								// extra that BackupOptions sends from its restore button.
								in.putExtra("OPTIONS", BackupService.STATE_RESTORE);
								startService(in);
								Toast.makeText(BackupCheckActivity.this, getResources().getString(R.string.restore_process_started), Toast.LENGTH_LONG).show();
								Log.w("Files", "Restored");
								startActivity(new Intent(BackupCheckActivity.this, Splash.class));
								finish();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						// Any error but a missing config shows the generic error.
						if (e instanceof DropboxServerException && ((DropboxServerException)e).error == 404) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(BackupCheckActivity.this, getResources().getString(R.string.no_config_in_dropbox), Toast.LENGTH_LONG).show();
									finish();
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(BackupCheckActivity.this, getResources().getString(R.string.someerror), Toast.LENGTH_LONG).show();
									finish();
								}
							});
						}
					}
				} catch (Exception e) {
					// Catches anything thrown outside the inner handler, so the worker thread
					// never ends with an uncaught exception.
					e.printStackTrace();
				}
			}
		};
		t.start();
	}
}
