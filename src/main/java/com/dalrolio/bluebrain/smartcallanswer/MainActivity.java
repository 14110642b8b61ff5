/*
 * Shows an incoming or active call over the lock screen and lets the user answer or end it with
 * buttons, by covering the proximity sensor, or by shaking the phone. PhoneStateReceiver opens
 * this activity on a call's first ring and later writes to its views through the static instance.
 * In turn, the activity reads that receiver's static ringing, callOffHook, number and tm fields.
 * Both sensor listeners are registered only while the saved airCall preference is true, and they
 * are dropped in onPause, onStop and onDestroy. After a call ends, the receiver may call
 * ratingAlertDialog, which counts call ends in preferences and closes the activity.
 */
package com.dalrolio.bluebrain.smartcallanswer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;

/**
 * The class handles clicks for the accept and reject image buttons. The ON/OFF button gets no
 * listener here; Click takes a View, which is the signature a layout onClick attribute needs.
 */
public class MainActivity extends Activity implements View.OnClickListener{
	public TextView textView,textViewNumber,textViewStatus;
	Button button;
	int x,switchClicks=1;
	float f;
	boolean flag=false;
	/**
	 * Set in onCreate, so it points at the most recently created activity; PhoneStateReceiver uses
	 * it to update the screen.
	 */
	public static MainActivity instance;
	LinearLayout linearLayout;
	public static boolean bcheck=false;
	private static final String MANUFACTURER_HTC = "HTC";
	private AudioManager audioManager ;
	private KeyguardManager keyguardManager;
	/**
	 * ringTime is set only when the activity is created during a ring. The proximity listener
	 * subtracts it from the moment the sensor is covered.
	 */
	long ringTime,proximityTime,finalTIme;
	TelephonyManager TelephonyMgr;
	Chronometer mchronometer;
	ImageButton buttonCallAccept,buttonCallReject;
	// shake sensor variables
	int b;
	SensorManager sm;
	Sensor proximitySensor;
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity
	SensorManager mSensorManager; // SensorManager to detect original values
	boolean mbound;
	static boolean callidle;
	// ads
	AdView mAdView;
	AdRequest adRequest;
	public static boolean activityCreated=false;
	// preference variables
	SharedPreferences preferences;
	boolean airCall=true;
	
	boolean doneRating;
	SharedPreferences.Editor editor,ratingEditor;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		instance=this;
		
		// Lets the window appear over the lock screen as soon as it is created; updateWindowFlags
		// later sets or clears these flags to match the keyguard state.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); 
		  
		   // Set up a few variables.
		linearLayout = findViewById(R.id.ll);
		textView = findViewById(R.id.tv);
		textViewNumber = findViewById(R.id.tvnumber);
		textViewStatus = findViewById(R.id.tvstatus);
		mchronometer = findViewById(R.id.chronometer);
		buttonCallAccept = findViewById(R.id.btcallaccept);
		buttonCallAccept.setOnClickListener(this);
		button = findViewById(R.id.bt);
		 
		buttonCallReject = findViewById(R.id.btcallreject);
		buttonCallReject.setOnClickListener(this);
		
        // Starting both readings at standard gravity keeps the first delta near 0 for a phone at
        // rest, so mAccel does not jump on the first accelerometer event.
        mAccel = 0.00f;
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;

        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        
        // seting up proximity sensor for detecting hand movement to answer the call 
        sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mAdView = findViewById(R.id.adView);
		adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
    	// airCall, doneRating and counter live in this activity's own private preference file.
    	preferences = getPreferences(MODE_PRIVATE);
    	doneRating = preferences.getBoolean("doneRating", false);
    	preferences.getLong("InstallDate", 0);
    	
