// Stand-in for the phone's telephony service, whose ITelephony Robolectric leaves null and whose
// Android 15 interface has no endCall: endCall ends the call by counting it. Put in place with
// TelephonyManager.setupITelephonyForTest.
package phonestandin;

import com.android.internal.telephony.ITelephony;

public class EndCallTelephony extends ITelephony.Default {
	private int endedCalls;

	public boolean endCall() {
		// Counts instead of hanging up a call.
		endedCalls++;
		return true;
	}

	public int getEndedCalls() {
		return endedCalls;
	}
}
