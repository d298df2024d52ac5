/*
 * Runs a toy robot screen that answers a touch, a shake or speech with bursts of random beeps and
 * a flickering light overlay. A button touch or a strong enough shake starts a short random reply
 * at once. Meanwhile the microphone is polled every half second: loud readings count as speech,
 * and after enough quiet the recorder is released and a reply is played with one beep per 400 ms
 * spoken. The flags isRecording and isPlaying block new replies, and doLights keeps the light loop
 * running. The end of each reply clears these flags and reopens the microphone, with all timing
 * run through Handler posts.
 */
package com.quarotro.i2d2;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

/**
 * Registers itself as the accelerometer listener and as the info listener of every recorder it
 * creates, so shake readings and recorder events arrive here.
 */
public class i2d2 extends Activity implements SensorEventListener, OnInfoListener{
	
	/**
	 * doLights keeps changeLights rescheduling itself; isRecording is set once speech is heard and
	 * isPlaying while a voice reply runs, and either one blocks touch and shake replies.
	 */
	public Boolean doLights,isRecording,isPlaying;	
	SoundPool soundPool;
	/**
	 * Maps keys 1 to 20 to the sound ids returned by SoundPool.load; playOne picks a random key,
	 * so every key in that range must be present.
	 */
	private HashMap<Integer, Integer> mSoundPoolMap;
	AudioManager mgr;
	/**
	 * Music stream volume read from AudioManager and passed as both the left and right volume of
	 * each beep.
	 */
	int streamVolume;
	
	
	private static final int SHAKE_THRESHOLD = 800;
	private SensorManager sensorMgr;
	/**
	 * -1 lets the first reading pass the 200 ms gate, and its huge time difference gives a speed
	 * near zero, so the first event only seeds the last values.
	 */
	private long lastUpdate = -1;
	private float x = 0, y = 0, z = 0;
	private float last_x = 0;
	private float last_y = 0;
	private float last_z = 0;
	
	public MediaPlayer mPlayer;
	/**
	 * Null whenever no microphone monitor runs: after a voice reply stops it, after a failed
	 * start, or after destruction; getAmplitude and playOne use that null as a signal.
	 */
	public MediaRecorder mRecorder;
	/**
	 * Quiet polls since the last loud one while recording; the fourth ends the recording.
	 */
	public long quietFor;
	
	/**
	 * Speech time, adding 500 ms for each loud poll and reset once the reply is scheduled.
	 */
	long milliSecondsRecorded;
	
	@Override
	public void onStart() {
		Log.v("ON START", "ON START");
	    super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		Log.v("ON STOP", "ON STOP");
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.main);
        // Hardware volume keys then adjust the music stream, the same stream SoundPool plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        
        mgr=(AudioManager)getSystemService(AUDIO_SERVICE);
        
        doLights = false;
        isRecording = false;
        isPlaying = false;

		sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		// registerListener returns false when no accelerometer is available, and the listener is
		// then removed.
		boolean accelSupported = sensorMgr.registerListener(this,sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_GAME);

		if (!accelSupported) {
			sensorMgr.unregisterListener(this);
		}
		
