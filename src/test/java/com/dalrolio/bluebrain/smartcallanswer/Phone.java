/*
 * Builds a fresh phone for each test and gives tests verbs that act through Robolectric shadows.
 * The app then receives the same broadcasts, listener calls and queries as on a device.
 */
package com.dalrolio.bluebrain.smartcallanswer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import phonestandin.ContactsStandIn;
import phonestandin.EndCallTelephony;

/**
 * The phone's part, played on Robolectric: the proximity sensor and the accelerometer, the Contacts
 * provider, the telephony service, the home screen's launcher intent and the incoming call.
 */
final class Phone {
	final Application app = RuntimeEnvironment.getApplication();
	final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	/**
	 * Counts the calls the app ends; tests read getEndedCalls after a shake or the reject tap.
	 */
	final EndCallTelephony telephonyService = new EndCallTelephony();

	Phone() {
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Registered under the Contacts authority, so the app's PhoneLookup queries reach
		// ContactsStandIn.
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		// TelephonyManager's test hook sends ITelephony calls to telephonyService.
		TelephonyManager.setupITelephonyForTest(telephonyService);
	}

	void saveContact(String name, String number) {
		ContentValues contact = new ContentValues();
		contact.put(ContactsContract.PhoneLookup.DISPLAY_NAME, name);
		contact.put(ContactsContract.PhoneLookup.NUMBER, number);
		// The URI only has to reach the provider, since ContactsStandIn keys the contact by its
		// number.
		app.getContentResolver().insert(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contact);
	}

	/** Opens the app as the home screen does. */
	ActivityController<MainActivity> launch() {
		return Robolectric.buildActivity(MainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
	}

	/** An incoming call: the PHONE_STATE broadcast, then RINGING; returns the screen the app started. */
	MainActivity ring(String number) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		// Runs the receiver on the main looper before RINGING is set, so what it sets up on the
		// broadcast is in place when the state changes.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		Intent started = shadowOf(app).getNextStartedActivity();
		// Null when no activity was started, as for a second broadcast during the same call.
		return started == null ? null : Robolectric.buildActivity(MainActivity.class, started).setup().get();
	}

	void callState(int state) {
		// Non-ringing states are sent without a number.
		shadowOf(telephony).setCallState(state, null);
	}

	/** Robolectric keeps the app's static fields from one test to the next. */
	static void forgetLastCall() {
		PhoneStateReceiver.ringing = PhoneStateReceiver.callOffHook = PhoneStateReceiver.callIdle = false;
		PhoneStateReceiver.number = PhoneStateReceiver.status = null;
		PhoneStateReceiver.tm = null;
		// These two fields are private, so they are set through reflection.
		ReflectionHelpers.setStaticField(PhoneStateReceiver.class, "onCall", true);
		ReflectionHelpers.setStaticField(PhoneStateReceiver.class, "customPhoneListener", null);
		MainActivity.instance = null;
	}

	void sense(Sensor sensor, float... values) {
		// Reaches only listeners registered for this sensor; for the accelerometer the values are
		// x, y and z.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
	}
}
