/*
 * Drives Splash through Start.nextScreen and checks the first activity it starts. With no vault it
 * reaches Registration1, and once a vault is registered it reaches Login, with the migration flag
 * left at 2 in both cases. When the billing bind is refused, Login is still started only once. A
 * denied camera permission makes Splash finish without starting any screen.
 */
package com.elvotix.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.elvotix.free.utils.ConfigUtils;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Splash: where the app goes on start, after the migration from the old app is checked.
 */
public class StartTest extends AppTest {

	@Test
	public void newInstallReachesRegistrationAndFinishesMigration() throws Exception {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent next = Start.nextScreen(splash, 4000);
		assertEquals(Registration1.class.getName(), next.getComponent().getClassName());
		// com.hideme.free is not installed, so there is nothing to migrate.
		assertEquals(2, DataStorage.getMigrationChecked(app()));
	}

	@Test
	public void vaultReachesLogin() throws Exception {
		// register returns an activity that has already started its next screen; taking that
		// intent here empties Robolectric's started-activity queue, so nextScreen(splash) only
		// sees what Splash starts.
		shadowOf(register("1234")).getNextStartedActivity();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent next = Start.nextScreen(splash, 4000);
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertEquals(2, DataStorage.getMigrationChecked(app()));
		// The migration step left the vault's config as it was.
		assertEquals(app().getPathToFiles(), PersistData.fromJSON(ConfigUtils.readConfigAndDecrypt(app())).pathToFiles);
	}

	@Test
	public void withoutTheStoreVaultReachesLoginOnce() throws Exception {
		shadowOf(register("1234")).getNextStartedActivity();
		// With this action unbindable, Splash's billing bind gets no service, so the path to Login
		// has to work without the billing answer.
		shadowOf(app()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent next = Start.nextScreen(splash, 4000);
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		// Splash's own timer does not start Login again.
		assertNull(Start.nextScreen(splash, 2500));
	}

	@Test
	public void deniedCameraClosesSplash() {
		shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
		// With activity checks off, Robolectric accepts the permission-request intent even though
		// no activity in the test handles its action.
		shadowOf(app()).checkActivities(false);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
		// Storage is granted but the camera is denied, and that alone is enough for Splash to
		// start nothing and finish.
		splash.onRequestPermissionsResult(345, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertTrue(splash.isFinishing());
	}
}
