package com.elvotix.free;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;

/**
 * Base of the screens inside the vault; loads the font they share.
 */
@SuppressLint("Registered")
public class LoginRequireActivity extends ExitFragmentActivity {

	protected Typeface typeface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		typeface = Typeface.createFromAsset(getAssets(), "roboto.ttf");
	}
}
