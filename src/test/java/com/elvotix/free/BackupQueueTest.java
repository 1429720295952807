/*
 * Checks the queue of BackupRecord rows that folder changes add to DBEngine. Rows are written only
 * when the backup and auto-backup settings are both 1. They come back ordered by id and are gone
 * once removed, and a queued change also starts BackupService.
 */
package com.elvotix.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.elvotix.free.utils.FileUtils;

import org.junit.Test;

import java.util.List;

public class BackupQueueTest extends AppTest {

	@Test
	public void nothingIsQueuedUntilBackupAndAutoBackupAreOn() {
		// Each folder is created with only one of the two flags set, so neither may reach the
		// queue or start a service.
		FileUtils fu = new FileUtils(Environment.getExternalStorageDirectory().getAbsolutePath(), "pass");
		DataStorage.setBackupEnabled(app(), 1);
		fu.createFolder(app(), "A");
		DataStorage.setBackupEnabled(app(), 0);
		DataStorage.setAutoBackupEnabled(app(), 1);
		fu.createFolder(app(), "B");
		DBEngine db = DBEngine.getInstance(app());
		assertTrue(db.getAllRecords().isEmpty());
		assertNull(db.getFirstRecord());
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void recordsComeBackInIdOrderAndRemovedOnesAreGone() {
		DataStorage.setBackupEnabled(app(), 1);
		DataStorage.setAutoBackupEnabled(app(), 1);
		FileUtils fu = new FileUtils(Environment.getExternalStorageDirectory().getAbsolutePath(), "pass");
		fu.createFolder(app(), "A");
		// A create and then a rename give two records: the add names the new folder's thumbs path,
		// and the rename's second path names the new folder.
		fu.renameFolder(app(), "A", "B");
		// Only the first recorded start is read; it must be BackupService, woken by the queued
		// change.
		assertEquals(BackupService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		DBEngine db = DBEngine.getInstance(app());
		List<BackupRecord> all = db.getAllRecords();
		assertEquals(2, all.size());
		assertEquals(BackupRecord.ACTION_FOLDER_ADDED, all.get(0).action);
		assertTrue(all.get(0).file1.endsWith("/.hideme/data/A/thumbs"));
		assertEquals(BackupRecord.ACTION_FOLDER_RENAMED, all.get(1).action);
		assertTrue(all.get(1).file2.endsWith("/.hideme/data/B"));
		assertTrue(all.get(0).id < all.get(1).id);
		assertEquals(all.get(0).id, db.getFirstRecord().id);

		// Removing the head makes the next oldest record first, until nothing is left and
		// getFirstRecord returns null.
		db.removeRecord(all.get(0).id);
		assertEquals(all.get(1).id, db.getFirstRecord().id);
		assertEquals(1, db.getAllRecords().size());
		db.removeRecord(all.get(1).id);
		assertNull(db.getFirstRecord());
	}
}
