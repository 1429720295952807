/*
 * Sets up a new vault from a PIN typed twice on the on-screen pad. nextClick requires at least
 * four characters and two matching entries. It then writes the main config with the PIN's MD5 hash
 * and the vault path, writes the additional config holding a random user pass encrypted under the
 * PIN, and reports each config to DBEngine. Finally it creates the default folders, opens the
 * session in MyApplication and moves on to MainScreen with any shared URIs.
 */
package com.elvotix.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvotix.free.utils.ConfigUtils;
import com.elvotix.free.utils.CryptBasic;
import com.elvotix.free.utils.FileBasic;
import com.elvotix.free.utils.FileUtils;
import com.elvotix.free.utils.ScreenUtils;

/**
 * First start: the user chooses the vault's PIN, and the vault is made on the first storage
 * location, with a new random user pass that encrypts its files.
 */
public class Registration1 extends Activity implements PinIfc {

	private Keyboard key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fake_pyn);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		key = new Keyboard(this, this, (ViewGroup) findViewById(R.id.key), (EditText) findViewById(R.id.editText1), ScreenUtils.getOneThird(this));
		// One pad follows focus: whichever PIN field gains focus becomes the pad's target, so both
		// entries are typed with the same keys.
		follow(R.id.editText1);
		follow(R.id.editText2);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((ImageView) findViewById(R.id.imageView3)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextClick();
			}
		});
	}

	private void follow(int id) {
		final EditText field = (EditText) findViewById(id);
		field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					key.setEditText(field);
				}
			}
		});
	}

	@Override
	public void nextClick() {
		String pas1 = ((EditText) findViewById(R.id.editText1)).getText().toString();
		String pas2 = ((EditText) findViewById(R.id.editText2)).getText().toString();
		if (pas1.length() < 4) {
			Toast.makeText(this, getResources().getString(R.string.passcant), Toast.LENGTH_LONG).show();
		} else if (!pas1.equals(pas2)) {
			Toast.makeText(this, getResources().getString(R.string.passdontm), Toast.LENGTH_LONG).show();
		} else {
			// Index 0 is the external storage root, because getAllStorageLocations always adds it
			// first.
			String path = FileBasic.getAllStorageLocations(this).get(0).file.getAbsolutePath();
			PersistData pd = new PersistData();
			pd.passhash = CryptBasic.MD5(pas1);
			pd.pathToFiles = path;
			// DBEngine hears of the main config only when its write succeeded, while the
			// additional config is reported without checking its write.
			if (ConfigUtils.writeConfigAndEncrypt(this, pd.toJSON())) {
				DBEngine.getInstance(this).mainConfigChanged();
			}
			// The user pass is a random UUID with its dashes removed, giving 32 hex characters. It
			// is independent of the PIN, which only guards it through the additional config.
			String userPass = FileBasic.getRandomFileName();
			ConfigUtils.writeAddConfigAndEncrypt(this, userPass, pas1);
			DBEngine.getInstance(this).addConfigChanged();

			MyApplication.setFakeMode(false);
			FileUtils fu = new FileUtils(path, userPass);
			fu.createDefaultFolders(this);
			fu.createNoMedia();

			MyApplication app = (MyApplication) getApplication();
			app.setPathToFiles(path);
			app.setUserPass(userPass);
			app.setRealPass(pas1);
			Intent i = new Intent(this, MainScreen.class);
			i.putExtra(Splash.URIS, getIntent().getStringExtra(Splash.URIS));
			startActivity(i);
			finish();
		}
	}
}
