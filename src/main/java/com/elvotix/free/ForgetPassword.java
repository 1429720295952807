/*
 * Screen that takes an e-mail address and asks the server to send a password mail. Pressing Enter
 * or Done in the field clicks the send image. The click validates the address, shows a progress
 * dialog and calls HTTPClient.sendPassword with the device ID on a worker thread. It then goes
 * back to the UI thread to dismiss the dialog and show a toast chosen by the reply. Only the reply
 * "ok" closes the screen.
 */
package com.elvotix.free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvotix.free.utils.ConfigUtils;

public class ForgetPassword extends Activity {
	/**
	 * Created in the click handler and dismissed from the worker's UI callbacks; each request
	 * replaces it.
	 */
	ProgressDialog dg;
	protected Typeface typeface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {			
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.setContentView(R.layout.forget);

		typeface = Typeface.createFromAsset(getAssets(), "roboto.ttf");

		((TextView)findViewById(R.id.textView1)).setTypeface(typeface);
		((TextView)findViewById(R.id.textView2)).setTypeface(typeface);
		((EditText)findViewById(R.id.editText2)).setTypeface(typeface);


		((EditText)findViewById(R.id.editText2)).setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {				
				// event is null for soft-keyboard actions, so the null check must come before
				// getKeyCode; either a hardware Enter key or the Done action triggers the send.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {


					((ImageView) findViewById(R.id.imageView1)).performClick();

				}
				// Returning false leaves the action unconsumed, so the default editor handling
				// still runs.
				return false;
			}
		});


		((ImageView)findViewById(R.id.imageView1)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				final String mail = ((EditText)findViewById(R.id.editText2)).getText().toString(); 
				if (!ConfigUtils.isMailValid(mail))
				{
					Toast.makeText(ForgetPassword.this, getResources().getString(R.string.pleasemail), Toast.LENGTH_LONG).show();
				}
				else
				{
					dg = ProgressDialog.show(ForgetPassword.this, "", getResources().getString(R.string.sending));
					dg.show();				

					// The request runs off the main thread, because Android does not allow network
					// calls there; the dialog and toasts are touched only through runOnUiThread.
					final Thread t1 = new Thread() {
						@Override
						public void run () {							
							try {

								HTTPClient http = new HTTPClient();								
								final String res = http.sendPassword(ConfigUtils.getDeviceId(ForgetPassword.this), mail);
								runOnUiThread(new Runnable() {
									public void run()
									{
										dg.dismiss();

										// Reply mapping: null or any unrecognised text shows the
										// generic error, "no_data" shows the no-data message, and
										// "ok" shows the sent message and finishes.
										if (res == null)
										{
											Toast.makeText(ForgetPassword.this, getResources().getString(R.string.someerror), Toast.LENGTH_LONG).show();	
										}
										else if (res.equals("no_data")){
											Toast.makeText(ForgetPassword.this, getResources().getString(R.string.nodata), Toast.LENGTH_LONG).show();
										}
										else if (res.equals("ok"))
										{
											Toast.makeText(ForgetPassword.this, getResources().getString(R.string.mailsent), Toast.LENGTH_LONG).show();
											finish();
										}
										else
										{
											Toast.makeText(ForgetPassword.this, getResources().getString(R.string.someerror), Toast.LENGTH_LONG).show();
										}
									}
								});
								return;	 
							} catch (Exception e) {								
								// Any exception from the request ends the same way as a bad reply:
								// the dialog is dismissed and the generic error toast is shown.
								e.printStackTrace();

								runOnUiThread(new Runnable() {
									public void run()
									{
										dg.dismiss();
										Toast.makeText(ForgetPassword.this, getResources().getString(R.string.someerror), Toast.LENGTH_LONG).show();
									}
								});

								return;
							}
						}
					};			
					t1.start();					
				}
			}			
		});


	}	
}
