/*
 * Runs a single-screen talking-character toy as a timed state machine driven by one Handler.
 * m_iMode holds the current state, and delayed messages move it along. The intro loops a flip-flap
 * animation from sleep, and two taps on the lower zone lead through glance and pop-out to an idle
 * state that shows the buttons and starts a ListenRepeat worker thread. Touch zones and buttons in
 * the idle, listen or speak modes play a one-shot animation and sound, then post MSG_IDLE when it
 * should end. An idle timer sends the character back to sleep. Lifecycle callbacks clear queued
 * messages, stop audio and listening, and rebuild the current loop when window focus returns.
 */
package com.talronia.TalkingOZ;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.flurry.android.FlurryAgent;

public class TalkingOZ extends Activity {
	private ImageView	m_ivMain		= null;
	/**
	 * SoundPool that plays every effect; each m_si* field below holds the sample ID returned by
	 * load, and 0 is passed to PlayAni to mean no sound.
	 */
	private SoundPool	m_spMain		= null;
	private int			m_siPopOut		= 0;
	private int			m_siFlipFlap	= 0;
	private int			m_siGlance		= 0;
	private int			m_siBomb		= 0;
	private int			m_siFlower		= 0;
	private int			m_siGift		= 0;
	private int			m_siBottom		= 0;
	private int			m_siTop			= 0;
	private int			m_siShake		= 0;
	/**
	 * Frame animation now shown in m_ivMain; it is null once RemoveAnimation has run or when
	 * loading a drawable ran out of memory.
	 */
	private AnimationDrawable m_adMain	= null;
	/**
	 * Music-stream volume read by PlayAni when it plays a sound; onDestroy reuses it for the
	 * closing sound.
	 */
	private int			m_iVolume		= 0;

	/**
	 * States of the character; only the message handler, the touch listener and the three action
	 * buttons change m_iMode.
	 */
	private final int	MODE_SLEEP		= 0;
	private final int	MODE_FLIPFLAP	= 1;
	private final int	MODE_GLANCE		= 2;
	private final int	MODE_POPOUT		= 3;
	private final int	MODE_IDLE		= 4;
	private final int	MODE_TOP		= 5;
	private final int	MODE_MIDDLE		= 6;
	private final int	MODE_BOTTOM		= 7;
	private final int	MODE_BOMB		= 8;
	private final int	MODE_FLOWER		= 9;
	private final int	MODE_GIFT		= 10;
	private final int	MODE_LISTEN		= 11;
	private final int	MODE_SPEAK		= 12;
	/**
	 * Starts in sleep, so the first focus gain makes ResumeAnimation schedule the intro flip-flap.
	 */
	private int			m_iMode			= MODE_SLEEP;
	
	private ImageButton	m_ibInfo		= null;
	private ImageButton	m_ibLink		= null;
	private ImageButton	m_ibMimi		= null;
	private ImageButton	m_ibNo			= null;
	private ImageButton	m_ibBomb		= null;
	private ImageButton	m_ibFlower		= null;
	private ImageButton	m_ibGift		= null;
	
	private ListenRepeat m_lrMain		= null;
	private Thread		m_thListen		= null;
	/**
	 * Recording format handed to ListenRepeat: 8000 Hz, mono, 16-bit PCM.
	 */
	private int			m_iSample		= 8000;
	private int			m_iChInCfg		= AudioFormat.CHANNEL_IN_MONO;
	private int			m_iEnc			= AudioFormat.ENCODING_PCM_16BIT;
	