        Button firstTimeButton = (Button) findViewById(R.id.Button01);
        firstTimeButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		
        		// Ignored while speech is being heard or a reply plays, so replies never overlap.
        		if ((isRecording == false) && (isPlaying == false)){
        		doLights = true;
        		startPlay(0);
        		changeLights();
        		}
        		
        	}
        });
        
        
        // Up to four beeps may sound at once on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        mSoundPoolMap = new HashMap<Integer, Integer>();       
        // Loading is asynchronous, so the welcome beep waits until bit1 has loaded.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
        	public void onLoadComplete(SoundPool pool, int sampleId, int status) {
        		if (sampleId == mSoundPoolMap.get(1)) pool.play(sampleId, streamVolume, streamVolume, 1, 0, 1f);
        	}
        });
        mSoundPoolMap.put(1, soundPool.load(this, R.raw.bit1, 1));
        mSoundPoolMap.put(2, soundPool.load(this, R.raw.bit2, 1));
        mSoundPoolMap.put(3, soundPool.load(this, R.raw.bit3, 1));
        mSoundPoolMap.put(4, soundPool.load(this, R.raw.bit4, 1));
        mSoundPoolMap.put(5, soundPool.load(this, R.raw.bit4, 1));
        mSoundPoolMap.put(6, soundPool.load(this, R.raw.bit6, 1));        
        mSoundPoolMap.put(7, soundPool.load(this, R.raw.bit7, 1));        
        mSoundPoolMap.put(8, soundPool.load(this, R.raw.bit8, 1));
        mSoundPoolMap.put(9, soundPool.load(this, R.raw.bit9, 1));
        mSoundPoolMap.put(10, soundPool.load(this, R.raw.bit10, 1));        
        mSoundPoolMap.put(11, soundPool.load(this, R.raw.bit11, 1));        
        mSoundPoolMap.put(12, soundPool.load(this, R.raw.bit12, 1));        
        mSoundPoolMap.put(13, soundPool.load(this, R.raw.bit13, 1));        
        mSoundPoolMap.put(14, soundPool.load(this, R.raw.bit14, 1));        
        mSoundPoolMap.put(15, soundPool.load(this, R.raw.bit15, 1));        
        mSoundPoolMap.put(16, soundPool.load(this, R.raw.bit16, 1));        
        mSoundPoolMap.put(17, soundPool.load(this, R.raw.bit17, 1));        
        mSoundPoolMap.put(18, soundPool.load(this, R.raw.bit18, 1));        
        mSoundPoolMap.put(19, soundPool.load(this, R.raw.bit19, 1));        
        mSoundPoolMap.put(20, soundPool.load(this, R.raw.bit20, 1));        
        
        streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        
        // Starts listening at once; the polling started there runs for as long as a recorder
        // exists.
        startMicMonitor();
        
        // A zero volume gets a warning. Each reply reads the volume again.
        if (streamVolume == 0){
        	Toast.makeText(this,
            		"Please turn your volume up, otherwise you won't be able to hear i2d2",
            		Toast.LENGTH_LONG).show();
		} else {
			 Toast.makeText(this,
	            		"Welcome to i2D2, shake him, talk to him, or touch him to see what i2 says!",
	            		2000).show();
		}
       
	}
	

	
	/**
	 * Schedules a reply of beeps 200 ms apart; milliSeconds is 0 for a touch or shake, or the
	 * recorded speech time for a voice reply.
	 */
	public void startPlay(float milliSeconds) {

		int howMany;
		
		//If called from a touch event do this
		//Need better random number gen
		Random myRandom = new Random();
		howMany = myRandom.nextInt(5) + 1 ;
	
		
		streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (streamVolume == 0){
        	Toast.makeText(this,
            		"Please turn your volume up, otherwise you won't be able to hear i2d2",
            		Toast.LENGTH_LONG).show();
		} else {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}

		
		//When this is call by user recording function there will be milliseconds recorded
		//Lets beep for that long...
		if (milliSeconds > 0){
			// One beep per 400 ms of speech: 3000 ms gives (int)(3000 / 200) = 15, then 15 / 2 = 7
			// beeps. A voice reply has at least 500 ms, which gives 1.
			howMany = (int) (milliSeconds / 200) / 2 ;
		}
		
		Log.v("About To play for", String.valueOf(howMany) + " how many");
		
		for (int i = 0; i < howMany; i++) {
			
			final int ii = i;
			final int doHowMany = howMany;
			// Each beep is posted on its own at i * 200 ms, so five beeps sound at 0, 200, 400,
			// 600 and 800 ms; the index and total go with it so playOne can spot the last.
			Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		       public void run() {
		    	   playOne(ii,doHowMany);
		       }
		    }, i * 200);

		
		}			
	}
	
	
	public void playOne(int i, int howMany){
		Random myRandom = new Random();

		// Picks a key from 1 to 20.
		int randomNum = myRandom.nextInt(20) + 1;
		
		soundPool.play(mSoundPoolMap.get(randomNum), streamVolume, streamVolume, 1, 0, 1f);
		
		// Only the last beep schedules the reset, 500 ms after it sounds. That clears the flags
		// that block touch and shake, and starts listening again if a voice reply had stopped it.
		if ((i + 1) == howMany) {
			
			Log.v("OK","Done Beeping");
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					doLights = false;
					isPlaying = false;
					
					if (mRecorder == null) startMicMonitor();
				}
			}, 500);
			
		}

		
	}
	
	/**
	 * Flickers the overlay every 20 ms while doLights is true by picking one of three beam images
	 * and a random opacity; the first call after doLights turns false hides the overlay and ends
	 * the loop.
	 */
	public void changeLights(){
		Log.v("OK","Change Lights!");
		
		
		Random myRandom = new Random();
		ImageView overlayImage = (ImageView)findViewById(R.id.ImageView01);

		int whichImage = myRandom.nextInt(3) + 1;
		
		if (whichImage == 1){
			overlayImage.setImageResource(R.drawable.i2d2beam1);
		}
		
		if (whichImage == 2){
			overlayImage.setImageResource(R.drawable.i2d2beam2);
		}
		
		if (whichImage == 3){
			overlayImage.setImageResource(R.drawable.i2d2beamred);
		}
		
		
		// Opacity from 100 to 254, so the overlay stays visible while it flickers.
		overlayImage.setAlpha(myRandom.nextInt(155) + 100);
		
		if (doLights == true){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					changeLights();
				}
			}, 20);
		} else {
			overlayImage.setAlpha(0);
		}
	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// can be safely ignored for this demo
	}
	
	public void onSensorChanged(SensorEvent event) {
		
		Sensor mySensor = event.sensor;

		if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			long curTime = System.currentTimeMillis();
			// only allow one update every 200ms.
			if ((curTime - lastUpdate) > 200) {
				// Always over 200 ms here, so the division below never divides by zero.
				long diffTime = (curTime - lastUpdate);
				lastUpdate = curTime;

				x = event.values[SensorManager.DATA_X];
				y = event.values[SensorManager.DATA_Y];
				z = event.values[SensorManager.DATA_Z];

				// Change of the axis sum per millisecond, times 10000: a change of 25 over 250 ms
				// gives 1000 and counts as a shake, while 20 over 250 ms gives 800 and does not.
				// Changes on different axes can cancel in the sum.
				float speed = Math.abs(x + y + z - last_x - last_y - last_z)
						/ diffTime * 10000;

				if (speed > SHAKE_THRESHOLD) {
					
					if ((isRecording == false) && (isPlaying == false)){
					doLights = true;
					startPlay(0);
					changeLights(); }
					
				}
				// Stored on every accepted reading, shake or not, so the next speed compares with
				// the latest sample.
				last_x = x;
				last_y = y;
				last_z = z;
			}
		}
		
	}
	
	/**
	 * Opens the microphone into a recorder whose output goes to /dev/null, only so its peak level
	 * can be read, then starts the polling loop.
	 */
	public void startMicMonitor() {
		Log.v("OK","startMicMonitor");
		
		// Called only while no recorder runs: at start, and after a voice reply or a failed start
		// has released the old one.
		if (mRecorder == null){
			Log.v("OK","startMicMonitor NOT NULLL");
			mRecorder = new MediaRecorder();
		}
		
        
        File file = new File("/dev/null");
        if (file.exists())
           file.delete();
        mRecorder.setOutputFile("/dev/null");
        mRecorder.setOnInfoListener(this);
        
        try {

        	mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        	mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        	mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        	// Reaching this size raises an info event, and onInfo then replaces the recorder.
        	mRecorder.setMaxFileSize(250000);
                   
			
			mRecorder.prepare();
			mRecorder.start();
			
		} catch (IllegalStateException e) {
			Log.v("OK","!!!!!!!!!!!!!!!!!!!!!!!!!! Prepare failed 1");
			// After a failed start the recorder is released and nulled, so the getAmplitude call
			// below finds null and no polling starts.
			mRecorder.release();
			mRecorder = null;
		} catch (IOException e) {
			Log.v("OK","!!!!!!!!!!!!!!!!!!!!!!!!!! Prepare failed 2");
			mRecorder.release();
			mRecorder = null;
		}
        
		getAmplitude();

	}
	
	/**
	 * Polls every 500 ms; each poll reads the peak level since the previous read, scaled so that
	 * 1.0 equals a raw peak of 2700.
	 */
	public void getAmplitude() {
		if (mRecorder != null) {
			double amp = mRecorder.getMaxAmplitude() / 2700.0;

			// A level above 2.5, a raw peak over 6750, counts as speech; a level below 1, under
			// 2700, counts as quiet; readings in between do neither.
			if (amp > 2.5) {
				isRecording = true;
				quietFor = 0;
				milliSecondsRecorded = milliSecondsRecorded + 500;
				ImageView overlayImage = (ImageView)findViewById(R.id.ImageView01);
				overlayImage.setImageResource(R.drawable.i2d2beamred);
				overlayImage.setAlpha(255);
			} else {

				if ((isRecording == true) && (amp < 1) && (isPlaying == false)) {
					// Start Playing Back
					
					
					quietFor = quietFor + 1;
					// Four quiet polls after the last loud one, at least two seconds, end the
					// recording.
					if (quietFor > 3) {
						quietFor = 0;
						isRecording = false;
						isPlaying = true;
						
						
						// Start Playing back for this many seconds

						doLights = true;
						
						// While mRecorder is null no polls run, and playOne uses that null to
						// reopen the microphone when the reply ends.
						mRecorder.stop();
						mRecorder.reset();
						mRecorder.release();
						mRecorder = null;
						
						ImageView overlayImage = (ImageView)findViewById(R.id.ImageView01);
						overlayImage.setAlpha(0);
						
						Log.v("Recorded", String.valueOf(milliSecondsRecorded / 1000) + " seconds");

						startPlay(milliSecondsRecorded);
						changeLights();
						
						milliSecondsRecorded = 0;

					}
				}

			}

			// Posted even when the recorder was nulled just above; that next poll finds null and
			// the loop ends until startMicMonitor starts a new one.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					getAmplitude();
				}
			}, 500);
		}

	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		Log.v("OK OK OK OK OK","NEW MEDIA RECORDER STARTED");
		 mr.release();
		 mRecorder =  new MediaRecorder();
		 mRecorder.setOnInfoListener(this);
		 mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	     mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	     mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	     mRecorder.setMaxFileSize(1000000);	     
	     mRecorder.setOutputFile("/dev/null");
	     
	     try {
			mRecorder.prepare();
			mRecorder.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
		} catch (IOException e) {
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.mymenu, menu);
	    return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    // Handle item selection

	    switch (item.getItemId()) {

	    case R.id.quit:
	        // Ends the activity, after which onDestroy frees the recorder, the sounds and the
	        // sensor listener.
	        finish();
	        return true;
	    case R.id.email:
	        // Shares the app by mail with an HTML body holding a store search link, offered
	        // through a chooser so the user picks the sending app.
	        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		      
	        emailIntent.setType("text/html");
	      
	        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Awesome i2d2 Android App");
	        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("Check out this Android App called i2d2<br><br><a href='https://market.android.com/search?q=i2d2&c=apps'>i2d2 on Android Market</a><br><br>Bye!"));
	        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);

	    }

	}
	 
	 @Override
	 public void onDestroy(){
		 super.onDestroy();
		  
		  // the recorder is null while a reply is playing
		  if (mRecorder != null) {
			  mRecorder.release();
			  mRecorder = null;
		  }
		  // Frees the loaded sounds and stops the accelerometer callbacks.
		  soundPool.release();
		  sensorMgr.unregisterListener(this);
		  
	 }
}
