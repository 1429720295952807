/*
 * Checks the restore screen against a Dropbox root in a temporary folder, whose path is handed
 * over through the dropbox.root system property for each test. Without a subscription the restore
 * button is hidden. With one, the registered vault's two config files are copied to that root and
 * removed locally. Signing in must bring them back, store the access token, enable backup and
 * start BackupService in restore mode before moving to Splash. The test then checks the two
 * failure paths: no config on Dropbox, and any other server error.
 */
package com.elvotix.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

public class BackupCheckActivityTest extends AppTest {

	@Rule
	public TemporaryFolder dropbox = new TemporaryFolder();

	@Before
	public void setDropboxRoot() {
		System.setProperty("dropbox.root", dropbox.getRoot().getAbsolutePath());
	}

	@After
	public void clearDropboxRoot() {
		System.clearProperty("dropbox.root");
	}

	private ActivityController<BackupCheckActivity> open() {
		ActivityController<BackupCheckActivity> c = Robolectric.buildActivity(BackupCheckActivity.class).setup();
		// Idling runs what the screen posted during setup before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The billing bind is recorded among the started services; drop it and anything before.
		while (shadowOf(app()).getNextStartedService() != null) {
		}
		return c;
	}

	private static String text(BackupCheckActivity a) {
		return ((TextView) a.findViewById(R.id.textView1)).getText().toString();
	}

	@Test
	public void withoutSubscriptionRestoreIsHidden() {
		BackupCheckActivity a = open().get();
		assertEquals(View.GONE, a.findViewById(R.id.restore).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.buttons).getVisibility());
		assertEquals(a.getString(R.string.no_backup_purchased), text(a));
	}

	@Test
	public void signInFetchesConfigsFromDropboxAndStartsRestore() throws Exception {
		// An owned subscription makes the screen offer restore instead of the purchase buttons.
		billing.addOwned("subs", "subscription1");
		shadowOf(register("1234")).getNextStartedActivity();
		File vault = new File(Environment.getExternalStorageDirectory(), ".hideme");
		File main = new File(vault, "main.cf");
		File add = new File(vault, "add.cf");
		byte[] mainBytes = Files.readAllBytes(main.toPath());
		byte[] addBytes = Files.readAllBytes(add.toPath());
		Files.write(new File(dropbox.getRoot(), "main.cf").toPath(), mainBytes);
		Files.write(new File(dropbox.getRoot(), "add.cf").toPath(), addBytes);
		assertTrue(main.delete());
		assertTrue(add.delete());
		// Emptying the in-app copies as well as deleting the files leaves the device with no
		// config at all.
		DataStorage.setMainConfig(app(), new byte[0]);
		DataStorage.setAdditionalConfig(app(), new byte[0]);

		ActivityController<BackupCheckActivity> c = open();
		BackupCheckActivity a = c.get();
		assertEquals(a.getString(R.string.restore_configs), text(a));
		// Before the restore click, a pause and resume must not store any Dropbox secret.
		c.pause().resume();
		assertEquals("", DataStorage.getDropboxAccessSecret(app()));

		a.findViewById(R.id.restore).performClick();
		// The click starts the sign-in and this resume completes it, so the token and backup
		// checks follow it.
		c.pause().resume();
		assertFalse(DataStorage.getDropboxAccessSecret(app()).isEmpty());
		assertEquals("oauth2:", DataStorage.getDropboxAccessKey(app()));
		assertEquals(1, DataStorage.getBackupEnabled(app()));
		// The restore finishes off the main thread, so the next screen is awaited for up to 5000
		// ms.
		Intent next = Start.nextScreen(a, 5000);
		assertNotNull(next);
		assertEquals(Splash.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
		// The configs must come back byte for byte as they were copied to Dropbox.
		assertArrayEquals(mainBytes, Files.readAllBytes(main.toPath()));
		assertArrayEquals(addBytes, Files.readAllBytes(add.toPath()));
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(BackupService.class.getName(), service.getComponent().getClassName());
		assertEquals(BackupService.STATE_RESTORE, service.getIntExtra("OPTIONS", 0));
		assertEquals(a.getString(R.string.restore_process_started), ShadowToast.getTextOfLatestToast());

		// No configs on Dropbox: the screen says so and closes without starting anything.
		assertTrue(new File(dropbox.getRoot(), "main.cf").delete());
		// A fresh screen is opened, and open() drains started services again, so the check below
		// sees only what this screen starts.
		c = open();
		a = c.get();
		a.findViewById(R.id.restore).performClick();
		c.pause().resume();
		long end = System.currentTimeMillis() + 5000;
		// The screen closes from its background work, so the main looper is idled until it
		// finishes or 5 s pass.
		while (!a.isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.no_config_in_dropbox), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedService());
		assertNull(shadowOf(a).getNextStartedActivity());

		// Any other server error: the screen says so and closes.
		c = open();
		a = c.get();
		Field api = BackupCheckActivity.class.getDeclaredField("mApi");
		api.setAccessible(true);
		// Replacing the private mApi field with a client whose getFile throws a 500 makes every
		// download fail, whatever the temporary folder holds.
		api.set(a, new DropboxAPI<AndroidAuthSession>(new AndroidAuthSession(null)) {
			@Override
			public Entry getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
				throw new DropboxServerException(500, "server error");
			}
		});
		a.findViewById(R.id.restore).performClick();
		c.pause().resume();
		end = System.currentTimeMillis() + 5000;
		while (!a.isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.someerror), ShadowToast.getTextOfLatestToast());
	}
}
