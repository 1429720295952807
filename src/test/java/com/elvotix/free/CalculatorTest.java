/*
 * Drives the calculator screen with touch events. Arithmetic shows in textView16. Typing the
 * registered PIN starts Login with that PIN in Login.PASSWORD. With no vault set up, the screen
 * starts BackupCheckActivity as soon as it opens.
 */
package com.elvotix.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The calculator disguise: it calculates, and typing the PIN opens Login.
 */
public class CalculatorTest extends AppTest {

	/** Touches each key as a finger does: down, then up. */
	protected static void tap(Activity calc, int... keys) {
		// Each key gets a down event and then an up event 50 ms later at the same point; both
		// events are recycled once dispatched.
		for (int id : keys) {
			long t = SystemClock.uptimeMillis();
			MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0);
			MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0);
			calc.findViewById(id).dispatchTouchEvent(down);
			calc.findViewById(id).dispatchTouchEvent(up);
			down.recycle();
			up.recycle();
		}
	}

	@Test
	public void addsAndOpensLoginForPin() {
		shadowOf(register("1234")).getNextStartedActivity();
		// 12 + 30 = shows 42.0, and since the keys never spell the PIN, no activity is started.
		Activity calc = Robolectric.buildActivity(CalculatorActivityRecent.class).setup().get();
		tap(calc, R.id.bt1, R.id.bt2, R.id.plus, R.id.bt3, R.id.bt0, R.id.equal);
		assertEquals("42.0", ((TextView) calc.findViewById(R.id.textView16)).getText().toString());
		assertNull(shadowOf(calc).getNextStartedActivity());

		// A fresh screen starts with no entered digits, so the four keys are exactly the PIN.
		calc = Robolectric.buildActivity(CalculatorActivityRecent.class).setup().get();
		tap(calc, R.id.bt1, R.id.bt2, R.id.bt3, R.id.bt4);
		Intent next = shadowOf(calc).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertEquals("1234", next.getStringExtra(Login.PASSWORD));
	}

	@Test
	public void loneDotAndLongNumbersKeepTheirValue() {
		shadowOf(register("1234")).getNextStartedActivity();
		Activity calc = Robolectric.buildActivity(CalculatorActivityRecent.class).setup().get();
		TextView display = (TextView) calc.findViewById(R.id.textView16);
		// A dot with no digits is "0.".
		tap(calc, R.id.bt5, R.id.plus, R.id.c, R.id.dot, R.id.plus);
		assertEquals("5.0", display.getText().toString());
		// Too long for the display, an entered number or a result keeps its value.
		tap(calc, R.id.ce, R.id.bt9, R.id.bt8, R.id.bt7, R.id.bt6, R.id.bt5, R.id.bt4, R.id.bt3, R.id.bt2, R.id.bt1, R.id.bt0, R.id.bt9, R.id.bt8, R.id.plus);
		// The display is parsed and compared with a tolerance, so only the value is checked,
		// whatever notation the long number is shown in; 1e7 covers float precision near 1e12.
		assertEquals(987654321098f, Float.parseFloat(display.getText().toString()), 1e7f);
		tap(calc, R.id.ce, R.id.bt9, R.id.bt9, R.id.bt9, R.id.bt9, R.id.bt9, R.id.mult, R.id.bt9, R.id.bt9, R.id.bt9, R.id.bt9, R.id.bt9, R.id.equal);
		// 99999 × 99999 = 9999800001, checked the same way within 1e5.
		assertEquals(9999800001f, Float.parseFloat(display.getText().toString()), 1e5f);
	}

	@Test
	public void noConfigOpensBackupCheck() {
		// No PIN is registered here, so the calculator starts BackupCheckActivity as soon as it is
		// built.
		Activity calc = Robolectric.buildActivity(CalculatorActivityRecent.class).setup().get();
		Intent next = shadowOf(calc).getNextStartedActivity();
		assertEquals(BackupCheckActivity.class.getName(), next.getComponent().getClassName());
	}
}
