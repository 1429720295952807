/*
 * Checks through Robolectric that the backup options screen stores its two toggles in DataStorage
 * and shows them again when reopened, and that its make and restore buttons each start
 * BackupService with its own OPTIONS value. Both tests first register a PIN and pop the activity
 * that registration starts, so the screen opens on an existing vault.
 */
package com.elvotix.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * BackupOptions: its toggles are kept, and its buttons start BackupService.
 */
public class BackupOptionsTest extends AppTest {

	/** The next start of BackupService, skipping the auto-lock's StopService starts. */
	protected Intent nextBackupStart() {
		Intent i;
		// getNextStartedService pops recorded starts in order, so starts of any other service are
		// consumed and dropped on the way; null means none is left, which fails the search.
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			if (BackupService.class.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		throw new AssertionError("BackupService not started");
	}

	private static ToggleButton toggle(BackupOptions b, int id) {
		return (ToggleButton) b.findViewById(id);
	}

	@Test
	public void togglesAreKept() {
		shadowOf(register("1234")).getNextStartedActivity();
		// The toggles must start unchecked, since nothing has stored either setting yet.
		BackupOptions b = Robolectric.buildActivity(BackupOptions.class).setup().get();
		assertFalse(toggle(b, R.id.ToggleButton01).isChecked());
		assertFalse(toggle(b, R.id.ToggleButton02).isChecked());
		// The first click sets only auto-backup to 1 while Wi-Fi-only stays 0, showing that each
		// toggle writes just its own setting.
		toggle(b, R.id.ToggleButton01).performClick();
		assertEquals(1, DataStorage.getAutoBackupEnabled(app()));
		assertEquals(0, DataStorage.getWifiOnlyEnabled(app()));
		toggle(b, R.id.ToggleButton02).performClick();
		assertEquals(1, DataStorage.getWifiOnlyEnabled(app()));

		// A second instance of the screen reads both toggles afresh, so checked boxes here prove
		// the values were stored and not just held by the first screen's views.
		b = Robolectric.buildActivity(BackupOptions.class).setup().get();
		assertTrue(toggle(b, R.id.ToggleButton01).isChecked());
		assertTrue(toggle(b, R.id.ToggleButton02).isChecked());
		toggle(b, R.id.ToggleButton01).performClick();
		assertEquals(0, DataStorage.getAutoBackupEnabled(app()));
		assertEquals(1, DataStorage.getWifiOnlyEnabled(app()));
	}

	@Test
	public void makeAndRestoreStartBackupService() {
		shadowOf(register("1234")).getNextStartedActivity();
		BackupOptions b = Robolectric.buildActivity(BackupOptions.class).setup().get();
		// Emptying the queue first means any BackupService start found below can only come from
		// the two clicks.
		while (shadowOf(app()).getNextStartedService() != null) {
			// drop the starts made while opening the vault and the screen
		}
		b.findViewById(R.id.make).performClick();
		// make sends OPTIONS 2 and restore sends 3; the default of 0 makes a missing extra fail
		// both checks.
		assertEquals(2, nextBackupStart().getIntExtra("OPTIONS", 0));
		b.findViewById(R.id.restore).performClick();
		assertEquals(3, nextBackupStart().getIntExtra("OPTIONS", 0));
	}
}
