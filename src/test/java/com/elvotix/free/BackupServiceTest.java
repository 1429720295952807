/*
 * Runs BackupService against a temporary folder whose path goes in the dropbox.root system
 * property, and checks which files end up there and in the vault. Each run calls onHandleIntent on
 * the test thread, so the work is done before the asserts. Setup turns backup on, stores a Dropbox
 * key and secret and a current last-check time, and points vault at the .hideme folder on external
 * storage. The tests cover working off the queued records, a full restore (STATE_RESTORE), a full
 * backup (STATE_BACKUP), scheduling of the next run, and fetching the configs from the folder when
 * the vault has none.
 */
package com.elvotix.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.elvotix.free.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class BackupServiceTest extends AppTest {

	@Rule
	public TemporaryFolder dropbox = new TemporaryFolder();

	private File vault;

	@Before
	public void linkDropbox() {
		// The property is cleared in unlinkDropbox, so each test's remote files live only in its
		// own TemporaryFolder.
		System.setProperty("dropbox.root", dropbox.getRoot().getAbsolutePath());
		DataStorage.setBackupEnabled(app(), 1);
		DataStorage.setDropboxAccessKey(app(), "oauth2:");
		DataStorage.setDropboxAccessSecret(app(), "token");
		// Set to now here; the config-fetch test expects the service to reset it to 0.
		DataStorage.setLastBackupCheck(app(), System.currentTimeMillis());
		vault = new File(Environment.getExternalStorageDirectory(), ".hideme");
	}

	@After
	public void unlinkDropbox() {
		System.clearProperty("dropbox.root");
	}

	private void run(Intent in) {
		// create() runs the service's onCreate; onHandleIntent is then called by hand so the
		// intent is handled synchronously.
		BackupService s = Robolectric.buildService(BackupService.class, in).create().get();
		s.onHandleIntent(in);
	}

	private Intent options(int opt) {
		return new Intent(app(), BackupService.class).putExtra("OPTIONS", opt);
	}

	private File box(String path) {
		return new File(dropbox.getRoot(), path);
	}

	private static void write(File f, String text) throws Exception {
		// Parent folders are made first, so a nested remote path such as data/Inbox/a.jpg can be
		// written in one call.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	private static void assertSameBytes(File expected, File actual) throws Exception {
		// The path is the failure message, so a missing file is named before any byte comparison.
		assertTrue(actual.getPath(), actual.isFile());
		assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
	}

	@Test
	public void queuedRecordsAreCarriedOutAndLeaveTheQueue() throws Exception {
		DataStorage.setAutoBackupEnabled(app(), 1);
		register("1234");
		FileUtils fu = new FileUtils(Environment.getExternalStorageDirectory().getAbsolutePath(), app().getUserPass());
		write(fu.createCacheFile("Inbox", "a.jpg"), "picture");
		// encryptPicture turns the cache file into the vault's data/Inbox/a.jpg; with auto-backup
		// on, registration and this add leave six records queued.
		fu.encryptPicture(app(), "Inbox", "a.jpg");
		// A remote main.cf1 already exists; after the run it still reads old, while add.cf1
		// receives a copy of add.cf.
		write(box("main.cf1"), "old");
		DBEngine db = DBEngine.getInstance(app());
		assertEquals(6, db.getAllRecords().size());

		// A plain intent with no OPTIONS works through the queue: afterwards it is empty and the
		// remote side holds both configs, the Videos thumbs folder and the encrypted picture.
		run(new Intent(app(), BackupService.class));
		assertTrue(db.getAllRecords().isEmpty());
		assertSameBytes(new File(vault, "main.cf"), box("main.cf"));
		assertSameBytes(new File(vault, "add.cf"), box("add.cf"));
		assertSameBytes(new File(vault, "add.cf"), box("add.cf1"));
		assertEquals("old", new String(Files.readAllBytes(box("main.cf1").toPath())));
		assertTrue(box("data/Videos/thumbs").isDirectory());
		assertSameBytes(new File(vault, "data/Inbox/a.jpg"), box("data/Inbox/a.jpg"));

		// Second round: a move and a folder delete queue records, and three are added by hand, one
		// to restore a file deleted locally, one to restore a folder, and one to add a file that
		// does not exist.
		fu.moveFileWithThumb(app(), new HiddenFile("a.jpg"), "Inbox", "Wallet");
		fu.delete(app(), "Videos");
		File moved = new File(vault, "data/Wallet/a.jpg");
		byte[] content = Files.readAllBytes(moved.toPath());
		assertTrue(moved.delete());
		db.addEventFileRestore(moved.getAbsolutePath());
		db.addEventFolderRestore(new File(vault, "data/Docs").getAbsolutePath());
		db.addEventFileAdded(new File(vault, "data/Inbox/gone.jpg").getAbsolutePath());

		run(new Intent(app(), BackupService.class));
		assertTrue(db.getAllRecords().isEmpty());
		// The move shows up remotely as a delete at the old path and the same bytes at the new
		// one, and Videos is gone remotely.
		assertFalse(box("data/Inbox/a.jpg").exists());
		assertArrayEquals(content, Files.readAllBytes(box("data/Wallet/a.jpg").toPath()));
		assertFalse(box("data/Videos").exists());
		// The restore records pull content back the other way: the deleted file returns with its
		// bytes and the Docs folder is created locally.
		assertArrayEquals(content, Files.readAllBytes(moved.toPath()));
		assertTrue(new File(vault, "data/Docs").isDirectory());
		// The add of a missing file creates nothing remotely, yet the queue still ends empty.
		assertFalse(box("data/Inbox/gone.jpg").exists());
	}

	@Test
	public void restoreBringsBackWhatTheVaultLacksAndBackupMakesDropboxMatchIt() throws Exception {
		register("1234");
		// Vault and remote start apart: w.jpg exists only locally, r.jpg and d.jpg only remotely.
		File local = new File(vault, "data/Wallet/w.jpg");
		write(local, "local");
		write(box("data/Inbox/r.jpg"), "remote");
		write(box("data/Docs/d.jpg"), "doc");

		// Restore copies the remote-only files into the vault but sends nothing up, not even
		// main.cf, and leaves auto-backup at 0.
		run(options(BackupService.STATE_RESTORE));
		assertSameBytes(box("data/Inbox/r.jpg"), new File(vault, "data/Inbox/r.jpg"));
		assertSameBytes(box("data/Docs/d.jpg"), new File(vault, "data/Docs/d.jpg"));
		assertFalse(box("data/Wallet/w.jpg").exists());
		assertFalse(box("main.cf").exists());
		assertEquals(0, DataStorage.getAutoBackupEnabled(app()));

		// Docs is deleted locally first, so the full backup must remove it remotely while keeping
		// r.jpg, which the vault now also holds.
		assertTrue(new File(vault, "data/Docs/d.jpg").delete());
		assertTrue(new File(vault, "data/Docs").delete());
		// The backup sends the local-only w.jpg, both configs and the Videos thumbs folder, and
		// empties the queue.
		run(options(BackupService.STATE_BACKUP));
		assertTrue(DBEngine.getInstance(app()).getAllRecords().isEmpty());
		assertSameBytes(local, box("data/Wallet/w.jpg"));
		assertSameBytes(new File(vault, "main.cf"), box("main.cf"));
		assertSameBytes(new File(vault, "add.cf"), box("add.cf"));
		assertTrue(box("data/Videos/thumbs").isDirectory());
		assertFalse(box("data/Docs").exists());
		assertTrue(box("data/Inbox/r.jpg").isFile());
		assertEquals(0, DataStorage.getAutoBackupEnabled(app()));
	}

	@Test
	public void aRunSchedulesTheNextAndOptionsKeepAutoBackup() throws Exception {
		register("1234");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		assertTrue(DBEngine.getInstance(app()).getAllRecords().isEmpty());
		run(new Intent(app(), BackupService.class));
		// Even with an empty queue, a run leaves an alarm set for the next one.
		assertNotNull(alarms.getNextScheduledAlarm());

		DataStorage.setAutoBackupEnabled(app(), 1);
		// A STATE_BACKUP run leaves auto-backup at the 1 set before it, just as the earlier test
		// saw it stay 0 when it was 0.
		run(options(BackupService.STATE_BACKUP));
		assertEquals(1, DataStorage.getAutoBackupEnabled(app()));
	}

	@Test
	public void withoutLocalConfigTheConfigsAreFetchedFromDropbox() throws Exception {
		register("1234");
		byte[] main = Files.readAllBytes(new File(vault, "main.cf").toPath());
		byte[] add = Files.readAllBytes(new File(vault, "add.cf").toPath());
		// Both config files and the copies held in DataStorage are wiped, so no config is left on
		// the device.
		assertTrue(new File(vault, "main.cf").delete());
		assertTrue(new File(vault, "add.cf").delete());
		DataStorage.setMainConfig(app(), new byte[0]);
		DataStorage.setAdditionalConfig(app(), new byte[0]);
		// Earlier starts are drained, so the null check after the first run sees only that run's
		// starts.
		while (shadowOf(app()).getNextStartedService() != null) {
		}

		// With no configs remotely either, the run shows the no_config_in_dropbox toast and starts
		// nothing.
		run(new Intent(app(), BackupService.class));
		assertEquals(app().getString(R.string.no_config_in_dropbox), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app()).getNextStartedService());

		Files.write(box("main.cf").toPath(), main);
		Files.write(box("add.cf").toPath(), add);
		// Once both files exist remotely, the run writes them into the vault byte for byte, shows
		// the restored toast, starts BackupService again and resets the last-check time to 0.
		run(new Intent(app(), BackupService.class));
		assertArrayEquals(main, Files.readAllBytes(new File(vault, "main.cf").toPath()));
		assertArrayEquals(add, Files.readAllBytes(new File(vault, "add.cf").toPath()));
		assertEquals(app().getString(R.string.restored), ShadowToast.getTextOfLatestToast());
		assertEquals(BackupService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(0, DataStorage.getLastBackupCheck(app()));
	}
}
