/*
 * Checks a PIN against the stored configs and opens the vault session. A match on the MD5 hash
 * loads the real user pass, a match on the decoy PIN starts fake mode with empty passes, and
 * anything else shows an error toast. The PIN comes either from the pad through nextClick or, when
 * the starting intent carries PASSWORD, straight from onCreate. On success the session data goes
 * into MyApplication, MainScreen starts with any shared URIs, and this screen finishes.
 */
package com.elvotix.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.elvotix.free.utils.ConfigUtils;
import com.elvotix.free.utils.CryptBasic;
import com.elvotix.free.utils.ScreenUtils;

/**
 * Opens the vault for its PIN, or the decoy vault for the decoy PIN. The calculator hands over a
 * PIN it recognised in PASSWORD, which logs in at once.
 */
public class Login extends Activity implements PinIfc {

	public static final String PASSWORD = "PASSWORD";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		new Keyboard(this, this, (ViewGroup) findViewById(R.id.key), (EditText) findViewById(R.id.editText1), ScreenUtils.getOneThird(this));
		String pin = getIntent().getStringExtra(PASSWORD);
		if (pin != null) {
			login(pin);
		}
	}

	@Override
	public void nextClick() {
		login(((EditText) findViewById(R.id.editText1)).getText().toString());
	}

	private void login(String pin) {
		MyApplication app = (MyApplication) getApplication();
		// The main config is decrypted again on each attempt. fromJSON never throws, so an
		// unreadable config leaves passhash null, the hash comparison fails, and only the decoy
		// branch can match.
		PersistData pd = PersistData.fromJSON(ConfigUtils.readConfigAndDecrypt(this));
		String fakePyn = DataStorage.getFakePyn(this);
		if (CryptBasic.MD5(pin).equals(pd.passhash)) {
			MyApplication.setFakeMode(false);
			app.setUserPass(ConfigUtils.readAddConfigAndDecrypt(this, pin));
			app.setRealPass(pin);
		} else if (!fakePyn.equals("") && pin.equals(fakePyn)) {
			// The decoy folders were made with an empty user pass.
			MyApplication.setFakeMode(true);
			app.setUserPass("");
			app.setRealPass("");
		} else {
			Toast.makeText(this, getResources().getString(R.string.incpass), Toast.LENGTH_LONG).show();
			return;
		}
		app.setPathToFiles(pd.pathToFiles);
		Intent i = new Intent(this, MainScreen.class);
		i.putExtra(Splash.URIS, getIntent().getStringExtra(Splash.URIS));
		startActivity(i);
		finish();
	}
}