	private PopupWindow m_pwInfo		= null;
	private PopupWindow m_pwLink		= null;
	private View		m_vInfo			= null;
	private View		m_vLink			= null;
	private ImageView	m_ivInfo		= null;
	/**
	 * Stream ID of the last sound started, kept so lifecycle callbacks can stop it.
	 */
	private int			m_siPlay		= 0;
	private boolean		m_bShowInfo		= false;
	private boolean		m_bShowLink		= false;
	private Handler		m_hMain			= null;
	/**
	 * Rub gesture tracking: set on a press inside the middle zone, with the press point and the
	 * largest X and Y distance reached while dragging inside that zone.
	 */
	private boolean		m_bTouch		= false;
	private float		m_fDownX		= 0;
	private float		m_fDownY		= 0;
	private float		m_fDistX		= 0;
	private float		m_fDistY		= 0;
	private AudioManager m_amMain		= null;
	/**
	 * Ratio of the screen's density to 240 dpi, which scales every hard-coded touch coordinate.
	 */
	private float		m_fScale		= 1;
	/**
	 * Message.what codes for m_hMain; RemoveAllMessages clears all eleven of them.
	 */
	public static final int	MSG_SLEEP		= 0;
	public static final int	MSG_FLIPFLAP	= 1;
	public static final int	MSG_GLANCE		= 2;
	public static final int	MSG_POPOUT		= 3;
	public static final int	MSG_WAKE		= 4;
	public static final int	MSG_IDLE		= 5;
	public static final int	MSG_IDLE1		= 6;
	public static final int	MSG_LISTEN		= 7;
	public static final int	MSG_SPEAK		= 8;
	public static final int	MSG_DEBUG		= 9;
	public static final int	MSG_RESUME		= 10;
	/**
	 * Set once the background has been tried, so the bitmap is loaded at most once even if loading
	 * failed.
	 */
	private boolean		m_bBG			= false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);
		// Runs on the UI thread and carries the whole timeline; each case checks m_iMode, so a
		// message that arrives late after the state has moved on does nothing.
		m_hMain = new Handler() {
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	            // The idle timer ends here: listening pauses, the buttons hide, and flip-flap
	            // starts 2 s later.
	            case MSG_SLEEP:
	            	if (m_iMode == MODE_IDLE) {
	            		m_iMode = MODE_SLEEP;
	                	PauseListening();
	            		PlayAni(R.drawable.oz_sleep, m_siPopOut, 0);
	            		ShowButton(View.GONE);
	            		DelayMessage(MSG_FLIPFLAP, 2000);
	            	}
	            	break;
	            case MSG_FLIPFLAP:
	            	if (m_iMode == MODE_SLEEP) {
	            		m_iMode = MODE_FLIPFLAP;
	            	}
	            	// Both checks pass right after sleep, so flip-flap begins in the same message
	            	// that leaves sleep.
	            	if (m_iMode == MODE_FLIPFLAP) {
	            		if (!m_bBG) {
	            		    try {
	            		    	m_ivMain.setBackgroundResource(R.drawable.bg);
	            		    } catch (OutOfMemoryError e) {
	            		    } catch (RuntimeException e) {
	            		    }
	            		    m_bBG	= true;
	            		}
	            		PlayAni(R.drawable.oz_start2, m_siFlipFlap, 0);
	            		// Reposts itself every 3 s, which loops the animation and sound until a
	            		// tap moves the mode to glance.
	            		DelayMessage(MSG_FLIPFLAP, 3000);
	            	}
	            	break;
	            case MSG_GLANCE:
	            	if (m_iMode == MODE_FLIPFLAP) {
	            		m_iMode = MODE_GLANCE;
	            	}
	            	if (m_iMode == MODE_GLANCE) {
	            		PlayAni(R.drawable.oz_start3, m_siGlance, 0);
	            		DelayMessage(MSG_GLANCE, 3100);
	            	}
	            	break;
	            // Sent only by a tap in glance mode, so the mode is set without a check.
	            case MSG_POPOUT:
	            	m_iMode = MODE_POPOUT;
	            	PlayAni(R.drawable.oz_start4, m_siPopOut, 0);
	            	DelayMessage(MSG_WAKE, 500);
	            	break;
	            // Half a second after the pop-out, idle begins with the buttons shown and
	            // listening started, and MSG_IDLE1 is due in 5 s.
	            case MSG_WAKE:
	            	m_iMode = MODE_IDLE;
	            	PlayAni(R.drawable.oz_basic1, 0, 0);
	            	ShowButton(View.VISIBLE);
	            	StartListening();
	            	DelayMessage(MSG_IDLE1, 5000);
	            	break;
	            // Posted when an action animation should be over; listening resumes 750 ms later
	            // through MSG_RESUME.
	            case MSG_IDLE:
	            	m_iMode = MODE_IDLE;
	            	PlayAni(R.drawable.oz_basic1, 0, 0);
	            	DelayMessage(MSG_RESUME, 750);
	            	break;
	            // Second idle pose; if nothing intervenes, sleep follows 10 s later, 15 s after
	            // idle began.
	            case MSG_IDLE1:
	            	if (m_iMode == MODE_IDLE) {
	            		PlayAni(R.drawable.oz_basic2, 0, 0);
	            		DelayMessage(MSG_SLEEP, 10000);
	            	}
	            	break;
	            // Listen and speak only follow idle and listen in turn, so a stray message during
	            // an action or the intro changes nothing.
	            case MSG_LISTEN:
	            	if (m_iMode == MODE_IDLE) {
	            		m_iMode = MODE_LISTEN;
	            		PlayAni(R.drawable.oz_speak1, 0, 0);
	            	}
	            	break;
	            case MSG_SPEAK:
	            	if (m_iMode == MODE_LISTEN) {
	            		m_iMode = MODE_SPEAK;
	            		PlayAni(R.drawable.oz_speak, 0, 0);
	            	}
	            	break;
	            // Skipped when another action has taken over during the 750 ms gap.
	            case MSG_RESUME:
	            	if (m_iMode == MODE_IDLE) {
	            		ResumeListening();
	            		DelayMessage(MSG_IDLE1, 5000);
	            	}
	            	break;
	            }
	            super.handleMessage(msg);
	        }
		};
        // Touch areas below are laid out for a 240 dpi screen
        m_fScale	= getResources().getDisplayMetrics().densityDpi / 240.0f;
        m_amMain	= (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Allows one stream at a time, so starting an effect can cut off the one still playing.
        m_spMain	= new SoundPool(1,
        		AudioManager.STREAM_MUSIC, 0);
        m_siPopOut	= m_spMain.load(this, R.raw.oz_start04, 1);
        m_siFlipFlap= m_spMain.load(this, R.raw.oz_start02, 1);
        m_siGlance	= m_spMain.load(this, R.raw.oz_start03, 1);
        m_siTop		= m_spMain.load(this, R.raw.oz_touch_dance1, 1);
        m_siBottom	= m_spMain.load(this, R.raw.oz_touch_dance2, 1);
        m_siBomb	= m_spMain.load(this, R.raw.oz_button_bomb, 1);
        m_siFlower	= m_spMain.load(this, R.raw.oz_button_flower, 1);
        m_siGift	= m_spMain.load(this, R.raw.oz_button_gift, 1);
        m_siShake	= m_spMain.load(this, R.raw.oz_touch_rub, 1);
		m_ivMain	= findViewById(R.id.ImageViewMain);
		// Handles taps and drags on the character; every event returns true so that move and up
		// events keep arriving.
		m_ivMain.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean	bRtn	= false;
				float	fX		= event.getX();
				float	fY		= event.getY();
				
				// Any touch cancels the pending idle and sleep timers; the action it starts
				// schedules its own MSG_IDLE.
				RemoveMessage(MSG_IDLE1);
				RemoveMessage(MSG_SLEEP);
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if (m_iMode == MODE_IDLE || m_iMode == MODE_LISTEN || m_iMode == MODE_SPEAK) {
						// A drag counts as a rub when it spans more than 100 px across or 20 px
						// down at 240 dpi. At 480 dpi the scale is 2, so the limits are 200 and 40
						// px, and the release must land in the middle zone, x 240–720 and y
						// 660–1040.
						if (m_bTouch && (m_fDistX > 100 * m_fScale || m_fDistY > 20 * m_fScale)) {
							if (fX > 120 * m_fScale && fX < 360 * m_fScale &&
									fY > 330 * m_fScale && fY < 520 * m_fScale) {
								m_iMode	= MODE_MIDDLE;
					            PauseListening();
								PlayAni(R.drawable.oz_touch_rub,
										m_siShake, 0);
								DelayMessage(MSG_IDLE, 1100);
							}
						} else if (fX > 120 * m_fScale && fX < 360 * m_fScale) {
							if (fY > 220 * m_fScale && fY < 330 * m_fScale) {
								m_iMode	= MODE_TOP;
					            PauseListening();
								PlayAni(R.drawable.oz_touch_dance1,
										m_siTop, 0);
								DelayMessage(MSG_IDLE, 3500);
							} else if (fY > 520 * m_fScale && fY < 580 * m_fScale) {
								m_iMode	= MODE_BOTTOM;
					            PauseListening();
								PlayAni(R.drawable.oz_touch_dance2,
										m_siBottom, 0);
								DelayMessage(MSG_IDLE, 3100);
							}
						}
			            // Cleared on every release in these modes, so the next gesture starts from
			            // zero.
			            m_bTouch	= false;
			            m_fDistX	= 0;
			            m_fDistY	= 0;
					} else if (m_iMode == MODE_FLIPFLAP) {
						if (fX > 140 * m_fScale && fX < 340 * m_fScale &&
								fY > 450 * m_fScale && fY < 590 * m_fScale) {
							m_hMain.sendMessage(
									m_hMain.obtainMessage(MSG_GLANCE));
						}
					} else if (m_iMode == MODE_GLANCE) {
						if (fX > 140 * m_fScale && fX < 340 * m_fScale &&
								fY > 450 * m_fScale && fY < 590 * m_fScale) {
							m_hMain.sendMessage(
									m_hMain.obtainMessage(MSG_POPOUT));
						}
					}
					bRtn	= true;
					break;
				case MotionEvent.ACTION_DOWN:
					if (m_iMode == MODE_IDLE || m_iMode == MODE_LISTEN || m_iMode == MODE_SPEAK) {
						// A drag is tracked only if it starts in the middle zone.
						if (fX > 120 * m_fScale && fX < 360 * m_fScale &&
								fY > 330 * m_fScale && fY < 520 * m_fScale) {
							m_fDownX	= fX;
							m_fDownY	= fY;
							m_bTouch	= true;
						}
					}
					bRtn	= true;
					break;
				case MotionEvent.ACTION_MOVE:
					if (m_iMode == MODE_IDLE || m_iMode == MODE_LISTEN || m_iMode == MODE_SPEAK) {
						if (m_bTouch) {
							if (fX > 120 * m_fScale && fX < 360 * m_fScale &&
									fY > 330 * m_fScale && fY < 520 * m_fScale) {
								// Keeps the farthest distance from the press point, not the end
								// point, so dragging out and back still counts as a rub.
								if (Math.abs(fX - m_fDownX) > m_fDistX) {
									m_fDistX	= Math.abs(fX - m_fDownX);
								}
								if (Math.abs(fY - m_fDownY) > m_fDistY) {
									m_fDistY	= Math.abs(fY - m_fDownY);
								}
							}
						}
					}
					bRtn	= true;
					break;
				}
				return bRtn;
			}
		});
		m_ibInfo	= findViewById(R.id.ImageButtonInfo);
		m_ibInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RemoveMessage(MSG_IDLE1);
				RemoveMessage(MSG_SLEEP);
				ShowInfoDialog(true);
			}
		});
		m_ibLink	= findViewById(R.id.ImageButtonLink);
		m_ibLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RemoveMessage(MSG_SLEEP);
				ShowLinkDialog(true);
			}
		});
		m_ibFlower	= findViewById(R.id.ImageButtonAni1);
		m_ibFlower.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Action buttons work only in the idle, listen or speak modes, so pressing them
				// during the intro or another action does nothing.
				if (m_iMode == MODE_IDLE || m_iMode == MODE_LISTEN || m_iMode == MODE_SPEAK) {
					m_iMode	= MODE_FLOWER;
		            PauseListening();
					PlayAni(R.drawable.oz_button_flower,
							m_siFlower, 0);
					// Each delay roughly matches its animation, after which MSG_IDLE returns to
					// idle.
					DelayMessage(MSG_IDLE, 2600);
				}
			}
		});
		m_ibGift	= findViewById(R.id.ImageButtonAni2);
		m_ibGift.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_iMode == MODE_IDLE || m_iMode == MODE_LISTEN || m_iMode == MODE_SPEAK) {
					m_iMode	= MODE_GIFT;
		            PauseListening();
					PlayAni(R.drawable.oz_button_gift,
							m_siGift, 0);
					DelayMessage(MSG_IDLE, 2700);
				}
			}
		});
		m_ibBomb	= findViewById(R.id.ImageButtonAni3);
		m_ibBomb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_iMode == MODE_IDLE || m_iMode == MODE_LISTEN || m_iMode == MODE_SPEAK) {
					m_iMode	= MODE_BOMB;
		            PauseListening();
					PlayAni(R.drawable.oz_button_bomb,
							m_siBomb, 0);
					DelayMessage(MSG_IDLE, 2100);
				}
			}
		});
		m_vInfo		= getLayoutInflater().inflate(R.layout.info, null);
		m_ivInfo	= m_vInfo.findViewById(R.id.ImageViewInfo);
		// The info panel is a single image with link areas laid out in 240-dpi coordinates: a row
		// of three at y 630–680 and three more areas below it.
		m_ivInfo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float	fX		= event.getX();
				float	fY		= event.getY();
				
				if (fY > 630 * m_fScale && fY < 680 * m_fScale) {
					if (fX > 30 * m_fScale && fX < 165 * m_fScale) {
						BrowserLink("http://www.studio.example/animals");
					} else if (fX > 170 * m_fScale && fX < 310 * m_fScale) {
						BrowserLink("http://www.facebook.com/example-page");
					} else if (fX > 315 * m_fScale && fX < 450 * m_fScale) {
						BrowserLink("http://twitter.com/example-page");
					}
				} else if (fX > 40 * m_fScale && fX < 110 * m_fScale &&
						fY > 540 * m_fScale && fY < 612 * m_fScale) {
					BrowserLink("http://www.studio.example");
				} else if (fX > 115 * m_fScale && fX < 585 * m_fScale &&
						fY > 575 * m_fScale && fY < 595 * m_fScale) {
					BrowserLink("http://www.studio.example");
				} else if (fX > 110 * m_fScale && fX < 370 * m_fScale &&
						fY > 690 * m_fScale && fY < 760 * m_fScale) {
					BrowserLink("http://www.partner.example");
				}
				// Any touch closes the panel, whether or not a link area was hit.
				ShowInfoDialog(false);
				return true;
			}
		});
		m_pwInfo	= new PopupWindow(m_vInfo);
		m_vLink		= getLayoutInflater().inflate(R.layout.link, null);
		m_ibMimi	= m_vLink.findViewById(R.id.ImageButtonMimi);
		m_ibMimi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GoMimi();
			}
		});
		m_ibNo		= m_vLink.findViewById(R.id.ImageButtonNo);
		m_ibNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowLinkDialog(false);
			}
		});
		m_pwLink	= new PopupWindow(m_vLink);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus returns after onPause, and after a popup or other window closes, so the animation
		// loop is rebuilt here and not in onResume.
		if (hasFocus) {
			ResumeAnimation();
		}
	}
	
	@Override
	public void onDestroy() {
    	// Clears the queue, cuts the current sound and plays the pop-out sound once at the last
    	// volume read.
    	RemoveAllMessages();
    	if (m_spMain != null) {
    		m_spMain.stop(m_siPlay);
    		m_spMain.play(m_siPopOut, m_iVolume,
    				m_iVolume, 1, 0, 1.0f);
    	}
    	StopListening();
    	// With the handler null, DelayMessage and RemoveMessage do nothing, so no later step can
    	// be queued.
    	m_hMain = null;
    	RemoveAnimation();
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Listening belongs only to the states after the intro; the intro stays silent until wake
		// starts the worker.
		if (m_iMode != MODE_SLEEP && m_iMode != MODE_FLIPFLAP &&
				m_iMode != MODE_GLANCE && m_iMode != MODE_POPOUT) {
			StartListening();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
    	// Everything the timeline started is torn down; ResumeAnimation rebuilds it when focus
    	// returns.
    	RemoveAllMessages();
    	if (m_spMain != null) {
    		m_spMain.stop(m_siPlay);
    	}
    	StopListening();
    	RemoveAnimation();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Ends the analytics session that onStart opens, so the two calls stay paired per visible
		// period.
		FlurryAgent.onEndSession(this);
    	RemoveAllMessages();
    	if (m_spMain != null) {
    		m_spMain.stop(m_siPlay);
    	}
    	StopListening();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRtn	= false;
		// Back closes an open popup first, and a held key, with a repeat count above 0, is passed
		// on; the default back handling runs only with no popup open.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (m_bShowInfo) {
				ShowInfoDialog(false);
				bRtn	= true;
			} else if (m_bShowLink) {
				ShowLinkDialog(false);
				bRtn	= true;
			}
		}
		if (!bRtn) {
			bRtn	= super.onKeyDown(keyCode, event);
		}
		return bRtn;
	}
	
	/**
	 * This is called when focus returns. onPause removed all messages, so each mode's loop has to
	 * be restarted here. Focus can also return without a pause, so a step still pending is removed
	 * first, or its loop would run twice. Any mode after the intro goes back through MSG_IDLE.
	 */
	private void ResumeAnimation() {
		if (m_iMode == MODE_SLEEP) {
			// Keeps the same 2 s delay as MSG_SLEEP; on first launch this is what starts the
			// intro.
			RemoveMessage(MSG_FLIPFLAP);
    		DelayMessage(MSG_FLIPFLAP, 2000);
		} else if (m_iMode == MODE_FLIPFLAP) {
			RemoveMessage(MSG_FLIPFLAP);
			if (m_hMain != null) {
				m_hMain.sendMessage(
						m_hMain.obtainMessage(MSG_FLIPFLAP));
			}
        } else if (m_iMode == MODE_GLANCE) {
			RemoveMessage(MSG_GLANCE);
			if (m_hMain != null) {
				m_hMain.sendMessage(
						m_hMain.obtainMessage(MSG_GLANCE));
			}
        } else if (m_iMode == MODE_POPOUT) {
			// The pop-out step was cut short, so the wake step that shows the buttons and starts
			// listening runs now.
			RemoveMessage(MSG_WAKE);
			if (m_hMain != null) {
				m_hMain.sendMessage(
						m_hMain.obtainMessage(MSG_WAKE));
			}
        } else {
			if (m_hMain != null) {
				m_hMain.sendMessage(
						m_hMain.obtainMessage(MSG_IDLE));
			}
        }
	}

	/**
	 * Stops the frame animation and detaches it from the view so its frames can be freed before
	 * the next one loads; runtime errors are ignored.
	 */
	private void RemoveAnimation() {
		if (m_adMain != null) {
			try {
				m_adMain.stop();
				m_adMain.setCallback(null);
				m_adMain	= null;
				m_ivMain.setImageDrawable(null);
				System.gc();
			} catch (RuntimeException e) {
			}
		}
	}
	
	/**
	 * Shows animation aniid and plays sample sndid, where 0 means silent; iLoop goes straight to
	 * SoundPool, so 0 plays it once.
	 */
	private void PlayAni(int aniid, int sndid, int iLoop) {
		// A pending idle or sleep step would otherwise replace this animation before it ends.
		RemoveMessage(MSG_IDLE1);
		RemoveMessage(MSG_SLEEP);
		if (sndid != 0) {
			m_iVolume	=
					m_amMain.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		RemoveAnimation();
		try {
			m_ivMain.setImageResource(aniid);
			m_adMain	= (AnimationDrawable)
					m_ivMain.getDrawable();
		} catch (OutOfMemoryError e) {
	    }
		// Starting is posted to the view's queue and run after this method returns; the null check
		// covers a cast that failed from lack of memory.
		m_ivMain.post(new Runnable() {
			@Override
			public void run() {
				if (m_adMain != null) {
					m_adMain.start();
				}
			}
		});
		// The stream ID is kept in m_siPlay for stop calls in onPause, onStop and onDestroy.
		if (sndid != 0 && m_spMain != null) {
    		m_siPlay	= m_spMain.play(sndid,
    				m_iVolume, m_iVolume, 1, iLoop, 1.0f);
		}
	}
	
	/**
	 * Sends no message after onDestroy has nulled the handler.
	 */
	private void DelayMessage(int iMsg, int iDelay) {
		if (m_hMain != null) {
			m_hMain.sendMessageDelayed(
					m_hMain.obtainMessage(iMsg), iDelay);
		}
	}
	
	private void RemoveMessage(int iMsg) {
		if (m_hMain != null) {
			m_hMain.removeMessages(iMsg);
		}
	}
	
	/**
	 * Removes every message code the handler knows, so no step of any loop survives a pause.
	 */
	private void RemoveAllMessages() {
		if (m_hMain != null) {
			m_hMain.removeMessages(MSG_SLEEP);
			m_hMain.removeMessages(MSG_FLIPFLAP);
			m_hMain.removeMessages(MSG_GLANCE);
			m_hMain.removeMessages(MSG_POPOUT);
			m_hMain.removeMessages(MSG_WAKE);
			m_hMain.removeMessages(MSG_IDLE);
			m_hMain.removeMessages(MSG_IDLE1);
			m_hMain.removeMessages(MSG_LISTEN);
			m_hMain.removeMessages(MSG_SPEAK);
			m_hMain.removeMessages(MSG_DEBUG);
			m_hMain.removeMessages(MSG_RESUME);
		}
	}
	
	/**
	 * Creates the worker and its thread only on the first call; later calls while it exists just
	 * resume it.
	 */
	private void StartListening() {
		if (m_lrMain == null) {
			m_lrMain	= new ListenRepeat(m_hMain, m_iSample, m_iChInCfg, m_iEnc);
			if (m_thListen == null) {
				m_thListen	= new Thread(m_lrMain);
				m_thListen.start();
			}
		} else {
			ResumeListening();
		}
	}
	
	/**
	 * Blocks until the worker thread ends, then clears both fields so the next StartListening
	 * creates a new one; an interrupt while waiting is ignored.
	 */
	private void StopListening() {
		if (m_thListen != null) {
			if (m_lrMain != null) {
				m_lrMain.Stop();
			}
			try {
				m_thListen.join();
			} catch (InterruptedException e) {
			}
			m_lrMain	= null;
			m_thListen	= null;
			System.gc();
		}
	}
	
	private void PauseListening() {
		if (m_lrMain != null) {
			m_lrMain.Pause();
		}
	}
	
	private void ResumeListening() {
		if (m_lrMain != null) {
			m_lrMain.Resume();
		}
	}
	
	/**
	 * Sizes the popup to cover the main image; m_bShowInfo records the state so the back key can
	 * close it.
	 */
	private void ShowInfoDialog(boolean bShow) {
		if (bShow) {
    		m_pwInfo.setWidth(m_ivMain.getWidth());
    		m_pwInfo.setHeight(m_ivMain.getHeight());
    		m_pwInfo.showAtLocation(m_vInfo,
    				Gravity.CENTER, 0, 0);
		} else {
			m_pwInfo.dismiss();
		}
		m_bShowInfo	= bShow;
	}
	
	private void ShowLinkDialog(boolean bShow) {
		if (bShow) {
    		m_pwLink.setWidth(m_ivMain.getWidth());
    		m_pwLink.setHeight(m_ivMain.getHeight());
    		m_pwLink.showAtLocation(m_vLink,
    				Gravity.CENTER, 0, 0);
		} else {
			m_pwLink.dismiss();
		}
		m_bShowLink	= bShow;
	}
	
	private void BrowserLink(String url) {
		Intent	intent	= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}
	
	/**
	 * Hidden during sleep and the intro, and shown at wake.
	 */
	private void ShowButton(int iFlag) {
		m_ibInfo.setVisibility(iFlag);
		m_ibLink.setVisibility(iFlag);
		m_ibBomb.setVisibility(iFlag);
		m_ibFlower.setVisibility(iFlag);
		m_ibGift.setVisibility(iFlag);
	}
	
	/**
	 * Closes this activity and opens a store details page through the market: URI.
	 */
	private void GoMimi() {
		finish();
		Intent	intent	= new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.talronia.TalkingMIMI"));
		startActivity(intent);
	}
}
