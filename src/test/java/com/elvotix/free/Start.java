package com.elvotix.free;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import accountserver.AccountServer;

/**
 * Starts the app in its host, Robolectric, as a user would on a new device, and prints each
 * screen it reaches: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * The host's part: permissions granted, the billing stand-in bound as the Play Store's service,
	 * the account server replacement on loopback, and apps that are not installed absent.
	 */
	public static BillingStandIn host(AccountServer server) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(app);
		host.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		BillingStandIn billing = new BillingStandIn();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		host.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
		server.start();
		System.setProperty("service.host", server.baseUrl());
		host.checkActivities(true);
		return billing;
	}

	/**
	 * Runs the main thread's queue until the screen starts another one, waiting up to timeoutMs for
	 * its timers.
	 */
	public static Intent nextScreen(Activity screen, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null || System.currentTimeMillis() > end) {
				return next;
			}
			Thread.sleep(50);
		}
	}

	@Test
	public void start() throws Exception {
		AccountServer server = new AccountServer();
		host(server);
		Activity screen = Robolectric.buildActivity(Splash.class).setup().get();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		Intent next;
		while ((next = nextScreen(screen, 3000)) != null) {
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			System.out.println("Screen: " + screen.getClass().getSimpleName());
		}
		server.stop();
	}
}
