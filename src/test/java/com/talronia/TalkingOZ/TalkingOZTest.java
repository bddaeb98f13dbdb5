/*
 * Drives the TalkingOZ activity under Robolectric and checks its intro, wake-up taps, idle and
 * sleep cycle, touch and button animations, popups, pause and resume, and voice repeat. SetUp has
 * Robolectric's ShadowAudioRecord take its samples from Mic, and ShadowSpeaker keeps what is
 * written to any AudioTrack, so a test can compare the played samples with the recorded blocks.
 * Main-thread time moves only through Wait, which idles the main looper, while the listener thread
 * runs in real time and is paced by Mic's step semaphore. The last two tests check FFT against a
 * direct DFT and check that RecordData keeps its own copy of a buffer.
 */
package com.talronia.TalkingOZ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TalkingOZTest.ShadowSpeaker.class)
public class TalkingOZTest {
	
	/**
	 * The microphone stand-in that the tests give Robolectric: each read takes about 20 ms like a
	 * real one and returns quiet noise, or a tone while m_iHz is set. In step mode a read waits
	 * until the test lets it through, and the blocks it returns are kept.
	 */
	static class Mic implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * Must be set before Start so the first read already blocks; TearDown clears it so that a
		 * read still waiting returns within about 10 ms.
		 */
		volatile boolean m_bStep = false;
		/**
		 * Zero gives noise in -30..30 from nextInt(61) - 30; any other value gives a sine of
		 * amplitude 8000 with m_iHz cycles per 8000 samples.
		 */
		volatile int m_iHz = 0;
		final Semaphore m_sReads = new Semaphore(0);
		/**
		 * Counted on entry, before any wait, so a count of n means the n-th read has been asked
		 * for, not that it has returned.
		 */
		final AtomicInteger m_iReads = new AtomicInteger();
		final List<short []> m_lBlocks = Collections.synchronizedList(new ArrayList<short []>());
		/**
		 * A fixed seed makes the noise the same on every run.
		 */
		private final Random m_rNoise = new Random(1);
		
		@Override
		public int readInShortArray(short [] sBuf, int iOffset, int iSize, boolean bBlocking) {
			m_iReads.incrementAndGet();
			try {
				if (!m_bStep) {
					Thread.sleep(20);
				}
				// Polls with a timeout instead of blocking in acquire, so clearing m_bStep frees a
				// waiting read without a permit; an interrupt is swallowed and the read still
				// fills and returns its block.
				while (m_bStep && !m_sReads.tryAcquire(10, TimeUnit.MILLISECONDS)) {
				}
			} catch (InterruptedException e) {
			}
			for (int i = 0; i < iSize; i++) {
				// The phase comes from the index within the block, so every tone block starts at
				// phase zero; the cast truncates toward zero.
				sBuf[iOffset + i] = (short) (m_iHz == 0 ? m_rNoise.nextInt(61) - 30 :
						8000 * Math.sin(2 * Math.PI * m_iHz * i / 8000));
			}
			if (m_bStep) {
				// Copied so that later writes into sBuf leave the kept block unchanged.
				m_lBlocks.add(Arrays.copyOfRange(sBuf, iOffset, iOffset + iSize));
			}
			return iSize;
		}
		
		private void AwaitReads(int iCount) throws InterruptedException {
			// Up to about 5000 one-millisecond sleeps; the equality check then fails on too few
			// reads and on too many.
			for (int i = 0; i < 5000 && m_iReads.get() < iCount; i++) {
				Thread.sleep(1);
			}
			assertEquals(iCount, m_iReads.get());
		}
		
