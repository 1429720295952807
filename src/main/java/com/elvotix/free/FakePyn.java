/*
 * Screen where the user sets a second PIN, stored as FAKE_PYN. Both fields share one Keyboard,
 * which is pointed at whichever field gains focus. Tapping imageView3 runs nextClick, which
 * validates the entry, saves it and creates folders through FileUtils while the application's fake
 * mode is on. It then closes the screen.
 */
package com.elvotix.free;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elvotix.free.utils.FileUtils;
import com.elvotix.free.utils.ScreenUtils;

public class FakePyn extends LoginRequireActivity implements PinIfc {
	
	private Keyboard key;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);


		this.setContentView(R.layout.fake_pyn);		
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The Keyboard starts bound to the first field; the focus listeners below retarget it when
		// the user moves between fields.
		key = new Keyboard(this, this, (ViewGroup)findViewById(R.id.key), (EditText) findViewById(R.id.editText1), ScreenUtils.getOneThird(this) );
		
		((EditText) findViewById(R.id.editText1)).setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					key.setEditText(((EditText) findViewById(R.id.editText1)));							
				}				
			}
		});

		((EditText) findViewById(R.id.editText2)).setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					key.setEditText(((EditText) findViewById(R.id.editText2)));							
				}				
			}
		});
		
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();				
			}
		});

		((ImageView) findViewById(R.id.imageView3)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				nextClick();				
			}
		});
		
	}

	@Override
	public void nextClick()
	{
		String pas1 = ((EditText) findViewById(R.id.editText1)).getText().toString();		
		String pas2 = ((EditText) findViewById(R.id.editText2)).getText().toString();
		// Checks run in order: the entry has at least 4 characters, both entries are equal, and
		// the entry is not a prefix of the real password. Only an entry that passes all three is
		// saved.
		if (pas1.length()<4)
		{
			Toast.makeText(this, getResources().getString(R.string.passcant), Toast.LENGTH_LONG).show();
		}
		else
		{
			if (!pas1.equals(pas2))
			{
				Toast.makeText(this, getResources().getString(R.string.passdontm), Toast.LENGTH_LONG).show();

			}
			else
			{
				// indexOf == 0 means the real password starts with pas1, not only that it equals
				// it. With a real password of 123456, 1234 is rejected, while 2345 (found at index
				// 1) is accepted.
				if (((MyApplication)getApplication()).getRealPass().indexOf(pas1)==0)
				{					
					Toast.makeText(this, getResources().getString(R.string.fake_not_real), Toast.LENGTH_LONG).show();					
				}
				else
				{
					DataStorage.setFakePyn(this, pas1);
					// Fake mode is switched on only around createDekoyFolders, so the folders are
					// created in that mode, and it is switched back off before the screen closes.
					MyApplication.setFakeMode(true);
					FileUtils fu = new FileUtils(((MyApplication)getApplication()).getPathToFiles(), "");
					fu.createDekoyFolders(this);
					MyApplication.setFakeMode(false);

					finish();
				}
			}
		}
	}
}
