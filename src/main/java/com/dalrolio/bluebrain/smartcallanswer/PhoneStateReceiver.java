package com.dalrolio.bluebrain.smartcallanswer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

/**
 * The system creates a new receiver for each broadcast. Only the first one registers the call state
 * listener, which is kept statically and uses that receiver's oneTimering and mcontext for every
 * later call. The static fields are shared with MainActivity.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
	Context mcontext;
    public static TelephonyManager tm;
    public static String number,status;
    public static boolean ringing=false;
    public static boolean callOffHook=false;
    public static boolean callIdle=false;
    private int prev_state;
    private static boolean onCall=true;
    int oneTimering=0;
    public static boolean callOffHookAfterRinging;
    private static CustomPhoneStateListener customPhoneListener;
    
    
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Stored statically for MainActivity.rejectCall. Only the first broadcast registers the
		// listener.
		tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if(customPhoneListener==null){
			customPhoneListener = new CustomPhoneStateListener();
			tm.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
        mcontext=context;
	    
	}
	public class CustomPhoneStateListener extends PhoneStateListener {
        
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			
			// A null or empty number keeps the previous one.
			if (incomingNumber != null && incomingNumber.length() > 0)
            number = incomingNumber;
        
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				callIdle=true;
				// Only a call that launched the activity (onCall false) updates the screen.
				// MainActivity.instance must already exist.
				if(ringing&&!onCall){
					status="Call Ended";
					MainActivity.instance.textViewStatus.setText("<<Call Ended>>");
					MainActivity.instance.linearLayout.setBackgroundColor(Color.parseColor("#858282"));
					MainActivity.instance.textViewStatus.setBackgroundColor(Color.parseColor("#FF5733"));
					MainActivity.instance.textViewStatus.setTextColor(Color.parseColor("#000000"));
					MainActivity.instance.mchronometer.stop();
					
					
					if(!MainActivity.instance.doneRating){
						MainActivity.instance.ratingAlertDialog();
				    }
					  
					// The Handler uses this thread's looper. The ended call's activity closes
					// 10,000 ms (10 s) after the call ends; a newer call's activity stays.
					final MainActivity endedCallActivity=MainActivity.instance;
					Handler handler = new Handler();
	                handler.postDelayed(new Runnable() {
	                          public void run() {
	                        	  endedCallActivity.finish();
	                           }
	                      }, 10000); 
					
				}
				// The flags and the ring counter reset on idle so the next call starts clean.
				callOffHook = false;
				ringing=false;
				onCall=true;
				oneTimering=0;
				break;
			
			
			case TelephonyManager.CALL_STATE_RINGING:
				
				ringing=true;
				callIdle = false;			
				status="Ringing";
                prev_state = state;
				
               // The counter resets on idle, so only a call's first RINGING callback launches the
               // activity. The 500 ms sleep blocks the callback thread.
               oneTimering=oneTimering+1;
               if(oneTimering<=1){
                try {
          			Thread.sleep(500);
          		} catch (InterruptedException e) {
          			e.printStackTrace();
          		}
                // Skipped while another call is off-hook, so a waiting call does not relaunch the
                // activity.
                if(!callOffHook)
                {
                	
                	onCall=false;
                	acceptCall();
                }
                Log.d("ring count",""+oneTimering);
                
               }
				break;
			  
			case TelephonyManager.CALL_STATE_OFFHOOK:
				
				status="Call Picked";
				prev_state = state;
                // Only calls that rang and launched the activity get the green screen and timer;
                // outgoing calls skip it.
                if (ringing&&!onCall) {
                	
                	MainActivity.instance.linearLayout.setBackgroundColor(Color.parseColor("#47D217"));
                	MainActivity.instance.updateTheTextView("<<Call Picked>>");
				    MainActivity.instance.mchronometer.setVisibility(View.VISIBLE);
				    MainActivity.instance.mchronometer.start();
				    MainActivity.instance.mchronometer.setFormat("Call time %s");
                }
                callOffHook = true;
			} 

		}
                       
	}
	public void acceptCall() {
		
	    Intent intent2 = new Intent(mcontext,MainActivity.class);
	    // NEW_TASK is required from a non-activity context. CLEAR_TASK makes a fresh MainActivity
	    // run onCreate, where ringing is read.
	    intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    //call the activity
	    mcontext.startActivity(intent2);

	
	}
	
	
}
