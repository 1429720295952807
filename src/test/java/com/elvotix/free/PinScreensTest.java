/*
 * Drives Registration1 and Login by clicking their pad keys, found by caption under the key view.
 * Registration must refuse short or mismatched PINs. For a good PIN it must write both configs,
 * set the app's PIN, user pass and path, and create the three folders. Login is tried with a PIN
 * typed on the pad, a PIN passed in Login.PASSWORD, a wrong PIN, and a decoy PIN that opens the
 * vault in fake mode.
 */
package com.elvotix.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elvotix.free.utils.ConfigUtils;
import com.elvotix.free.utils.CryptBasic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Registration1 and Login, driven through their PIN pads.
 */
public class PinScreensTest extends AppTest {

	/** Clicks the screen's pad keys, e.g. "1", "DEL", "OK". */
	protected static void press(Activity screen, String... keys) {
		// Keys are clicked in the order given; DEL and OK are found by their captions like the
		// digits, and an unknown caption fails at once.
		for (String k : keys) {
			View key = find((ViewGroup) screen.findViewById(R.id.key), k);
			if (key == null) {
				throw new AssertionError("no key " + k);
			}
			key.performClick();
		}
	}

	/**
	 * Depth-first search: a group is searched before its later siblings, and the first leaf
	 * TextView with a matching text is returned, so a repeated caption resolves to the earliest in
	 * layout order.
	 */
	private static View find(ViewGroup area, String text) {
		for (int i = 0; i < area.getChildCount(); i++) {
			View v = area.getChildAt(i);
			if (v instanceof ViewGroup) {
				View f = find((ViewGroup) v, text);
				if (f != null) {
					return f;
				}
			} else if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				return v;
			}
		}
		return null;
	}

	private static void assertStarted(Activity screen, Class<?> next) {
		Intent i = shadowOf(screen).getNextStartedActivity();
		assertEquals(next.getName(), i.getComponent().getClassName());
	}

	@Test
	public void registrationRefusesBadPins() {
		Registration1 r = Robolectric.buildActivity(Registration1.class).setup().get();
		press(r, "1", "2", "3");
		// Focus decides which field the pad types into: the first 123 goes to editText1, the
		// second to editText2.
		r.findViewById(R.id.editText2).requestFocus();
		press(r, "1", "2", "3", "OK");
		// Three digits are refused with passcant even though both fields match.
		assertEquals(r.getString(R.string.passcant), ShadowToast.getTextOfLatestToast());
		((EditText) r.findViewById(R.id.editText1)).setText("1234");
		((EditText) r.findViewById(R.id.editText2)).setText("1243");
		// The fields are set directly and nextClick called by hand, bypassing the pad.
		r.nextClick();
		assertEquals(r.getString(R.string.passdontm), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(r).getNextStartedActivity());
		// A refused PIN must leave no config behind.
		assertFalse(ConfigUtils.propertiesExist());
	}

	@Test
	public void registrationMakesVault() {
		Registration1 r = Robolectric.buildActivity(Registration1.class).setup().get();
		// 1 2 3 5 DEL 4 leaves 1234, showing that DEL removes only the last digit.
		press(r, "1", "2", "3", "5", "DEL", "4");
		r.findViewById(R.id.editText2).requestFocus();
		press(r, "1", "2", "3", "4", "OK");
		assertStarted(r, MainScreen.class);
		assertTrue(ConfigUtils.propertiesExist());
		PersistData pd = PersistData.fromJSON(ConfigUtils.readConfigAndDecrypt(r));
		// The config holds the MD5 of the PIN, not the PIN itself.
		assertEquals(CryptBasic.MD5("1234"), pd.passhash);
		assertEquals(app().getPathToFiles(), pd.pathToFiles);
		// The additional config opens with the PIN and yields the same non-empty user pass the app
		// now holds.
		String userPass = ConfigUtils.readAddConfigAndDecrypt(r, "1234");
		assertNotEquals("", userPass);
		assertEquals(userPass, app().getUserPass());
		assertEquals("1234", app().getRealPass());
		for (String folder : new String[] { "Inbox", "Wallet", "Videos" }) {
			assertTrue(folder, new File(pd.pathToFiles, ".hideme/data/" + folder).isDirectory());
		}
	}

	@Test
	public void loginOpensVaultForPin() {
		shadowOf(register("1234")).getNextStartedActivity();
		String path = app().getPathToFiles();
		String userPass = app().getUserPass();
		// cleanData empties the app's path, pass and PIN, so the login must fill them in again
		// from the configs.
		app().cleanData();
		Login l = Robolectric.buildActivity(Login.class).setup().get();
		press(l, "1", "2", "3", "4", "OK");
		assertStarted(l, MainScreen.class);
		assertFalse(MyApplication.isModeFake());
		assertEquals(path, app().getPathToFiles());
		assertEquals(userPass, app().getUserPass());
		assertEquals("1234", app().getRealPass());

		// The calculator hands a recognised PIN over in PASSWORD.
		app().cleanData();
		// With the PIN in the extra, no key is pressed: building the screen alone starts
		// MainScreen.
		Intent withPin = new Intent(app(), Login.class).putExtra(Login.PASSWORD, "1234");
		l = Robolectric.buildActivity(Login.class, withPin).setup().get();
		assertStarted(l, MainScreen.class);
		assertEquals(userPass, app().getUserPass());
	}

	@Test
	public void loginDecoyAndWrongPin() {
		shadowOf(register("1234")).getNextStartedActivity();
		String path = app().getPathToFiles();
		app().cleanData();
		// The decoy PIN is stored with setFakePyn; the wrong 9999 below must show incpass, start
		// nothing and leave the path empty.
		DataStorage.setFakePyn(app(), "5678");

		Login l = Robolectric.buildActivity(Login.class).setup().get();
		press(l, "9", "9", "9", "9", "OK");
		assertEquals(l.getString(R.string.incpass), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(l).getNextStartedActivity());
		assertEquals("", app().getPathToFiles());

		// The decoy PIN within the auto-lock delay of a real login.
		((EditText) l.findViewById(R.id.editText1)).setText("1234");
		l.nextClick();
		l = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) l.findViewById(R.id.editText1)).setText("5678");
		l.nextClick();
		assertStarted(l, MainScreen.class);
		// In fake mode the user pass, PIN and hash stay empty while the path is the real one.
		assertTrue(MyApplication.isModeFake());
		assertEquals("", app().getUserPass());
		assertEquals("", app().getRealPass());
		assertEquals("", app().getPassHash());
		assertEquals(path, app().getPathToFiles());
	}
}
