/*
 * Base for screens that need purchase state. On create it binds the in-app billing service and, if
 * the other package's premium status is still unknown, asks that package's status activity. Both
 * replies write their results into MyApplication and then call onSituationChanged, which each
 * subclass implements to refresh itself. Both prices stay "UNKNOWN" until the billing reply
 * supplies them.
 */
package com.elvotix.free;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Window;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class VersionStatusActivity extends FlurryActivity {
	IInAppBillingService mService;
	protected boolean gBillingConnected = false;
	protected String priceToShow = "UNKNOWN";
	protected String priceToShowBackup = "UNKNOWN";
	/**
	 * On bind, fetches the one-time product price, then the subscription price, then ownership of
	 * each, in that order. Each query acts only on RESPONSE_CODE 0; an exception at any step skips
	 * the remaining steps, including onSituationChanged.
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
					ArrayList<String> skuList = new ArrayList<String> ();
					skuList.add("fullversion");
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					Bundle skuDetails = mService.getSkuDetails(3,
							getPackageName(), "inapp", querySkus);
					int response = skuDetails.getInt("RESPONSE_CODE");
					if (response == 0) {
					   ArrayList<String> responseList
					      = skuDetails.getStringArrayList("DETAILS_LIST");
					   
					   for (String thisResponse : responseList) {
					      JSONObject object = new JSONObject(thisResponse);
					      String sku = object.getString("productId");
					      // Only the matching product ID sets the price, and the price string is
					      // stored exactly as returned.
					      if (sku.equals("fullversion"))
					         priceToShow = object.getString("price");
					   }
					}
					skuList = new ArrayList<String> ();
					skuList.add("subscription1");
					querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					skuDetails = mService.getSkuDetails(3,
							getPackageName(), "subs", querySkus);
					response = skuDetails.getInt("RESPONSE_CODE");
					if (response == 0) {
					   ArrayList<String> responseList
					      = skuDetails.getStringArrayList("DETAILS_LIST");
					   
					   for (String thisResponse : responseList) {
					      JSONObject object = new JSONObject(thisResponse);
					      String sku = object.getString("productId");
					      if (sku.equals("subscription1"))
					         priceToShowBackup = object.getString("price");
					   }
					}
					Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
					response = ownedItems.getInt("RESPONSE_CODE");
					if (response == 0) {
					   ArrayList<String> purchaseDataList = 
					            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					    // INAPP_PURCHASE_ITEM_LIST holds product IDs, so ownership is a membership
					    // test.
					    if (purchaseDataList.contains("fullversion"))
					    	((MyApplication)getApplication()).setAppBoughtValue(1);
					    else
					    	((MyApplication)getApplication()).setAppBoughtValue(0);
					}
					
					ownedItems = mService.getPurchases(3, getPackageName(), "subs", null);
					 response = ownedItems.getInt("RESPONSE_CODE");
					if (response == 0) {
					   ArrayList<String> purchaseDataList = 
					            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					    if (purchaseDataList.contains("subscription1"))
					    	((MyApplication)getApplication()).setBackupBoughtValue(1);
					    else
					    	((MyApplication)getApplication()).setBackupBoughtValue(0);
					}
					onSituationChanged();
		       } catch (Exception e) {
					e.printStackTrace();
				}
		       
		   }
		};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
        
		setContentView(R.layout.main);
		Intent serviceIntent = 
			      new Intent("com.android.vending.billing.InAppBillingService.BIND");
			   serviceIntent.setPackage("com.android.vending");
			   
				bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
				// -1 means the status has not been fetched yet; if the status activity cannot be
				// started, premium is set to 0 right away.
				if (((MyApplication)getApplication()).isHideMePremium()==-1)
				{
					try{
						
						Intent i = new Intent("com.hideme.free.IsVersionFullActivity");
						i.setPackage("com.hideme.free");
					// 3434 is the same value as Splash.PREMIUM_CODE.
					startActivityForResult(i, 3434);}catch(Exception e){((MyApplication)getApplication()).setHideMePremium(0);
					onSituationChanged();}
				}
				
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A true result marks premium and remembers it in lastPurchaseCheck. When the reply
		// reports an error, a remembered 1 keeps premium at 1 and returns without calling
		// onSituationChanged. A false result without an error clears the remembered value.
		if (requestCode == 3434) {

		    if(resultCode == RESULT_OK) {
		        if (data.getBooleanExtra("result", false)){
		        	((MyApplication)getApplication()).setHideMePremium(1);
		        	DataStorage.setLastPurchaseCheck(VersionStatusActivity.this, 1);
		        	onSituationChanged();
		        	return;
		        }
		        else
		        {
		        	boolean error = false;
		        	if (data.hasExtra("error"))
		        		error = data.getBooleanExtra("error", false);
		        	if (error)
		        	{
		        		//it's error. Check if we already have it
		        		if (DataStorage.getLastPurchaseCheck(this)==1)
		        		{
		        			((MyApplication)getApplication()).setHideMePremium(1);
		        			return;
		        		}
		        	}
		        	else
		        		DataStorage.setLastPurchaseCheck(VersionStatusActivity.this, 0);
		        }
		    }
		}
		((MyApplication)getApplication()).setHideMePremium(0);
		// Every path that does not return above, including other request codes and a canceled
		// result, sets premium to 0 before this call.
		onSituationChanged();
	};
	
	/**
	 * Subclasses refresh their display here; it runs after the billing state or the premium status
	 * is updated.
	 */
	protected abstract void onSituationChanged();
}