    	airCall = preferences.getBoolean("airCall", true);
    	if(!airCall){
			button.setText("ON");
			textView.setText("Air Sensor is Off");
			switchClicks=2;
			Toast toast = Toast.makeText(this, "Air Sensor is Off", Toast.LENGTH_LONG);
			toast.show();
			}
    	// starts  only if preference  is true
    	if(airCall){
			button.setText("OFF");
			textView.setText("Air Sensor is ON");
			sm.registerListener(proximityListener,sm.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
			mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
			Toast toast = Toast.makeText(this, "Air Sensor is ON", Toast.LENGTH_LONG);
			toast.show();
    	}
    	// check if user is receiving a call 
        if(PhoneStateReceiver.ringing){
        	 String name=getContactName(PhoneStateReceiver.number, this);
        	 textViewStatus.setText("<<Ringing>>");
           	if(!name.trim().isEmpty()){
           		textViewNumber.setText(name);
           		
           	 }
           	else{
           		textViewNumber.setText(PhoneStateReceiver.number);
           		
           	}
            // Records when the screen appeared, so covering the sensor in the first 500 ms does
            // not answer the call.
            ringTime = Calendar.getInstance().getTimeInMillis();
            bcheck = false;
            if(f!=0)
            	flag=true;
            else x=1;
        }
        
        activityCreated=true;
        
	}                

