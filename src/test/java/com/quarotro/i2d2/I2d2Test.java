/*
 * Runs the i2d2 activity under Robolectric with a shadowed MediaRecorder whose getMaxAmplitude
 * answers from a queue of peaks, and checks what the app does on start, touch, shake, menu and
 * talk. start() fills that queue, sets the music volume and adds an accelerometer before setup,
 * because the activity reads all three while it comes up. Tests then move the main looper's clock
 * with idle() to drive the app's timed polling, and read the sounds played through beeps().
 * beeps() clears the played log, so each count covers only the plays since its last call.
 */
package com.quarotro.i2d2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = I2d2Test.Microphone.class)
public class I2d2Test {

	/**
	 * The talkRules note puts the limits at 2700 and 2.5 × 2700 = 6750, so LOUD (10000) adds to
	 * the talk and MIDDLE (5000) falls between the two limits.
	 */
	static final int LOUD = 10000, MIDDLE = 5000;
	static final int[] BITS = {R.raw.bit1, R.raw.bit2, R.raw.bit3, R.raw.bit4, R.raw.bit6, R.raw.bit7,
			R.raw.bit8, R.raw.bit9, R.raw.bit10, R.raw.bit11, R.raw.bit12, R.raw.bit13, R.raw.bit14,
			R.raw.bit15, R.raw.bit16, R.raw.bit17, R.raw.bit18, R.raw.bit19, R.raw.bit20};

	/** The microphone is a device: it answers the peaks a test queues, then silence. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * Static because Robolectric creates the shadow, so a test can't reach the instance; the
		 * queue outlives each test, which is why start() clears it first.
		 */
		static final ArrayDeque<Integer> peaks = new ArrayDeque<>();

