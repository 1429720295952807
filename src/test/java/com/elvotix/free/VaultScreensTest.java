/*
 * Drives vault screens built on a registered vault and checks what each leaves behind. FakePyn
 * saves a decoy pin and decoy folders, ChangeStorage moves the vault to the external files folder,
 * and About loads its text into a WebView. A paused MainScreen asks StopService to lock the vault
 * after a delay. Screens that work on the main looper are polled through waitFinish, and the lock
 * timer is advanced with idleFor rather than waited for in real time.
 */
package com.elvotix.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.elvotix.free.acts.About;
import com.elvotix.free.utils.ConfigUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class VaultScreensTest extends AppTest {

	/**
	 * Runs main-looper work every 20 ms for up to 5 seconds until the activity is finishing, then
	 * fails if it still is not.
	 */
	protected static void waitFinish(Activity a) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!a.isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(a.isFinishing());
	}

	@Test
	public void decoyPinMustNotStartTheRealOne() {
		register("12345");
		FakePyn f = Robolectric.buildActivity(FakePyn.class).setup().get();
		// Each pin is typed into both fields and confirmed, 1234 first and then 2345; neither
		// matches the registered 12345.
		for (String pin : new String[] { "1234", "2345" }) {
			((EditText) f.findViewById(R.id.editText1)).setText(pin);
			((EditText) f.findViewById(R.id.editText2)).setText(pin);
			f.findViewById(R.id.imageView3).performClick();
		}
		assertEquals(f.getString(R.string.fake_not_real), ShadowToast.getTextOfLatestToast());
		// The pin stored last is the second one, 2345.
		assertEquals("2345", DataStorage.getFakePyn(f));
		for (String folder : new String[] { "Inbox", "Wallet", "Videos" }) {
			assertTrue(new File(app().getPathToFiles(), ".hideme/data_fake/" + folder + "/thumbs").isDirectory());
		}
		// Saving a decoy pin leaves fake mode off and closes the screen.
		assertFalse(MyApplication.isModeFake());
		assertTrue(f.isFinishing());
	}

	@Test
	public void changeStorageMovesTheVault() throws Exception {
		register("1234");
		String old = app().getPathToFiles();
		File photo = new File(old, ".hideme/data/Wallet/p.jpg");
		// Files.write makes no parents, so this relies on the Wallet folder that register leaves
		// in the old location.
		Files.write(photo.toPath(), "enc".getBytes());
		String next = app().getExternalFilesDir(null).getAbsolutePath();
		ChangeStorage c = Robolectric.buildActivity(ChangeStorage.class).setup().get();
		c.findViewById(R.id.imageView3).performClick();
		c.findViewById(R.id.ImageView01).performClick();
		// Confirming the dialog starts the move, which finishes the screen only after main-looper
		// work, so waitFinish has to run before any check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFinish(c);
		assertEquals(c.getString(R.string.storage_moved), ShadowToast.getTextOfLatestToast());
		assertEquals("enc", new String(Files.readAllBytes(new File(next, ".hideme/data/Wallet/p.jpg").toPath())));
		assertTrue(new File(next, ".hideme/data/Inbox/thumbs").isDirectory());
		assertEquals(next, PersistData.fromJSON(ConfigUtils.readConfigAndDecrypt(c)).pathToFiles);
		assertEquals(next, app().getPathToFiles());
		// Both the saved config and the application now point at the new path, and the old data
		// folder is gone.
		assertFalse(new File(old, ".hideme/data").exists());
	}

	@Test
	public void aboutShowsItsText() {
		register("1234");
		About a = Robolectric.buildActivity(About.class).setup().get();
		WebView w = (WebView) a.findViewById(R.id.webview);
		assertEquals(a.getString(R.string.abouttext), shadowOf(w).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void pausedVaultLocksAfterDelay() throws Exception {
		register("1234");
		File cached = new File(app().getPathToFiles(), ".hideme/cache/Inbox_x.jpg");
		Files.write(cached.toPath(), "plain".getBytes());
		ActivityController<MainScreen> ctl = Robolectric.buildActivity(MainScreen.class).setup();
		ctl.pause();
		Intent stop = null;
		// Pausing may start several services; the loop drains them all and keeps the last, which
		// must be the StopService logout request.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) {
			stop = i;
		}
		assertEquals(StopService.class.getName(), stop.getComponent().getClassName());
		assertEquals(StopService.ACTION_LOGOUT_START, stop.getIntExtra(StopService.ACTION, 0));
		int delay = stop.getIntExtra(StopService.DELAY, 0);
		// The delay is 3 * 60 * 1000 = 180000 ms, three minutes.
		assertEquals(3 * 60 * 1000, delay);
		Robolectric.buildService(StopService.class, stop).create().startCommand(0, 1);
		// Advancing 179000 ms, one second short of the delay, leaves the plain cache file in
		// place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 1000));
		assertTrue(cached.exists());
		// The last 1000 ms reaches the full delay, when the cache is cleared, the vault path is
		// set to "" and MainScreen finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(cached.exists());
		assertEquals("", app().getPathToFiles());
		assertTrue(ctl.get().isFinishing());
	}
}
