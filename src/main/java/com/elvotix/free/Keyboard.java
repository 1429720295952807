/*
 * Builds a twelve-key PIN pad as rows of TextViews inside keyArea and sends each key press to a
 * target EditText. setEditText can change that target, so one pad can serve several fields. The OK
 * key hands control back to the screen through PinIfc.nextClick.
 */
package com.elvotix.free;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An on-screen PIN pad built in keyArea: digits type into the current field, DEL takes the last
 * character off and OK calls the screen's nextClick.
 */
public class Keyboard {

	private static final String[] KEYS = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "DEL", "0", "OK" };

	private EditText editText;

	public Keyboard(Activity act, final PinIfc pin, ViewGroup keyArea, EditText target, int keySize) {
		editText = target;
		LinearLayout row = null;
		for (int i = 0; i < KEYS.length; i++) {
			// Every third key starts a new row, so the twelve keys make four rows of three: 1-3,
			// 4-6, 7-9, then DEL, 0, OK.
			if (i % 3 == 0) {
				row = new LinearLayout(act);
				keyArea.addView(row);
			}
			final String k = KEYS[i];
			TextView key = new TextView(act);
			key.setText(k);
			key.setGravity(Gravity.CENTER);
			key.setBackgroundResource(R.color.keyboard_back);
			key.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// editText is read when the key is clicked, not when the key is built, so a
					// later setEditText also redirects keys that already exist.
					String text = editText.getText().toString();
					if (k.equals("OK")) {
						pin.nextClick();
					} else if (k.equals("DEL")) {
						// DEL on an empty field does nothing instead of cutting from an empty
						// string.
						if (text.length() > 0) {
							editText.setText(text.substring(0, text.length() - 1));
						}
					} else {
						editText.append(k);
					}
				}
			});
			// Keys are keySize wide and half as tall; callers pass a third of the screen width, so
			// three keys span a row.
			row.addView(key, new LinearLayout.LayoutParams(keySize, keySize / 2));
		}
	}

	public void setEditText(EditText target) {
		editText = target;
	}
}