		@Implementation
		protected int getMaxAmplitude() {
			// Each reading removes one peak, so a test's queue is used up one poll at a time; once
			// it is empty the microphone reads 0 from then on.
			return peaks.isEmpty() ? 0 : peaks.poll();
		}
	}

	ActivityController<i2d2> controller;
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	i2d2 start(int musicVolume, int... peaks) {
		Microphone.peaks.clear();
		for (int peak : peaks) Microphone.peaks.add(peak);
		// buildActivity only creates the activity, so volume and sensor can still be set before
		// setup() runs its lifecycle.
		controller = Robolectric.buildActivity(i2d2.class);
		i2d2 activity = controller.get();
		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
		// Without this the SensorManager has no accelerometer, and the hasListener check in
		// shake() would fail.
		shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		controller.setup();
		return activity;
	}

	static void idle(long millis) {
		// idleFor moves the looper clock and runs the delayed messages due in that span, which is
		// how the app's timers advance here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static int beeps(i2d2 activity, int... bits) {
		int played = 0;
		for (int bit : bits) played += shadowOf(activity.soundPool).getResourcePlaybacks(bit).size();
		// Clearing after counting lets the next call count only what was played since this one.
		shadowOf(activity.soundPool).clearPlayed();
		return played;
	}

	static ImageView overlay(i2d2 activity) {
		return activity.findViewById(R.id.ImageView01);
	}

	static int recorderState(i2d2 activity) {
		return shadowOf(activity.mRecorder).getState();
	}

	/**
	 * summedChange goes in the x axis after a zero reading; the tests show that 100 is enough to
	 * trigger the app and 1 is not.
	 */
	void shake(i2d2 activity, float summedChange) throws InterruptedException {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		assertTrue(shadowOf(sensors).hasListener(activity, accelerometer));
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 0}).build());
		// The app reads wall time: readings count only when over 200 ms apart.
		Thread.sleep(250);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {summedChange, 0, 0}).build());
	}

	@Test
	public void startShowsTheRobotBeepsListensAndWelcomes() {
		i2d2 activity = start(7);
		assertNotNull(activity.findViewById(R.id.Button01));
		// Reporting bit1 as loaded is what makes the activity play it, so exactly one bit1
		// playback is expected.
		shadowOf(activity.soundPool).notifyResourceLoaded(R.raw.bit1, true);
		assertEquals(1, beeps(activity, R.raw.bit1));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorderState(activity));
		// The recorder writes to /dev/null, so the app uses it only for its amplitude readings and
		// keeps no file.
		assertEquals("/dev/null", shadowOf(activity.mRecorder).getOutputPath());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Welcome to i2D2"));
		controller.pause().stop();
	}

	@Test
	public void startAtVolumeZeroAsksForVolume() {
		start(0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please turn your volume up"));
	}

	@Test
	public void menuSendsMailAndQuits() {
		i2d2 activity = start(7);
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Email", menu.findItem(R.id.email).getTitle());
		assertEquals("Quit", menu.findItem(R.id.quit).getTitle());
		// Email opens a chooser that wraps an ACTION_SEND intent, so the mail fields are read from
		// the chooser's EXTRA_INTENT.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.email));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send mail...", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/html", mail.getType());
		assertEquals("Awesome i2d2 Android App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Check out this Android App"));
		assertFalse(activity.isFinishing());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.quit));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void destroyReleasesTheRecorder() {
		i2d2 activity = start(7);
		MediaRecorder recorder = activity.mRecorder;
		// Destroy must release the recorder, null the field and unregister the sensor listener.
		controller.pause().stop().destroy();
		assertNull(activity.mRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		assertFalse(shadowOf(sensors).hasListener(activity, accelerometer));
	}

	@Test
	public void touchBeepsAndFlashesThenSettles() {
		i2d2 activity = start(7);
		beeps(activity, BITS);
		// While the lights are on the overlay alpha is checked only as a range, 100 to 254,
		// because the flash changes it over time.
		activity.findViewById(R.id.Button01).performClick();
		assertTrue(activity.doLights);
		int alpha = overlay(activity).getImageAlpha();
		assertTrue(alpha >= 100 && alpha <= 254);
		idle(2000);
		int played = beeps(activity, BITS);
		// The count of beeps in a reply varies, so only the range 1 to 5 is checked.
		assertTrue(played >= 1 && played <= 5);
		assertFalse(activity.doLights);
		assertEquals(0, overlay(activity).getImageAlpha());

		// Listening went on through the reply, with one polling loop.
		Collections.addAll(Microphone.peaks, LOUD, LOUD);
		// Readings come 500 ms apart and a LOUD one adds 500 ms, as talkGetsAReplyAsLongAsTheTalk
		// shows, so one loop reads one peak here and gives 500; two loops would read both peaks
		// and give 1000.
		idle(500);
		assertEquals(500, activity.milliSecondsRecorded);
	}

	@Test
	public void touchRules() {
		i2d2 activity = start(0);
		// While the app is recording, a touch does nothing.
		activity.isRecording = true;
		activity.findViewById(R.id.Button01).performClick();
		assertFalse(activity.doLights);

		activity.isRecording = false;
		ShadowToast.reset();
		// At volume 0 a touch gives the volume toast instead of lights.
		activity.findViewById(R.id.Button01).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please turn your volume up"));

		// Each of the 20 keys can be picked, bit20 among them.
		beeps(activity, BITS);
		// Many calls are made so that bit20, one of 20 keys, comes up at least once.
		for (int i = 0; i < 400; i++) activity.playOne(0, 2);
		assertTrue(beeps(activity, R.raw.bit20) > 0);

		// Once the volume is raised, the beeps sound at it.
		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		activity.findViewById(R.id.Button01).performClick();
		idle(2000);
		for (int bit : BITS)
			for (ShadowSoundPool.Playback beep : shadowOf(activity.soundPool).getResourcePlaybacks(bit))
				assertEquals(7, beep.leftVolume, 0);
		assertTrue(beeps(activity, BITS) > 0);
	}

	@Test
	public void shakeBeepsAndFlashes() throws InterruptedException {
		i2d2 activity = start(7);
		beeps(activity, BITS);
		shake(activity, 100);
		assertTrue(activity.doLights);
		idle(2000);
		int played = beeps(activity, BITS);
		assertTrue(played >= 1 && played <= 5);
	}

	@Test
	public void gentleShakesAndShakesWhileTalkingAreIgnored() throws InterruptedException {
		i2d2 activity = start(7);
		// A change of 1 is below what the app takes for a shake.
		shake(activity, 1);
		assertFalse(activity.doLights);
		activity.isRecording = true;
		// Even a strong shake is ignored while recording.
		shake(activity, 100);
		assertFalse(activity.doLights);
	}

	@Test
	public void talkGetsAReplyAsLongAsTheTalk() {
		i2d2 activity = start(7, LOUD, LOUD, LOUD, LOUD, LOUD, LOUD, 0, 0, 0, 0);
		beeps(activity, BITS);
		// Reads at 0, 500, …, 2500 ms use up the six LOUD peaks, 6 × 500 = 3000 ms of talk, and
		// the overlay shows the red beam at full alpha.
		idle(2500);
		assertTrue(activity.isRecording);
		assertEquals(3000, activity.milliSecondsRecorded);
		assertEquals(255, overlay(activity).getImageAlpha());
		assertEquals(R.drawable.i2d2beamred, shadowOf(overlay(activity).getDrawable()).getCreatedFromResId());

		// The zero peaks that follow end the talk: the recorder is released and the reply starts.
		idle(2000);
		assertNull(activity.mRecorder);
		assertTrue(activity.isPlaying);
		idle(2000);
		// A 3000 ms talk gets 7 beeps, and then the app listens again with a new recorder.
		assertEquals(7, beeps(activity, BITS));
		assertFalse(activity.isPlaying);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorderState(activity));

		Collections.addAll(Microphone.peaks, LOUD, LOUD, 0, 0, 0, 0);
		idle(5000);
		// A shorter talk of two LOUD peaks, 1000 ms, gets a shorter reply of 2 beeps.
		assertEquals(2, beeps(activity, BITS));
	}

	@Test
	public void talkRules() {
		// Peaks between 1 and 2.5 times 2700 neither add to the talk nor count as quiet.
		i2d2 activity = start(7, LOUD, MIDDLE, MIDDLE, MIDDLE, MIDDLE, MIDDLE);
		idle(2500);
		assertTrue(activity.isRecording);
		// Only the first LOUD peak counts, 500 ms, and the five MIDDLE peaks leave quietFor at 0.
		assertEquals(500, activity.milliSecondsRecorded);
		assertEquals(0, activity.quietFor);

		// Reaching the maximum file size hands over to a fresh recording recorder.
		MediaRecorder full = activity.mRecorder;
		MediaRecorder.OnInfoListener listener = shadowOf(full).getInfoListener();
		assertSame(activity, listener);
		// MAX_FILESIZE_REACHED makes the activity release the full recorder and start a new one,
		// which records with the activity again as its info listener.
		listener.onInfo(full, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
		assertNotSame(full, activity.mRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(full).getState());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorderState(activity));
		assertSame(activity, shadowOf(activity.mRecorder).getInfoListener());
	}
}
