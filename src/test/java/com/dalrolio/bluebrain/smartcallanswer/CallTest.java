/*
 * Drives the call screen through Phone: each test rings a number or launches the app, then feeds
 * sensor readings, taps or call states. It then checks the screen's views or what the app sent
 * out. answers() turns the recorded headset-plug and media-button broadcasts into short words, so
 * an answer can be compared as a list.
 */
package com.dalrolio.bluebrain.smartcallanswer;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The incoming call screen, answering, rejecting, the picked and the ended call. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	private final Phone phone = new Phone();

	@Before
	public void forgetLastCall() {
		// Without this, the receiver's static flags from the previous test's call would still be
		// set when this one rings.
		Phone.forgetLastCall();
	}

	@Test
	public void ringingShowsTheCallersName() {
		phone.saveContact("Ann", "5551234");
		// The dashes differ from the saved number, yet the contact is found, because
		// ContactsStandIn matches numbers with PhoneNumberUtils.compare.
		MainActivity screen = phone.ring("555-1234");
		assertEquals("<<Ringing>>", screen.textViewStatus.getText().toString());
		assertEquals("Ann", screen.textViewNumber.getText().toString());
	}

	@Test
	public void anUnknownCallerShowsTheRawNumber() {
		phone.saveContact("Ann", "5551234");
		assertEquals("5559999", phone.ring("5559999").textViewNumber.getText().toString());
	}

	@Test
	public void coveringTheSensorAfterHalfASecondAnswers() throws InterruptedException {
		MainActivity screen = phone.ring("5551234");
		Sensor proximity = phone.sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		// ringTime is pinned to now, so the first reading of 0 comes too early and the one after
		// the 600 ms sleep does not.
		screen.ringTime = System.currentTimeMillis();
		phone.sense(proximity, 0);
		assertEquals(List.of(), answers());

		Thread.sleep(600);
		phone.sense(proximity, 5);
		assertEquals(List.of(), answers());
		phone.sense(proximity, 0);
		assertEquals(Arrays.asList("hook down", "hook up"), answers());

		// Once the call is idle, covering the sensor again adds no broadcast, and the two from the
		// answer remain.
		phone.callState(CALL_STATE_IDLE);
		phone.sense(proximity, 0);
		assertEquals(2, answers().size());
	}

	@Test
	public void anHtcWithoutAHeadsetIsPluggedAroundTheKeyPress() {
		ShadowBuild.setManufacturer("HTC");
		phone.ring("5551234").findViewById(R.id.btcallaccept).performClick();
		assertEquals(Arrays.asList("plug 1", "hook down", "hook up", "plug 0"), answers());
	}

	@Test
	public void theAnswerTapAnswersOnlyWhileRinging() {
		// Opened from the launcher there is no ringing call, so the tap sends nothing.
		phone.launch().get().findViewById(R.id.btcallaccept).performClick();
		assertEquals(List.of(), answers());

		phone.ring("5551234").findViewById(R.id.btcallaccept).performClick();
		assertEquals(Arrays.asList("hook down", "hook up"), answers());
	}

	@Test
	public void aShakeRejectsButGravityAtRestDoesNot() {
		phone.ring("5551234");
		Sensor accelerometer = phone.sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// About 9.8 on a single axis is gravity with the phone lying or standing still, and
		// neither reading may count as a shake.
		phone.sense(accelerometer, 0, 0, 9.8f);
		phone.sense(accelerometer, 0, 9.8f, 0);
		assertEquals(0, phone.telephonyService.getEndedCalls());
		phone.sense(accelerometer, 40, 0, 0);
		assertEquals(1, phone.telephonyService.getEndedCalls());
	}

	@Test
	public void theRejectTapRejectsWhileRingingOrOffHookOnly() {
		View reject = phone.ring("5551234").findViewById(R.id.btcallreject);
		reject.performClick();
		phone.callState(CALL_STATE_OFFHOOK);
		reject.performClick();
		assertEquals(2, phone.telephonyService.getEndedCalls());

		phone.callState(CALL_STATE_IDLE);
		reject.performClick();
		assertEquals(2, phone.telephonyService.getEndedCalls());
	}

	@Test
	public void aPickedCallTurnsGreenAndStartsTheTimer() {
		MainActivity screen = phone.ring("5551234");
		phone.callState(CALL_STATE_OFFHOOK);
		assertEquals("<<Call Picked>>", screen.textViewStatus.getText().toString());
		assertEquals(Color.parseColor("#47D217"), background(screen.linearLayout));
		assertEquals(View.VISIBLE, screen.mchronometer.getVisibility());
		assertEquals("Call time %s", screen.mchronometer.getFormat());
		// Chronometer has no public getter for whether it runs, so the private mStarted field is
		// read.
		assertTrue(ReflectionHelpers.<Boolean>getField(screen.mchronometer, "mStarted"));
	}

	@Test
	public void anOutgoingCallChangesNoScreen() {
		MainActivity screen = phone.ring("5551234");
		// The ring goes idle first, so the later OFFHOOK is an outgoing call and the screen keeps
		// its ended look.
		phone.callState(CALL_STATE_IDLE);
		phone.callState(CALL_STATE_OFFHOOK);
		assertEquals("<<Call Ended>>", screen.textViewStatus.getText().toString());
		assertEquals(Color.parseColor("#858282"), background(screen.linearLayout));
		assertEquals(View.GONE, screen.mchronometer.getVisibility());
	}

	@Test
	public void anEndedCallTurnsGreyAndClosesTenSecondsLater() {
		// This file is the one MainActivity.getPreferences reads; with the rating marked done, the
		// test looks only at the delayed close.
		phone.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("doneRating", true).commit();
		MainActivity screen = phone.ring("5551234");
		phone.callState(CALL_STATE_OFFHOOK);
		phone.callState(CALL_STATE_IDLE);
		assertEquals("<<Call Ended>>", screen.textViewStatus.getText().toString());
		assertEquals(Color.parseColor("#858282"), background(screen.linearLayout));
		assertEquals(Color.parseColor("#FF5733"), background(screen.textViewStatus));
		assertEquals(Color.BLACK, screen.textViewStatus.getCurrentTextColor());
		assertFalse(ReflectionHelpers.<Boolean>getField(screen.mchronometer, "mStarted"));
		assertFalse(screen.isFinishing());
		// Robolectric's paused main looper runs delayed tasks only when its clock is moved, and
		// ten seconds is enough for the close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void eachCallOpensTheScreenOnceHoweverManyBroadcastsCame() {
		// The phone hands each broadcast to a new receiver.
		new PhoneStateReceiver().onReceive(phone.app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		// The stray broadcast above must not stop this call's screen from opening.
		assertNotNull(phone.ring("5551234"));
		// ring() already took the one started activity, so finding none more means the two
		// broadcasts opened a single screen.
		assertNull(shadowOf(phone.app).getNextStartedActivity());
		phone.callState(CALL_STATE_IDLE);
		assertNotNull(phone.ring("5559999"));
	}

	@Test
	public void aCallWaitingOnAnOutgoingOneLeavesTheClosedScreenAlone() {
		phone.ring("5551234");
		phone.callState(CALL_STATE_IDLE);
		phone.callState(CALL_STATE_OFFHOOK);
		phone.callState(CALL_STATE_RINGING);
		phone.callState(CALL_STATE_IDLE);
		// The counter stays at 1 because the call ringing while the outgoing one is off hook
		// opened no second screen.
		assertEquals(1, phone.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt("counter", 0));
	}

	private static int background(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/** The broadcasts that answer a call, in order. */
	private List<String> answers() {
		List<String> seen = new ArrayList<>();
		// Broadcasts come back in send order, for example plug 1, hook down, hook up, plug 0 for
		// the HTC answer.
		for (Intent intent : shadowOf(phone.app).getBroadcastIntents()) {
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				seen.add("plug " + intent.getIntExtra("state", -1));
			} else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				seen.add((key.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK ? "hook " : "key ")
						+ (key.getAction() == KeyEvent.ACTION_DOWN ? "down" : "up"));
			}
		}
		return seen;
	}
}
