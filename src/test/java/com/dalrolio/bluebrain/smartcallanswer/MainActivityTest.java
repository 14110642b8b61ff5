/*
 * Covers what the activity does outside a call. Launching turns both sensor listeners on, and the
 * button toggles them and stores the choice in the activity's preferences. An ended call raises or
 * skips the rating prompt by the stored counter, and the window's lock-screen flags follow the
 * keyguard. Tests read state through shadows and the activity's own fields.
 */
package com.dalrolio.bluebrain.smartcallanswer;

import static android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
import static android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
import static android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Opening the app, the air-sensor switch, the rating prompt, the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Masking the window flags with these three keeps only their bits, so a result equal to the
	 * mask means all three are set and 0 means none.
	 */
	private static final int LOCK_SCREEN_FLAGS = FLAG_SHOW_WHEN_LOCKED | FLAG_TURN_SCREEN_ON | FLAG_DISMISS_KEYGUARD;
	private final Phone phone = new Phone();

	@Before
	public void forgetLastCall() {
		Phone.forgetLastCall();
	}

	@Test
	public void openingTheAppTurnsTheAirSensorOn() {
		MainActivity screen = phone.launch().get();
		assertEquals("Air Sensor is ON", screen.textView.getText().toString());
		assertEquals("OFF", screen.button.getText().toString());
		assertEquals("Air Sensor is ON", ShadowToast.getTextOfLatestToast());
		assertTrue(listening(screen));
		// The AdView here only keeps the request it is handed, so a request being present means
		// loadAd was called.
		assertNotNull(((AdView) screen.findViewById(R.id.adView)).getAdRequest());
	}

	@Test
	public void theSwitchTurnsTheSensorOffAndOnAndIsKeptForTheNextLaunch() {
		MainActivity screen = phone.launch().get();
		screen.button.performClick();
		assertEquals("Air Sensor is OFF", screen.textView.getText().toString());
		assertEquals("ON", screen.button.getText().toString());
		assertFalse(shadowOf(phone.sensors).hasListener(screen.proximityListener));
		assertFalse(shadowOf(phone.sensors).hasListener(screen.mSensorListener));
		// The value is read with a default of true, so false here shows the switch was actually
		// written.
		assertFalse(screen.getPreferences(Context.MODE_PRIVATE).getBoolean("airCall", true));
		screen.button.performClick();
		assertEquals("Air Sensor is ON", screen.textView.getText().toString());
		assertTrue(listening(screen));

		screen.button.performClick();
		MainActivity relaunched = phone.launch().get();
		// A relaunch with the switch off says "Air Sensor is Off", spelled unlike the "OFF" a
		// click shows.
		assertEquals("Air Sensor is Off", relaunched.textView.getText().toString());
		assertEquals("ON", relaunched.button.getText().toString());
		// There is no listener at all, not even one left from the first screen.
		assertTrue(shadowOf(phone.sensors).getListeners().isEmpty());
		relaunched.button.performClick();
		assertEquals("Air Sensor is ON", relaunched.textView.getText().toString());
		assertTrue(listening(relaunched));
	}

	@Test
	public void theRateButtonOpensTheStoreAfterEveryThirdLaunch() {
		// Counter 3 before the call brings the prompt and ends at 4, while endCall(1) below ends
		// at 2 with no prompt.
		MainActivity screen = endCall(3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.alertDialog_rating_title), shadowOf(dialog).getTitle().toString());
		assertEquals(screen.getString(R.string.alertDialog_rating_message), shadowOf(dialog).getMessage().toString());
		assertEquals(R.drawable.ilogo, shadowOf(dialog).getIconId());
		assertEquals("Rate now", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(4, screen.getPreferences(Context.MODE_PRIVATE).getInt("counter", 0));

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper before the results are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.getPreferences(Context.MODE_PRIVATE).getBoolean("doneRating", false));
		assertTrue(screen.isFinishing());
		Intent store = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.dalrolio.bluebrain.smartcallanswer", store.getDataString());
	}

	@Test
	public void theRateButtonOpensTheWebPageWhenNoStoreAppIsThere() {
		Uri page = Uri.parse("http://play.google.com/store/apps/details?id=com.dalrolio.bluebrain.smartcallanswer");
		shadowOf(phone.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), new ResolveInfo());
		// With activity checking on, starting an intent that nothing resolves throws
		// ActivityNotFoundException; no store app resolves the market intent, only the web page
		// does.
		shadowOf(phone.app).checkActivities(true);
		endCall(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page, shadowOf(phone.app).getNextStartedActivity().getData());
	}

	@Test
	public void theOtherButtonOnlyCloses() {
		MainActivity screen = endCall(3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		assertFalse(screen.getPreferences(Context.MODE_PRIVATE).getBoolean("doneRating", false));
		assertNull(shadowOf(phone.app).getNextStartedActivity());
	}

	@Test
	public void otherLaunchesCloseWithoutAPrompt() {
		MainActivity screen = endCall(1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(screen.isFinishing());
		assertEquals(2, screen.getPreferences(Context.MODE_PRIVATE).getInt("counter", 0));
	}

	@Test
	public void theWindowShowsOverTheLockScreenOnlyWhileLocked() {
		KeyguardManager keyguard = (KeyguardManager) phone.app.getSystemService(Context.KEYGUARD_SERVICE);
		// The keyguard shadow now reports restricted input mode, which the launch should take as a
		// locked screen.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		ActivityController<MainActivity> launched = phone.launch();
		assertEquals(LOCK_SCREEN_FLAGS, launched.get().getWindow().getAttributes().flags & LOCK_SCREEN_FLAGS);

		shadowOf(keyguard).setinRestrictedInputMode(false);
		// Once unlocked, the flags are expected to be gone after the activity has paused and
		// stopped.
		launched.pause().stop();
		assertEquals(0, launched.get().getWindow().getAttributes().flags & LOCK_SCREEN_FLAGS);
	}

	private boolean listening(MainActivity screen) {
		// Each listener must be registered on its own sensor: the proximity listener on the
		// proximity sensor, and mSensorListener on the accelerometer.
		return shadowOf(phone.sensors).hasListener(screen.proximityListener, phone.sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY))
				&& shadowOf(phone.sensors).hasListener(screen.mSensorListener, phone.sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	}

	/** The end of an incoming call, with the launch counter at the given value. */
	private MainActivity endCall(int counter) {
		// The counter is stored in the activity's own preference file, named after its class,
		// before the ring opens the screen.
		phone.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putInt("counter", counter).commit();
		MainActivity screen = phone.ring("5551234");
		// Going idle straight from ringing ends the call without it being picked.
		phone.callState(TelephonyManager.CALL_STATE_IDLE);
		return screen;
	}
}