	@Override
	protected void onStart() {
		super.onStart();
		// Listeners are registered again here and in onResume because onPause and onStop
		// unregister them.
		TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			if(airCall){
			mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
			sm.registerListener(proximityListener,sm.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
			}
	}

	@Override
	protected void onStop() {
		sm.unregisterListener(proximityListener);
		mSensorManager.unregisterListener(mSensorListener);
		// when the activity is out of view and the user is on call ,show keyguard
				updateWindowFlags();
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		sm.unregisterListener(proximityListener);
		mSensorManager.unregisterListener(mSensorListener);
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		sm.unregisterListener(proximityListener);
		mSensorManager.unregisterListener(mSensorListener);
		super.onPause();
	}
	@Override
	protected void onResume() {
		// Recomputes the window flags each time the activity comes to the front, so it shows over
		// the lock screen only while the keyguard is up.
		updateWindowFlags();
		
			if(airCall){
			mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
			sm.registerListener(proximityListener,sm.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
			}
			
		super.onResume();
	}
	/**
	 * The parity of switchClicks picks the state: even means off, odd means on. It starts at 1, or at
	 * 2 when the saved state is off, so the first click switches the sensor. commit writes
	 * synchronously.
	 */
	public void Click(View v){
			switchClicks=switchClicks+1;
			// making it Off and Turning it ON Alternately
			if(switchClicks%2==0){
				button.setText("ON");
				textView.setText("Air Sensor is OFF");
				sm.unregisterListener(proximityListener);
				mSensorManager.unregisterListener(mSensorListener);
				airCall=false;
				editor = preferences.edit();
				editor.putBoolean("airCall", airCall);
				editor.commit();
			}
			else{
				button.setText("OFF");
				textView.setText("Air Sensor is ON");
				mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
				sm.registerListener(proximityListener,sm.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
				airCall=true;
				editor = preferences.edit();
				editor.putBoolean("airCall", airCall);
				editor.commit();
			}
    }

	
	 SensorEventListener mSensorListener = new SensorEventListener() {

		 // mAccel is a decaying sum of changes in acceleration magnitude: each event keeps 90% of
		 // it and adds the newest change. Starting from 0, a jump in magnitude from 9.8 to 40
		 // gives a delta of 30.2 and an mAccel of 30.2, which passes 26 and ends the call. This
		 // check does not look at the call state.
		 public void onSensorChanged(SensorEvent se) {
         float x = se.values[0];
         float y = se.values[1];
         float z = se.values[2];
         mAccelLast = mAccelCurrent;
         mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
         float delta = mAccelCurrent - mAccelLast;
         mAccel = mAccel * 0.9f + delta; // perform low-cut filter
         if (mAccel > 26) {
                 rejectCall();
         }
         }

		

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
 };
  
 
SensorEventListener proximityListener =new SensorEventListener(){

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
		
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// A reading of 0 means something covers the sensor. For example, with ringTime 10,000 a
		// cover at 10,300 gives 300 ms and is ignored, while one at 10,600 gives 600 ms and
		// answers. If ringTime was never set it stays 0, so the difference is the whole clock
		// value and passes.
		float distance=event.values[0];
		if (distance == 0 && PhoneStateReceiver.ringing)
			{
			proximityTime = Calendar.getInstance().getTimeInMillis();
			finalTIme = proximityTime - ringTime;
			if (finalTIme > 500L) {
				acceptCall();
			}

			}
	}
	
};

 /**
  * Queries the contacts PhoneLookup filter URI for the number and returns the first row's display
  * name. With no row or a null cursor, the result stays the empty string the caller checks for.
  */
 public String getContactName(String phoneNumber, Context context) {
     Uri uri=Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
     String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
     String contactName="";
     Cursor cursor=context.getContentResolver().query(uri, projection, null, null, null);

     if (cursor != null) {
         if (cursor.moveToFirst()) {
             contactName=cursor.getString(0);
         }
         cursor.close();
     }
     return contactName;
 }
 @Override
 public void onClick(View v) {
     // Accept acts only while ringing, but reject also acts once the call is off hook, so it can
     // hang up an answered call as well as decline one.
     switch (v.getId()) {
     case R.id.btcallaccept:
         if (PhoneStateReceiver.ringing)
     		acceptCall();
     	break;
     case R.id.btcallreject:
         if (PhoneStateReceiver.ringing ||PhoneStateReceiver.callOffHook)
        	 	rejectCall();
        	 	break;
     default:
     	break;
     }
 }

 
 // Tries to answer the phone even if earphones are not plugged in
 public void acceptCall() {
 	boolean broadcastConnected = false;
 		
     // Only on HTC devices without a wired headset, a headset-plugged broadcast is sent before the
     // key press and withdrawn in finally.
     if (MANUFACTURER_HTC.equalsIgnoreCase(Build.MANUFACTURER) && !audioManager.isWiredHeadsetOn()) {
     	broadcastConnected = true;
     }
     
     if (broadcastConnected) {
     	broadcastHeadsetConnected(true);
     }
     try {
         // Runs the shell input command to inject a headset hook key press. The process is not
         // waited on, so only an IOException from exec itself reaches the fallback below.
         Runtime.getRuntime().exec("input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
     }
     catch(IOException e) {
         // Runtime.exec(String) had an I/O problem, try to fall back
         String enforcedPerm = "android.permission.CALL_PRIVILEGED";
         Intent btnDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                 Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
         Intent btnUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(
                 Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));

         // Sending down and then up, in that order, forms one complete button press; the
         // permission argument limits which receivers get them.
         sendOrderedBroadcast(btnDown, enforcedPerm);
         sendOrderedBroadcast(btnUp, enforcedPerm);
     } finally {
         // If we were spoofing the connected headset, now is the time to reset it.
         if (broadcastConnected) {
         	broadcastHeadsetConnected(false);
         }
     }
     		
 }

 /**
  * Reaches endCall by reflection through the TelephonyManager that PhoneStateReceiver stored. If
  * tm is still null, or any lookup or invoke fails, the exception is printed and the call
  * continues.
  */
 public void rejectCall() {
 		
     try {
 		// Get the getITelephony() method
 		Class<?> classTelephony = Class.forName(PhoneStateReceiver.tm.getClass().getName());
 		Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

 		// Ignore that the method is supposed to be private
 		methodGetITelephony.setAccessible(true);

 		// Invoke getITelephony() to get the ITelephony interface
 		Object telephonyInterface = methodGetITelephony.invoke(PhoneStateReceiver.tm);

 		// Get the endCall method from ITelephony
 		Class<?> telephonyInterfaceClass = Class.forName(telephonyInterface.getClass().getName());
 		Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");

 		// Invoke endCall()
 		methodEndCall.invoke(telephonyInterface);

     } catch (Exception ex) { // Many things can go wrong with reflection calls
 		ex.printStackTrace();
     	
     }
 }


 /**
  * Sends an ordered headset-plug broadcast with state 1 for plugged or 0 for unplugged.
  * FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime, and any send
  * failure is ignored.
  */
 private void broadcastHeadsetConnected(boolean connected) {
     Intent i = new Intent(Intent.ACTION_HEADSET_PLUG);
     i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
     i.putExtra("state", connected ? 1 : 0);
     i.putExtra("name", "mysms");
     try {
         sendOrderedBroadcast(i, null);
     } catch (Exception e) {}
 }
 
 /**
  * PhoneStateReceiver calls this from its listener, so the text change is posted to the UI thread.
  */
 public void updateTheTextView(final String t) {
	    runOnUiThread(new Runnable() {
	        public void run() {
	            TextView textV = findViewById(R.id.tvstatus) ;
	            textV.setText(t);
	        }
	    });
	}
 public static MainActivity getInstance() {
     return instance;     
 }
 private void updateWindowFlags() {
	 // While the lock screen is up, the window turns the screen on and shows over it; otherwise
	 // all three flags are cleared, so the window behaves normally.
	 if (keyguardManager.inKeyguardRestrictedInputMode() ) {
		 getWindow().addFlags(	WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				 							WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				 							WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );
	 	}
     else getWindow().clearFlags(	WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
    		 							WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				 							WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );
 }
 /**
  * Reads the counter, shows the prompt when it is a nonzero multiple of 3 and otherwise finishes
  * at once, then stores the counter plus one. Stored values 0, 1 and 2 just finish; 3 prompts and
  * stores 4, so the prompt comes on every third call end. Any exception is swallowed.
  */
 public void ratingAlertDialog(){
		try{
		    // Rating AlertDialog. 
		    // alertDialogLaunch_counter is the time how many times the application runs. 
		    // RunEvery is the times application runs to display Rating AlertDialog
		 ratingEditor = preferences.edit();
		    int alertDialogLaunch_counter = preferences.getInt("counter", 0);
		    final int RunEvery = 3;
		    if(alertDialogLaunch_counter!=0&&alertDialogLaunch_counter%RunEvery==0){
		    	    // Build the AlertDialog
		              AlertDialog.Builder alert = new AlertDialog.Builder(this);

		              alert.setTitle(getString(R.string.alertDialog_rating_title)); //title
		              alert.setIcon(R.drawable.ilogo);
		              alert.setMessage(getString(R.string.alertDialog_rating_message)); //message
		         	
		              // The positive choice finishes the activity and saves doneRating, which
		              // later activities read in onCreate so the receiver skips this method. It
		              // then opens the store page through the market scheme and falls back to the
		              // web address when no app handles that scheme.
		              alert.setPositiveButton(getString(R.string.alertDialog_rating_negativeButton), new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int whichButton) {
		                      
		                	  	finish();
		                	  	ratingEditor.putBoolean("doneRating",true);
		                	    ratingEditor.commit();
		                	    String appName = getApplicationContext().getPackageName();//application package name used in the store url
		                        try {
		                            Intent apprateintent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+ appName));
		                            startActivity(apprateintent);
		                        } catch (ActivityNotFoundException e) {
		                            Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id="+ appName));
		                            startActivity(i);
		                        }
		                       
		                  }
		              });
		  			
		              // Declining only closes the activity, so doneRating stays false and the
		              // prompt returns three call ends later.
		              alert.setNegativeButton(getString(R.string.alertDialog_rating_positiveButton), new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int whichButton) {
		                     
		                	   finish();
		                  }
		              });
		              alert.show();
		    } else {
		    		   finish();
		           }
		    // Runs as soon as show returns, before any button press, so the counter advances
		    // whether or not the user answers the prompt.
		    ratingEditor.putInt("counter", ++alertDialogLaunch_counter);
		    ratingEditor.commit();
       }
       catch(Exception e){
       }
	}
}