		// Lets iCount reads through and waits until the listener asks for the next one
		void Feed(int iHz, int iCount) throws InterruptedException {
			// Waits until a read is parked in the semaphore before m_iHz changes, so the new tone
			// reaches only reads released from here on. Example: with 2 reads counted, Feed(300,
			// 1) sets the target to 3, releases one permit, and returns once the listener has
			// asked for its third read.
			AwaitReads(Math.max(1, m_iReads.get()));
			int iTarget = m_iReads.get() + iCount;
			m_iHz = iHz;
			m_sReads.release(iCount);
			AwaitReads(iTarget);
		}
	}
	
	// Keeps what ListenRepeat writes to the AudioTrack, which Robolectric's own shadow drops, and
	// the track it was written to
	@Implements(AudioTrack.class)
	public static class ShadowSpeaker extends ShadowAudioTrack {
		/**
		 * Static because Robolectric makes the shadow instances itself; it collects writes from
		 * every track, and SetUp clears it for each test.
		 */
		static final List<Short> s_lPlayed = Collections.synchronizedList(new ArrayList<Short>());
		static volatile AudioTrack s_atLast = null;
		@RealObject
		AudioTrack m_atReal;
		
		@Implementation
		protected int native_write_short(short [] sBuf, int iOffset, int iSize, int iFormat, boolean bBlocking) {
			// Kept so a test can check the track's state after the activity pauses.
			s_atLast = m_atReal;
			for (int i = 0; i < iSize; i++) {
				s_lPlayed.add(sBuf[iOffset + i]);
			}
			return iSize;
		}
	}
	
	private final Mic m_mic = new Mic();
	/**
	 * Set each time an AudioRecord asks for a source, so it ends up holding the most recently
	 * created recorder.
	 */
	private volatile AudioRecord m_arLast = null;
	private ActivityController<TalkingOZ> m_acOZ = null;
	private TalkingOZ m_oz = null;
	private ImageView m_ivMain = null;
	/**
	 * Scale from 240 dpi coordinates to pixels: at 480 dpi it is 2, so Tap(240, 520) lands at
	 * (480, 1040).
	 */
	private float m_fScale = 1;
	
	@Before
	public void SetUp() {
		ShadowAudioRecord.setSourceProvider(ar -> {
			m_arLast = ar;
			return m_mic;
		});
		ShadowSpeaker.s_lPlayed.clear();
	}
	
	@After
	public void TearDown() {
		m_mic.m_bStep = false;
		// Skips teardown when the test has already destroyed the activity, as
		// PauseStopsAndResumeRestartsAfterTheIntro does, or never started it.
		if (m_acOZ != null && !m_oz.isDestroyed()) {
			m_acOZ.pause().stop().destroy();
		}
	}
	
	// Launches TalkingOZ as Android does and gives it window focus
	private void Start() {
		m_acOZ = Robolectric.buildActivity(TalkingOZ.class).setup();
		m_oz = m_acOZ.get();
		m_ivMain = m_oz.findViewById(R.id.ImageViewMain);
		m_fScale = m_oz.getResources().getDisplayMetrics().densityDpi / 240.0f;
		m_acOZ.windowFocusChanged(true);
	}
	
	private void Wait(int iMillis) {
		// Advances the main looper's clock and runs the tasks that come due; the listener thread
		// is not paced by this.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(iMillis));
	}
	
	// Touches a view at the code's 240 dpi coordinates
	private void Touch(View v, int iAction, float fX, float fY) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, iAction, fX * m_fScale, fY * m_fScale, 0));
	}
	
	private void Tap(float fX, float fY) {
		Touch(m_ivMain, MotionEvent.ACTION_DOWN, fX, fY);
		Touch(m_ivMain, MotionEvent.ACTION_UP, fX, fY);
		// Wait(0) runs the tasks the touches posted before the test looks at the result.
		Wait(0);
	}
	
	// Two taps in the box, once the intro has begun
	private void Wake() {
		// The intro image appears 2000 ms after focus, as StartShowsFlipFlapIntro checks, and the
		// idle image and buttons show 500 ms after the second tap.
		Wait(2000);
		Tap(240, 520);
		Tap(240, 520);
		Wait(500);
	}
	
	// The drawable resource the main image shows
	private int Shown() {
		Wait(0);
		// Waits first so pending image changes are applied, then reads the resource id Robolectric
		// recorded when the drawable was made.
		return shadowOf(m_ivMain.getDrawable()).getCreatedFromResId();
	}
	
	private ShadowSoundPool Sounds() {
		// Reads the activity's private field by reflection, so the name must match that field;
		// Listener does the same.
		return shadowOf((SoundPool) ReflectionHelpers.getField(m_oz, "m_spMain"));
	}
	
	private Thread Listener() {
		return ReflectionHelpers.getField(m_oz, "m_thListen");
	}
	
	private void AssertButtons(int iVisibility) {
		for (int id : new int [] { R.id.ImageButtonInfo, R.id.ImageButtonLink,
				R.id.ImageButtonAni1, R.id.ImageButtonAni2, R.id.ImageButtonAni3 }) {
			assertEquals(iVisibility, m_oz.findViewById(id).getVisibility());
		}
	}
	
	// An animation with its sound that gives way to idle after iDelay ms (idleFor may run a frame
	// past the time it is given, so the check before is made 100 ms early)
	private void AssertPlays(int iAni, int iSound, int iDelay) {
		assertEquals(iAni, Shown());
		assertTrue(Sounds().wasResourcePlayed(iSound));
		// Example: with iDelay 3500 the animation must still show at 3400 ms and the idle image at
		// 3500 ms.
		Wait(iDelay - 100);
		assertEquals(iAni, Shown());
		Wait(100);
		assertEquals(R.drawable.oz_basic1, Shown());
	}
	
	private void AssertOpened(String sUrl) {
		Intent intent = shadowOf(m_oz).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(sUrl, intent.getDataString());
	}
	
	@Test
	public void StartShowsFlipFlapIntro() {
		Start();
		AssertButtons(View.GONE);
		// The intro image is absent at 1900 ms and present at 2000 ms.
		Wait(1900);
		assertNull(m_ivMain.getDrawable());
		Wait(100);
		assertEquals(R.drawable.oz_start2, Shown());
		assertTrue(((AnimationDrawable) m_ivMain.getDrawable()).isRunning());
		assertEquals(R.drawable.bg, shadowOf(m_ivMain.getBackground()).getCreatedFromResId());
		assertEquals(1, Sounds().getResourcePlaybacks(R.raw.oz_start02).size());
		Wait(3000);
		// The intro sound plays again after three more seconds.
		assertEquals(2, Sounds().getResourcePlaybacks(R.raw.oz_start02).size());
		AssertButtons(View.GONE);
	}
	
	@Test
	public void TwoTapsInTheBoxWakeIt() {
		Start();
		Wait(2000);
		// Taps at x 100 or y 600 fall outside the box and leave the intro as it was.
		Tap(100, 520);
		Tap(240, 600);
		assertEquals(R.drawable.oz_start2, Shown());
		assertFalse(Sounds().wasResourcePlayed(R.raw.oz_start03));
		Tap(240, 520);
		assertEquals(R.drawable.oz_start3, Shown());
		assertTrue(Sounds().wasResourcePlayed(R.raw.oz_start03));
		Tap(240, 520);
		assertEquals(R.drawable.oz_start4, Shown());
		assertTrue(Sounds().wasResourcePlayed(R.raw.oz_start04));
		// The listener thread exists only once the idle image is reached.
		assertNull(Listener());
		Wait(500);
		assertEquals(R.drawable.oz_basic1, Shown());
		AssertButtons(View.VISIBLE);
		assertTrue(Listener().isAlive());
	}
	
	@Test
	public void IdleThenSleepThenFlipFlapAgain() {
		Start();
		Wake();
		// Idle turns to the second idle image after 5000 ms, to sleep 10000 ms later, and back to
		// the intro 2000 ms after that.
		Wait(5000);
		assertEquals(R.drawable.oz_basic2, Shown());
		Wait(10000);
		assertEquals(R.drawable.oz_sleep, Shown());
		AssertButtons(View.GONE);
		Wait(2000);
		assertEquals(R.drawable.oz_start2, Shown());
	}
	
	@Test
	public void TouchesDanceAndRub() {
		Start();
		Wake();
		Tap(240, 275);
		AssertPlays(R.drawable.oz_touch_dance1, R.raw.oz_touch_dance1, 3500);
		Tap(240, 550);
		AssertPlays(R.drawable.oz_touch_dance2, R.raw.oz_touch_dance2, 3100);
		// A 150 px sideways drag counts as a rub.
		Touch(m_ivMain, MotionEvent.ACTION_DOWN, 150, 400);
		Touch(m_ivMain, MotionEvent.ACTION_MOVE, 300, 410);
		Touch(m_ivMain, MotionEvent.ACTION_UP, 300, 410);
		AssertPlays(R.drawable.oz_touch_rub, R.raw.oz_touch_rub, 1100);
	}
	
	@Test
	public void ButtonsPlayFlowerGiftAndBomb() {
		Start();
		Wake();
		m_oz.findViewById(R.id.ImageButtonAni1).performClick();
		AssertPlays(R.drawable.oz_button_flower, R.raw.oz_button_flower, 2600);
		m_oz.findViewById(R.id.ImageButtonAni2).performClick();
		AssertPlays(R.drawable.oz_button_gift, R.raw.oz_button_gift, 2700);
		m_oz.findViewById(R.id.ImageButtonAni3).performClick();
		AssertPlays(R.drawable.oz_button_bomb, R.raw.oz_button_bomb, 2100);
	}
	
	@Test
	public void InfoPopupOpensLinksAndCloses() {
		Start();
		Wake();
		m_oz.findViewById(R.id.ImageButtonInfo).performClick();
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pw.isShowing());
		// Checked so the size comparisons below cannot pass as zero equals zero.
		assertTrue(m_ivMain.getHeight() > 0);
		assertEquals(m_ivMain.getWidth(), pw.getWidth());
		assertEquals(m_ivMain.getHeight(), pw.getHeight());
		// Only a down event is sent; it opens the link and closes the popup.
		Touch(pw.getContentView().findViewById(R.id.ImageViewInfo), MotionEvent.ACTION_DOWN, 240, 655);
		AssertOpened("http://www.facebook.com/example-page");
		assertFalse(pw.isShowing());
		m_oz.findViewById(R.id.ImageButtonInfo).performClick();
		assertTrue(pw.isShowing());
		// True shows the back key was consumed by closing the popup.
		assertTrue(m_oz.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(pw.isShowing());
	}
	
	@Test
	public void LinkPopupGoesToMimiOrCloses() {
		Start();
		Wake();
		m_oz.findViewById(R.id.ImageButtonLink).performClick();
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pw.isShowing());
		pw.getContentView().findViewById(R.id.ImageButtonNo).performClick();
		assertFalse(pw.isShowing());
		m_oz.findViewById(R.id.ImageButtonLink).performClick();
		assertTrue(pw.isShowing());
		pw.getContentView().findViewById(R.id.ImageButtonMimi).performClick();
		assertTrue(m_oz.isFinishing());
		AssertOpened("market://details?id=com.talronia.TalkingMIMI");
	}
	
	@Test
	public void RepeatsAVoiceFasterThenIdles() throws InterruptedException {
		m_mic.m_bStep = true;
		Start();
		Wake();
		// A quiet block keeps the idle image, while a single 300 Hz block starts the speaking
		// image.
		m_mic.Feed(0, 1);
		assertEquals(R.drawable.oz_basic1, Shown());
		m_mic.Feed(300, 1);
		assertEquals(R.drawable.oz_speak1, Shown());
		// The fifth quiet read ends the recording and starts playback
		m_mic.Feed(0, 5);
		assertEquals(R.drawable.oz_speak, Shown());
		List<Short> expected = new ArrayList<Short>();
		// The first six kept blocks run from the quiet block before the tone to the fourth quiet
		// block after it. Dropping each sample whose index is a multiple of 3 keeps two of every
		// three, for example indices 1, 2, 4, 5 out of 0..5, so the voice plays faster.
		for (short [] sBlock : m_mic.m_lBlocks.subList(0, 6)) {
			for (int i = 0; i < sBlock.length; i++) {
				if (i % 3 != 0) {
					expected.add(sBlock[i]);
				}
			}
		}
		// Comparing sizes first makes a mismatch report the counts instead of whole lists.
		assertEquals(expected.size(), ShadowSpeaker.s_lPlayed.size());
		assertTrue(expected.equals(ShadowSpeaker.s_lPlayed));
		m_mic.Feed(0, 1);
		assertEquals(R.drawable.oz_basic1, Shown());
		// Pausing ends the listener, which gives the microphone and the speaker back
		m_mic.m_bStep = false;
		// m_bStep was cleared first so the read the listener is parked in returns and the thread
		// can end.
		m_acOZ.pause();
		assertEquals(AudioRecord.STATE_UNINITIALIZED, m_arLast.getState());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, ShadowSpeaker.s_atLast.getState());
	}
	
	@Test
	public void PauseStopsAndResumeRestartsAfterTheIntro() {
		Start();
		// Pausing and resuming before the intro leaves no listener; focus restarts the intro.
		m_acOZ.pause().resume();
		assertNull(Listener());
		m_acOZ.windowFocusChanged(true);
		Wake();
		Thread thListen = Listener();
		m_acOZ.pause();
		// Pausing ends the listener and clears the image, and 20 s later it is still empty, so
		// nothing is scheduled to show while paused.
		assertFalse(thListen.isAlive());
		assertNull(m_ivMain.getDrawable());
		Wait(20000);
		assertNull(m_ivMain.getDrawable());
		m_acOZ.resume();
		assertTrue(Listener().isAlive());
		m_acOZ.windowFocusChanged(true);
		// After waking, a resume goes straight to the idle image without the intro.
		assertEquals(R.drawable.oz_basic1, Shown());
		// Cleared so the check below sees only a playback made during teardown.
		Sounds().clearPlayed();
		m_acOZ.pause().stop().destroy();
		assertTrue(Sounds().wasResourcePlayed(R.raw.oz_start04));
	}
	
	@Test
	public void FFTMatchesTheDefinitionAndKeepsItsInput() {
		Complex [] x = new Complex[8];
		for (int i = 0; i < 8; i++) {
			// Each point is i % 3 + (1 - i)i, so x[4] is 1 - 3i.
			x[i] = new Complex(i % 3, 1 - i);
		}
		Complex [] y = FFT.fft(x);
		for (int k = 0; k < 8; k++) {
			double dRe = 0, dIm = 0;
			for (int i = 0; i < 8; i++) {
				double dAngle = -2 * Math.PI * i * k / 8;
				// Direct DFT sum of (a + ib)(cos + i sin) for each output bin.
				dRe += (i % 3) * Math.cos(dAngle) - (1 - i) * Math.sin(dAngle);
				dIm += (i % 3) * Math.sin(dAngle) + (1 - i) * Math.cos(dAngle);
			}
			// Only magnitudes are compared, within 1e-9; the phase is not checked.
			assertEquals(Math.hypot(dRe, dIm), y[k].abs(), 1e-9);
			// Zero tolerance: the input must be left exactly as it was.
			assertEquals(Math.hypot(k % 3, 1 - k), x[k].abs(), 0);
		}
	}
	
	@Test
	public void RecordDataKeepsACopy() {
		short [] sBuf = { 1, 2, 3 };
		RecordData rd = new RecordData(0, 0, 0, 2, sBuf);
		// Changing the caller's array afterwards must not reach rd, so the buffer was copied at
		// construction.
		sBuf[0] = 9;
		assertEquals(2, rd.GetBufSize());
		assertEquals(1, rd.GetBuffer()[0]);
		// With 0 as the fourth argument, GetBuffer gives null.
		assertNull(new RecordData(0, 0, 0, 0, sBuf).GetBuffer());
	}
}
