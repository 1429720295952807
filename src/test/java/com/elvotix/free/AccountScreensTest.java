/*
 * Drives each account screen as a user would: it registers a vault when a session is needed, fills
 * the fields, clicks the button and waits for the toast. Results are checked against the account
 * server's records for the device id, the decrypted configs and the session in MyApplication. The
 * server belongs to AppTest and is stopped after each test; one test stops it early to cover the
 * failure path.
 */
package com.elvotix.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.elvotix.free.utils.ConfigUtils;
import com.elvotix.free.utils.CryptBasic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * ChangeMail, ChangePassword and ForgetPassword against the account server on loopback.
 */
public class AccountScreensTest extends AppTest {

	/** Clicks, then waits up to 5 s for the first toast (the screens answer from a thread). */
	protected static void clickAndExpect(Activity screen, int button, int message) throws InterruptedException {
		// Clearing the toast record first makes the loop wait for a toast caused by this click,
		// not one left over from an earlier step.
		ShadowToast.reset();
		screen.findViewById(button).performClick();
		long end = System.currentTimeMillis() + 5000;
		while (ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end) {
			// Idling the main looper runs the UI work that the screen's thread posts back, such as
			// showing its toast.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(screen.getString(message), ShadowToast.getTextOfLatestToast());
	}

	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/**
	 * The new PIN goes into both fields, as a user confirming it would, so the current PIN decides
	 * the outcome.
	 */
	private ChangePassword changePassword(String current, String pin) {
		ChangePassword c = Robolectric.buildActivity(ChangePassword.class).setup().get();
		type(c, R.id.editText4, current);
		type(c, R.id.editText1, pin);
		type(c, R.id.editText2, pin);
		return c;
	}

	@Test
	public void changeMailSendsValidAddressWithPin() throws Exception {
		// Taking the started activity off the queue keeps Registration1's MainScreen intent out of
		// later checks.
		shadowOf(register("1234")).getNextStartedActivity();
		String did = ConfigUtils.getDeviceId(app());
		ChangeMail c = Robolectric.buildActivity(ChangeMail.class).setup().get();
		type(c, R.id.editText3, "me@example");
		// A refused address leaves the server with no mail for the device; a valid one is stored
		// together with the session's PIN.
		clickAndExpect(c, R.id.imageView3, R.string.pleasemail);
		assertNull(server.mailOf(did));

		type(c, R.id.editText3, "me@example.com");
		clickAndExpect(c, R.id.imageView3, R.string.mailchanged);
		assertEquals("me@example.com", server.mailOf(did));
		assertEquals("1234", server.passOf(did));
		assertTrue(c.isFinishing());
	}

	@Test
	public void changePasswordChecksCurrentPinThenReencrypts() throws Exception {
		shadowOf(register("1234")).getNextStartedActivity();
		String did = ConfigUtils.getDeviceId(app());
		String userPass = app().getUserPass();
		// No mail is set: the server keeps the new PIN for the device all the same.
		ChangePassword c = changePassword("1235", "5678");
		// 1235 against the registered 1234 is refused, and the server never receives a new PIN.
		clickAndExpect(c, R.id.imageView2, R.string.incpass);
		assertNull(server.passOf(did));

		type(c, R.id.editText4, "1234");
		clickAndExpect(c, R.id.imageView2, R.string.passchanged);
		assertEquals("5678", server.passOf(did));
		// The main config now holds the hash of 5678, and the unchanged user pass decrypts with
		// 5678, so the vault's files keep their key.
		assertEquals(CryptBasic.MD5("5678"), PersistData.fromJSON(ConfigUtils.readConfigAndDecrypt(app())).passhash);
		assertEquals(userPass, ConfigUtils.readAddConfigAndDecrypt(app(), "5678"));
		assertEquals("5678", app().getRealPass());
		assertTrue(c.isFinishing());

		// A second change in the same session takes the new PIN as the current one.
		clickAndExpect(changePassword("5678", "2468"), R.id.imageView2, R.string.passchanged);
		assertEquals("2468", server.passOf(did));
	}

	@Test
	public void changePasswordKeepsConfigsWhenServerIsUnreachable() throws Exception {
		shadowOf(register("1234")).getNextStartedActivity();
		String userPass = app().getUserPass();
		// With the server down the change must fail as a whole, so the configs and the session
		// still answer to 1234.
		server.stop();
		clickAndExpect(changePassword("1234", "5678"), R.id.imageView2, R.string.someerror);
		assertEquals(CryptBasic.MD5("1234"), PersistData.fromJSON(ConfigUtils.readConfigAndDecrypt(app())).passhash);
		assertEquals(userPass, ConfigUtils.readAddConfigAndDecrypt(app(), "1234"));
		assertEquals("1234", app().getRealPass());
	}

	@Test
	public void forgetPasswordAnswersEachReply() throws Exception {
		String did = ConfigUtils.getDeviceId(app());
		// The user is added on the server directly, so no vault exists on this device for
		// ForgetPassword.
		new HTTPClient().addUser(did, "me@example.com", "1234");
		ForgetPassword f = Robolectric.buildActivity(ForgetPassword.class).setup().get();
		type(f, R.id.editText2, "me@example");
		clickAndExpect(f, R.id.imageView1, R.string.pleasemail);
		type(f, R.id.editText2, "other@example.com");
		clickAndExpect(f, R.id.imageView1, R.string.nodata);
		assertFalse(f.isFinishing());
		// Neither refused address may send mail; only the registered address gets one, and it
		// carries the stored PIN.
		assertTrue(server.sentMails().isEmpty());

		type(f, R.id.editText2, "me@example.com");
		clickAndExpect(f, R.id.imageView1, R.string.mailsent);
		assertEquals(Collections.singletonList("to:me@example.com pass:1234"), server.sentMails());
		assertTrue(f.isFinishing());
	}
}
