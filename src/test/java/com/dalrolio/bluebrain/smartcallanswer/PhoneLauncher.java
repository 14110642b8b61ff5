/*
 * Prints the app's four text views and the latest toast after one launch or one ring, reading its
 * settings from system properties.
 */
package com.dalrolio.bluebrain.smartcallanswer;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start. Robolectric is the phone: this opens the app from the launcher intent, or, given
 * -Dcall=NUMBER (and -Dcontact=NAME to save that contact first), plays one incoming call, and prints
 * what the screen shows. Run: mvn -B -q test -Dtest=PhoneLauncher [-Dcall=5551234 -Dcontact=Ann]
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher {
	@Test
	public void start() {
		Phone phone = new Phone();
		String number = System.getProperty("call");
		// A contact is saved only when both properties are given, and it is saved under the called
		// number.
		if (number != null && System.getProperty("contact") != null) {
			phone.saveContact(System.getProperty("contact"), number);
		}
		MainActivity screen = number == null ? phone.launch().get() : phone.ring(number);
		// Each line starts with the view's resource entry name, as in tv: Air Sensor is ON.
		for (int id : new int[] {R.id.tv, R.id.bt, R.id.tvstatus, R.id.tvnumber}) {
			System.out.println(screen.getResources().getResourceEntryName(id) + ": "
					+ ((TextView) screen.findViewById(id)).getText());
		}
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}
}
