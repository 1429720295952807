package com.elvotix.free;

import android.widget.EditText;

import com.android.vending.billing.BillingStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import accountserver.AccountServer;

/**
 * Base of the app's tests: a fresh device with the host's part done as Start does it, and the
 * process-wide state of the last test cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected AccountServer server = new AccountServer();
	protected BillingStandIn billing;

	@Before
	public void setUpHost() throws Exception {
		Field instance = DBEngine.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		MyApplication.setFakeMode(false);
		billing = Start.host(server);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Makes the vault as a new user does, through Registration1, and leaves its session open.
	 */
	protected Registration1 register(String pin) {
		Registration1 r = Robolectric.buildActivity(Registration1.class).setup().get();
		((EditText) r.findViewById(R.id.editText1)).setText(pin);
		((EditText) r.findViewById(R.id.editText2)).setText(pin);
		r.nextClick();
		return r;
	}
}
