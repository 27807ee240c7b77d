/*
 * Runs the bubble-wrap game screen, in timed challenge levels or in untimed free play, on a grid
 * of bubble images whose drawable level marks each bubble as whole (even) or popped (odd).
 * onCreate sizes the grid to the screen, builds it fresh or from saved state, and starts a
 * countdown thread and a refill thread, which pauseGame, resumeGame and restartGame then control.
 * The touch listener pops bubbles, and the refill thread turns popped bubbles whole again. Both
 * change poppedBubbles and activeCount only while holding the activity's lock. In challenge mode,
 * endGame scores the level, saves the best score and unlocked level to preferences, and opens
 * ScoreActivity on the main looper.
 */
package com.rentanor.android.paid.bubblewrapgame;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentanor.android.paid.R;
import com.talleto.bubblewrapgame.BWGConstants;
import com.talleto.bubblewrapgame.BaseActivity;
import com.talleto.bubblewrapgame.PauseableThread;
import com.talleto.scoreboard.ScoreBoardAPI;
import com.talleto.scoreboard.APIRecord;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class GameActivity extends BaseActivity {
    
    /**
     * Intent extra keys read in onCreate; when they are missing, the level defaults to 1 and
     * challenge mode to false.
     */
    public static final String EXTRA_LEVEL = "Extra level";
    public static final String EXTRA_IS_CHALLENGE = "Extra is challenge";
    
    /**
     * Passed, with the device ID and the platform string, to the ScoreBoardAPI constructor in
     * onCreate.
     */
    static final String SCOREBOARD_URL = "http://scores.example/scoreboard/api.php?"; //Scoreboard URL
    static final String SCOREBOARD_GAME_ID = "GAME_ID_PLACEHOLDER"; //Scoreboard ID
    
    /** Number of drawable levels of a bubble */
    static final int BUBBLE_LEVEL_COUNT = 7;
    
    /**
     * Negative padding, applied on all four sides of every bubble ImageView.
     */
    static final int BUBBLE_PADDING = -2;
    
    /**
     * Sizes popSoundIds; onCreate fills indices 0 to 2, so this must stay at least three.
     */
    static final int MAX_POP_SOUNDS = 3;
    
    /**
     * Sizes fillSoundIds; onCreate loads only index 0.
     */
    static final int MAX_FILL_SOUNDS = 1;
    
    static final int MAX_LOCAL_RECORDS = 3;
    
    /** Highest possible level */
    static final int MAX_LEVEL = 20;
    
    /** Opaque bubble alpha value */
    static final int ALPHA_SOLID = 200;

    /** Transparent popped bubble alpha value */    
    static final int ALPHA_DIM = 100;
    
    /** Milliseconds per second */
    static final int MILLIS_PER_SECOND = 1000;
    
    /** Base number of seconds for a challenge level */
    static final int INITIAL_SECONDS = 80;
    
    /** Empty score entry array */
    static final APIRecord[] EMPTY_ENTRIES = new APIRecord[0];
    
    /**
     * Points added for each popped bubble, by level.
     */
    static final double POINTS_PER_LEVEL[] = { 1.0, 1.1, 1.2, 1.3, 1.4,
    										   1.5, 1.6, 1.7, 1.8, 1.9,
    										   2.0, 2.1, 2.2, 2.3, 2.4,
										       2.5, 2.6, 2.7, 2.8, 2.9,
										       3.0 };
    
    /**
     * Multipliers for the remaining seconds in the final score, by level.
     */
    static final double SCORE_MULTIPLIERS[] = { 1.0, 1.3, 1.6, 1.9, 2.2,
    											2.5, 2.8, 3.1, 3.4, 3.7,
    											4.0, 4.3, 4.6, 4.9, 5.2,
    											5.5, 5.8, 6.1, 6.4, 6.7,
    											7.0 };
    
    /**
     * Screen metrics.
     */
    DisplayMetrics metrics;

    /**
     * Height reserved above the bubble grid, in pixels.
     */
    int headerHeight;
        
    /**
     * Bubble dimension integers.
     */
    int bubbleWidth, bubbleHeight;
        
    /**
     * Raised by ten per level in challenge mode; for example, level 3 gives 130.
     */
    private int baseTime = 100;
        
    /**
     * Bubbles refilled per cycle in challenge mode, set to level / 2 with integer division, so
     * level 1 gets 0 and never refills. It also shortens the wait between cycles.
     */
    private int spawnCount = 0;
    
    /**
     * Starting seconds of a challenge level, kept for the star rating and for restartGame; it
     * stays 0 in free play.
     */
    private int initialSeconds = 0;
    
    /**
     * True while a pop is being handled; the refill thread polls it every 10 ms and waits before
     * taking a bubble.
     */
    private volatile boolean touchBusy;
    
    ScoreBoardAPI scoreClient;
    
    /**
     * Whole bubbles on the grid. A pop lowers it, and a challenge refill raises it when it takes a
     * bubble. endGame(false) ends the level when it reaches zero.
     */
    private int activeCount = 0;
    
    /** Local score entries read by LocalScoreLoader */
    APIRecord[] savedEntries = null;
    
    Bundle savedState = new Bundle();
    
    /** Progress bar */
    ProgressBar progressBar;
    
    /** Seconds left */
    volatile int seconds = 0;
    
    /** Current total bubbles */
    volatile int totalBubbles = 0;
    
    /** Popped bubble count */
    volatile int hitCount = 0;
    
    /** Count score for the current level */
    double score;
    
    /** Final score of the finished level, -1 until then */
    int localRecord = -1;

    /** Level in challenge mode */
    int level = 1;
    
    /** Flag for a Challenge level */
    boolean isChallenge;
    
    /** List of all bubbles */
    LinkedList<ImageView> allBubbles = new LinkedList<ImageView>();
    
    /** List of popped bubbles */
    LinkedList<ImageView> poppedBubbles = new LinkedList<ImageView>();
    
    /** List of highlighted bubbles */
    LinkedList<ImageView> highlightedBubbles = new LinkedList<ImageView>();
    
    /** Contains the refill loop */
    BubbleRefillThread bubbleRefillThread;
    
    /** Contains the countdown loop */
    CountdownThread countdownThread;
    
    /** Current country code for scoreboard posts */
    String countryCode;
    
	/** Holds tones IDs for bubble refill sounds */
	int[] fillSoundIds = new int[MAX_FILL_SOUNDS];
	
	/** Holds tones IDs for bubble pop sounds */
	int[] popSoundIds = new int[MAX_POP_SOUNDS];
	
	/** Holds tone ID for red bubble pop sound */
	int popRedSoundId;
	
	/** SoundPool object */
	SoundPool soundPool;
	
	/** Vibrates on each pop */
	Vibrator vibrator;
	
	/** Main UI layout container */
	RelativeLayout rootLayout;
	
	/** All bubbles container */
	LinearLayout bubbleContainer;
	
	/**
	 * Updated by updateScoreViews, with the score truncated to an int and the count of popped
	 * bubbles.
	 */
	TextView scoreText;
	TextView bubblesText;
	Button pauseButton;
        
        /**
         * Chooses the red local score file, the RED tag in posted records and the countdown's red
         * highlighting.
         */
        private boolean redMode = false;
	
	/** The user's music stream volume, as a share of its maximum from 0 to 1 */
	float volume;
    
    /** Hit rectangle of the last popped bubble, shared with the container listener */
    Rect hitRect = new Rect();
    
    /** Hit rectangle of the last popped bubble's column, and the bonus flag the bubble listener sets */
    Rect bounds = new Rect();
    AtomicBoolean pending = new AtomicBoolean(false);

    /** Touch listener of the bubble container; never consumes the event */
	OnTouchListener containerTouchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Reached only when the bubble listener left the touch unconsumed and set the flag.
			// Clearing the flag first means one bonus per flagged pop.
			if (pending.get()) {
				pending.set(false);
				
				// 5 times a number from 1 to 4, so 5, 10, 15 or 20; for example, a random value of
				// 0.6 gives (int) 2.4 + 1 = 3, which is 15 points.
				int points = 5 * ((int) (4 * Math.random()) + 1);
				
				// bounds holds the column's rectangle in container coordinates and hitRect the
				// bubble's rectangle inside its column. Each is cut to one bubble's size, so x
				// comes from the column and y from the bubble.
				bounds.left = bounds.right - bubbleWidth;
				hitRect.top = hitRect.bottom - bubbleHeight;
				
				// The constructor adds the label on this UI thread; the started thread adds the
				// points and hides the label after a second.
				new FloatingScoreBonus(bounds.centerX(), hitRect.centerY(), points).start();
			}
			
			// Returning false leaves the touch for other handlers.
			return false;
		}
	};
    
	/** Used to listen for pop touch events */
    OnTouchListener bubbleTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageView imageView = (ImageView) v;
            Drawable drawable = imageView.getDrawable();
            
            // An odd level is a popped bubble, so the touch is consumed without doing anything.
            if (!isEvenLevel(drawable.getLevel())) {
                return true;
            }
            
            // Once a challenge level's time has run out, further pops are ignored.
            if (seconds <= 0 && isChallenge) {
                return true;
            }
            
            if (poppedBubbles.contains(v)) {
                return true;
            }
            
            // Holds the refill thread off until this pop has updated the lists and the drawable.
            touchBusy = true;
            
            // Picks index 0, 1 or 2 of the three loaded pop sounds.
            int soundId = (int) (popSoundIds.length * Math.random());
                                        
            soundPool.setLoop(popSoundIds[soundId], 1);
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GameActivity.this);
            
            // Sound is on unless the preference says otherwise, and it plays at the music-stream
            // volume measured in onCreate.
            if (prefs.getBoolean(getString(R.string.PREF_SOUND), true)) {
                soundPool.play(popSoundIds[soundId], volume, volume, 1, 0, 1.0f);                	
            }
            
            vibrator.vibrate(30);
                            
            // The refill thread takes from the list and adds to activeCount under the same lock.
            synchronized (GameActivity.this) {
                poppedBubbles.add(imageView);

                // The points for each pop grow with the level: 1.0 at level 1 and 2.9 at level 20.
                // Indexing with level - 1 means level must be at least 1.
                score += POINTS_PER_LEVEL[level-1];
                hitCount++;

                activeCount--;
            }
            
            // randomLevel(false) gives an odd level, so the bubble now counts as popped, and it is
            // dimmed.
            drawable.setLevel(randomLevel(false));
            drawable.getCurrent().mutate();
            drawable.setAlpha(ALPHA_DIM);

            // Saved for the container listener, which places the bonus label from these two
            // rectangles if this pop turns out to be a bonus.
            v.getHitRect(hitRect);
            ((View) v.getParent()).getHitRect(bounds);

            if (isChallenge) {
                // Finishes the level only if this pop brought activeCount to zero.
                endGame(false);
            }
            
            // Cleared only after endGame, so the refill thread can't refill a bubble before the
            // last-bubble check has run.
            touchBusy = false;

            // One pop in ten is left unconsumed, so the container listener shows a bonus for it.
            if (Math.random() < 0.1) {
                pending.set(true);
                return false;
            }

            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        // Full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must come before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		// isSmallDevice also picks smaller bubbles, a smaller header and faster refill timing
		// further down.
		if (isSmallDevice()) {
			setContentView(R.layout.bubble_main_small);
		} else {
			setContentView(R.layout.bubble_main);
		}
        
        isChallenge = getIntent().getBooleanExtra(EXTRA_IS_CHALLENGE, false);
        level = getIntent().getIntExtra(EXTRA_LEVEL, 1);
        
        if (isChallenge) {
            // Challenge time shrinks with the level: 80 - 2 × level, for example 70 seconds at
            // level 5 and 40 at level 20.
            seconds = INITIAL_SECONDS - (2 * level);
            initialSeconds = seconds;
            baseTime += level * 10;
            
            spawnCount = level / 2;
        }
        else {
            spawnCount = 40;
        }
        
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Playback volume as a fraction; for example, a stream at 9 of a maximum of 15 plays at
        // 0.6.
        volume = am.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Makes the hardware volume keys adjust the music stream that the SoundPool plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // The ANDROID_ID with "00000" appended is the device ID given to the scoreboard client.
        String udid = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
        udid += "00000";
        
        countryCode = telephonyManager.getSimCountryIso().trim().toUpperCase();
        
        if (countryCode == null) {
        	countryCode = "";
        }
        
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        
        // Platform string for the scoreboard, for example "and" followed by the OS release.
        String platformVersion = "and" + Build.VERSION.RELEASE;
        
        scoreClient = new ScoreBoardAPI(SCOREBOARD_URL, udid, SCOREBOARD_GAME_ID, platformVersion);

        if (savedEntries == null) {
            // Reads the local score file on a background thread so that file I/O stays off the UI
            // thread.
            new LocalScoreLoader().start();
        }
		    		
		// The pool plays on the music stream, so its volume follows the value read above.
		soundPool = new SoundPool(300, AudioManager.STREAM_MUSIC, 25);
		
		fillSoundIds[0] = soundPool.load(this, R.raw.fill, 1);

        popSoundIds[0] = soundPool.load(this, R.raw.pop1, 1);
        popSoundIds[1] = soundPool.load(this, R.raw.pop2, 1);
        popSoundIds[2] = soundPool.load(this, R.raw.pop3, 1);
		
		popRedSoundId = soundPool.load(this, R.raw.pop_red, 1);
        
		soundPool.setLoop(fillSoundIds[0], 1);
		soundPool.setLoop(popSoundIds[0], 1);
		soundPool.setLoop(popSoundIds[1], 1);
		soundPool.setLoop(popSoundIds[2], 1);
		soundPool.setLoop(popRedSoundId, 1);
		
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels; 
        int drawableWidth, drawableHeight;
        
        // Pixels reserved above the grid for the score header, less the top of the visible display
        // frame.
        headerHeight = isSmallDevice() ? 90 : 140;
        Rect rect = new Rect();
        
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        
        headerHeight -= rect.top;
        
        if (isChallenge) {
			if (isSmallDevice()) {
				// Bubbles shrink with the challenge level: for example, level 10 gives 55 px on a
				// small device and 100 px otherwise. Free play uses fixed sizes.
				drawableWidth = 65 - level;
			} else {
				drawableWidth = 120 - 2 * level;
			}
        }
        else {
            if (isSmallDevice()) {
            	drawableWidth = 50;
            } else {
            	drawableWidth = 80;
            }
        }
        
        drawableHeight = drawableWidth;

        // For example, a 480 px width with 100 px bubbles fits 4 across. The leftover (480 - 400)
        // / 4 = 20 px goes into each cell, making it 120 px wide. The same rule gives the cell
        // height below.
        int horzBubbles = screenWidth / drawableWidth;
        int vertBubbles = (screenHeight - headerHeight) / drawableHeight;
        
        int horzSpacing = (screenWidth - (drawableWidth * horzBubbles)) / horzBubbles;
        int vertSpacing = (screenHeight - headerHeight - (drawableHeight * vertBubbles)) / vertBubbles;
            
        bubbleWidth = drawableWidth + horzSpacing;
        bubbleHeight = drawableHeight + vertSpacing;
        
        int[][] bubbleStates = null;
        int columns;
        int rows;
        
        // A fresh grid uses randomLevel(true), which gives only even levels, so every bubble
        // starts whole.
        if (savedInstanceState == null) {
            columns = screenWidth / bubbleWidth;
            rows = (screenHeight - headerHeight) / bubbleHeight;
            bubbleStates = new int[columns][rows];

            for (int i = 0; i < columns; i++) {
                for (int j = 0; j < rows; j++) {
                    bubbleStates[i][j] = randomLevel(true);
                }
            }
        }
        else {
            // Each column's levels were saved under the state key followed by its index. The row
            // count comes from column 0, so every column must have the same length.
            columns = savedInstanceState.getInt(BWGConstants.KEY_COLUMNS);
            rows = savedInstanceState.getIntArray(BWGConstants.KEY_BUBBLE_STATES + 0).length;
            
            bubbleStates = new int[columns][rows];
            
            for (int i = 0; i < columns; i++) {
                int[] columnStates = savedInstanceState.getIntArray(BWGConstants.KEY_BUBBLE_STATES + i);
                
                for (int j = 0; j < rows; j++) {
                    bubbleStates[i][j] = columnStates[j];
                }
            }
            
            // onSaveInstanceState saves the score as an int, so any fractional part, such as the
            // .7 in 12.7, is lost on restore.
            score = savedInstanceState.getInt(BWGConstants.KEY_POPPED_COUNT);
            hitCount = savedInstanceState.getInt(BWGConstants.KEY_HIT_COUNT);
            seconds = savedInstanceState.getInt(BWGConstants.KEY_SECONDS);
            localRecord = savedInstanceState.getInt(BWGConstants.KEY_LOCAL_RECORD);
        }
    
        rootLayout = (RelativeLayout) findViewById(R.id.container_relative);
        bubbleContainer = (LinearLayout) findViewById(R.id.container);
        progressBar = (ProgressBar) findViewById(R.id.bubbleProgress);
        
        // In free play seconds is 0, so the bar starts empty.
        progressBar.setMax(seconds);
        progressBar.setProgress(seconds);
        
        scoreText = (TextView) findViewById(R.id.bubbleScore);
        bubblesText = (TextView) findViewById(R.id.bubbleBubbles);
        pauseButton = (Button) findViewById(R.id.bubblePauseButton);
        
        // Pauses both threads before opening the pause screen; onActivityResult resumes them or
        // finishes the activity.
        pauseButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				pauseGame();
				openPauseDialog();
			}
		});
        
        bubbleContainer.setOnTouchListener(containerTouchListener);

        // One LayoutParams instance is shared by every column.
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        for (int i = 0; i < columns; i++) {
            LinearLayout column = new LinearLayout(this);
            
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.CENTER);
            column.setLayoutParams(columnParams);

            for (int j = 0; j < rows; j++) {
                ImageView v = new ImageView(this);
                
                if (isSmallDevice()) {
                	v.setImageResource(R.drawable.bubble_small);
                } else {
                	v.setImageResource(R.drawable.bubble);
                }

                v.setPadding(BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING, BUBBLE_PADDING);
                v.setImageLevel(bubbleStates[i][j]);
                
                // Restored odd levels go back into poppedBubbles, dimmed, so the refill thread can
                // pick them up.
                if (!isEvenLevel(bubbleStates[i][j])) {
                    poppedBubbles.add(v);
                    v.setAlpha(ALPHA_DIM);
                }
                else {
                    v.setAlpha(ALPHA_SOLID);
                }
                
                // mutate gives this bubble's current drawable its own state, so alpha and
                // color-filter changes stay off the other bubbles loaded from the same resource.
                v.getDrawable().getCurrent().mutate();
                
                v.setOnTouchListener(bubbleTouchListener);
                column.addView(v, bubbleWidth, bubbleHeight);
                
                allBubbles.add(v);
                
                totalBubbles++;
            }
            
            // Recomputed after each column, so after the last column it counts every whole bubble
            // on the grid.
            activeCount = totalBubbles - poppedBubbles.size();
            bubbleContainer.addView(column);
        }
        
        bubbleRefillThread = new BubbleRefillThread();
        countdownThread = new CountdownThread(seconds);
        
        // A challenge level restored with no time left starts neither thread.
        if (seconds > 0 || !isChallenge) {
            bubbleRefillThread.start();
            countdownThread.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both threads are dismissed before the SoundPool that their tasks play through is
        // released.
        countdownThread.dismiss();
        bubbleRefillThread.dismiss();
        soundPool.release();
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case BWGConstants.DIALOG_ABOUT:
                dialog = new Dialog(this);
                final Dialog fdialog = dialog;

                dialog.setContentView(R.layout.about);
                dialog.setTitle("About");

                // The about dialog is opened from the menu after pauseGame, so dismissing it
                // resumes play.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        resumeGame();
                    }
                });

                Button okButton = (Button) dialog.findViewById(R.id.about_ok);

                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fdialog.dismiss();
                    }
                };

                okButton.setOnClickListener(clickListener);
                break;
            default:
                dialog = null;
        }

        return dialog;
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.menu, menu);
    	
    	// These three items are hidden on the game screen.
    	menu.findItem(R.id.menu_resume).setVisible(false);
    	menu.findItem(R.id.menu_score).setVisible(false);
    	menu.findItem(R.id.menu_red).setVisible(false);
    	
        return true;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case R.id.menu_new_game:
            restartGame();
    		break;
    	case R.id.menu_about:
            pauseGame();
    		showDialog(BWGConstants.DIALOG_ABOUT);
    		break;
    	}
    	
    	return true;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	switch(requestCode) {
    	case BWGConstants.REQUEST_TOPSCORE_ACTIVITY:
    		// The score screen asks for a new game by returning the string "true" under
    		// RESULT_NEW_GAME.
    		if (intent != null && "true".equals(intent.getStringExtra(BWGConstants.RESULT_NEW_GAME))) {
    			restartGame();
    		}
    		break;
    	case BWGConstants.REQUEST_CODE_MENU:
    		if (resultCode == PauseDialogActivity.MAIN_MENU_RESULT) {
    			finish();
    		} else if (resultCode == PauseDialogActivity.RESUME_RESULT) {
                resumeGame();
    		}
    		break;
    	case BWGConstants.REQUEST_ENTER_NAME:
    		// The name screen returns the player's nickname. The record pairs it with the country
    		// code, the RED or NO_RED tag and localRecord as text.
    		if (resultCode == RESULT_OK) {
    			String nickname = intent.getExtras().getString(BWGConstants.KEY_DISPLAY_NAME);
    			final APIRecord entry;
    			
    			entry = new APIRecord(
   					 "A",
   					 "",
   					 "",
   					 "",
   					 "",
   					 nickname,
   					 countryCode,
   					 redMode ? "RED" : "NO_RED",
   					 "",
   					 "" + localRecord);
    			
    			// The post runs on its own thread to keep network I/O off the UI thread. Failures
    			// are only printed, and the game restarts without waiting for the post.
    			new Thread() {
    				@Override
    				public void run() {
    					try {
    						scoreClient.postScore(entry.displayName, entry.country, entry.level, entry.score, entry.scoresId, entry.createdTime);
    					} catch (IOException e) {
    						e.printStackTrace();
    					}
    				}
				}.start();
    			
    			restartGame();
    		}
    		break;
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// Lock orientation
		newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
		newConfig.keyboardHidden = Configuration.KEYBOARDHIDDEN_YES;
		super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Its result comes back to onActivityResult under REQUEST_CODE_MENU.
     */
    private void openPauseDialog() {
    	Intent intent = new Intent(this, PauseDialogActivity.class);
    	
    	startActivityForResult(intent, BWGConstants.REQUEST_CODE_MENU);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Pauses both threads whenever the activity leaves the foreground. onResume undoes this,
        // including right after onCreate has started them.
        pauseGame();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        resumeGame();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The countdown stays paused after saving; onResume restarts it.
        countdownThread.setPaused(true);

        outState.putInt(BWGConstants.KEY_SECONDS, seconds);
        outState.putInt(BWGConstants.KEY_POPPED_COUNT, (int) score);
        outState.putInt(BWGConstants.KEY_HIT_COUNT, hitCount);
        outState.putInt(BWGConstants.KEY_LOCAL_RECORD, localRecord);

        // Each column's levels are stored under the state key followed by the column index, which
        // is the layout that onCreate reads back.
        int columns = bubbleContainer.getChildCount();

        outState.putInt(BWGConstants.KEY_COLUMNS, columns);

        for (int i = 0; i < columns; i++) {
            LinearLayout column = (LinearLayout) bubbleContainer.getChildAt(i);
            int rows = column.getChildCount();
            int[] levels = new int[rows];

            for (int j = 0; j < rows; j++) {
                levels[j] = ((ImageView) column.getChildAt(j)).getDrawable().getLevel();
            }

            outState.putIntArray(BWGConstants.KEY_BUBBLE_STATES + i, levels);
        }
    }

    /**
     * 7 / 2.0 = 3.5, so the product truncates to 0 to 3 and doubling gives 0, 2, 4 or 6. The false
     * branch adds one for 1, 3, 5 or 7. For example, a random value of 0.5 gives 1.75, then 1, so
     * level 2 or 3.
     */
    static int randomLevel(boolean includePopped) {
        if (includePopped) {
            return ((int) (Math.random() * (BUBBLE_LEVEL_COUNT / 2d))) * 2;
        }
        else {
            return ((int) (Math.random() * (BUBBLE_LEVEL_COUNT / 2d))) * 2 + 1;
        }
    }

    /** Even drawable levels are whole bubbles, odd levels popped ones */
    static boolean isEvenLevel(int level) {
        // Drawable levels are never negative here, so % 2 is only ever 0 or 1.
        return level % 2 == 0;
    }
    
	void pauseGame() {
	    // Both threads keep their loops alive while paused; the pause only stops time and refills
	    // from advancing.
	    countdownThread.setPaused(true);
	    bubbleRefillThread.setPaused(true);
	}
	
	void resumeGame() {
	    countdownThread.setPaused(false);
	    bubbleRefillThread.setPaused(false);
	}
    
    void restartGame() {
        // The old threads stop before seconds is zeroed, so the old countdown can't take the zero
        // for time up, and the old refill thread takes nothing from the new game.
        countdownThread.dismiss();
        bubbleRefillThread.dismiss();
        // The score resets to zero at once; the locked block then marks every bubble as whole
        // again before the grid is redrawn.
        score = 0;
        hitCount = 0;
        synchronized (this) {
            poppedBubbles.clear();
            activeCount = totalBubbles;
        }
        // Bubbles dropped from this list keep any red filter they already have.
        highlightedBubbles.clear();
        localRecord = -1;
        
        int columns = bubbleContainer.getChildCount();
        int rows;

        for (int i = 0; i < columns; i++) {
            LinearLayout column = (LinearLayout) bubbleContainer.getChildAt(i);
            rows = column.getChildCount();
            
            for (int j = 0; j < rows; j++) {
                Drawable drawable = ((ImageView) column.getChildAt(j)).getDrawable();
                
                // Every bubble becomes whole and solid, which matches the activeCount =
                // totalBubbles set above.
                drawable.setLevel(randomLevel(true));
                drawable.getCurrent().mutate();
                drawable.setAlpha(ALPHA_SOLID);
            }
        }
        
        // The new CountdownThread sets seconds back to the level's starting time, but only in
        // challenge mode.
        seconds = 0;
        // New threads are needed because the old ones were dismissed.
        bubbleRefillThread = new BubbleRefillThread();
        // In challenge mode the constructor sets seconds to initialSeconds; in free play seconds
        // stays 0.
        countdownThread = new CountdownThread(initialSeconds);
        // Runs after the constructor, so the bar's maximum is the level's full time in challenge
        // mode and 0 in free play.
        progressBar.setMax(seconds);
        progressBar.setProgress(seconds);
        
        bubbleRefillThread.start();
        countdownThread.start();
    }

    /** Opens the score screen for a passed level */
	void openScoreScreen(boolean newHighScore) {
		// Reached only from endGame in challenge mode, where initialSeconds is positive, so the
		// division below is valid.
		Intent intent = new Intent(this, ScoreActivity.class);
		
		intent.putExtra(ScoreActivity.passedLevelExtra, level);
        
        // Check for 3-star rating:
        
        // Calculate % of remaining time:
        double timeRemaining = seconds;
        // The remaining time as a fraction of the starting time; for example, 28 of 70 seconds is
        // 0.4.
        timeRemaining /= initialSeconds;
        
        // Rate performance based on remaining time:
        int starRating = ratingFor(timeRemaining);
        
		intent.putExtra(ScoreActivity.starsScoreExtra, starRating);
		intent.putExtra(ScoreActivity.isPassed, true);
		// localRecord was just set by endGame, so it holds this level's final score.
		intent.putExtra(ScoreActivity.levelScoreExtra, localRecord);
		
		startActivity(intent);
		
		finish();
	}
	
    /**
     * Shown when time runs out: the level failed, no stars, and the score truncated to an int.
     */
    private void openFinalScore() {
        Intent intent = new Intent(this, ScoreActivity.class);
        
        intent.putExtra(ScoreActivity.passedLevelExtra, level);
        
        intent.putExtra(ScoreActivity.starsScoreExtra, 0);
        intent.putExtra(ScoreActivity.isPassed, false);
        intent.putExtra(ScoreActivity.levelScoreExtra, (int) score);
        
        startActivity(intent);
        
        finish();
    }
    
    private void endGame(boolean alreadyFinished) {
		SharedPreferences prefs;
        // Holds the activity's lock, like the pop and refill updates. The pop and the countdown
        // both call in here, from different threads.
        synchronized (this) {
			// Called from the countdown thread, so the screen change is posted to the main looper.
			if (alreadyFinished) {
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        openFinalScore();
                    }
				});
			} else if (activeCount == 0) {
				// All bubbles are popped, so refilling stops before the score is worked out.
				bubbleRefillThread.dismiss();
        
        		prefs = PreferenceManager.getDefaultSharedPreferences(GameActivity.this);
                
                int bestScore = prefs.getInt(getString(R.string.PREF_TOP_SCORE) + level, 0);
                
                double finalScore = score;
                // The remaining seconds add bonus points. For example, at level 5 with 30 seconds
                // left and a score of 23.4, the bonus is (int) (30 × 2.2) = 66, for 89.4 in all.
                finalScore += (int) (seconds * SCORE_MULTIPLIERS[level-1]);
                   
                // The cast applies before the doubling, so 89.4 becomes 89 × 2 = 178.
                localRecord = (int) finalScore * 2;
        
                boolean isHighScore = false;
        
                // The best score is kept per level, under the preference key followed by the level
                // number.
                if (localRecord > bestScore) {
                    prefs.edit().putInt(getString(R.string.PREF_TOP_SCORE) + level, localRecord).commit();
                    isHighScore = true;
                }
        
                final boolean newHighScore = isHighScore;
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        openScoreScreen(newHighScore);
                    }
                });
        
                prefs = PreferenceManager.getDefaultSharedPreferences(GameActivity.this);
                int maxLevel = prefs.getInt(getString(R.string.PREF_MAX_LEVEL), 1);
        
                // Unlocks one more level, only when this level reaches the current maximum and the
                // next level is within 20. For example, finishing level 3 with a maximum of 3
                // stores 4; finishing level 20 stores nothing.
                if (level + 1 > maxLevel && (level + 1 <= MAX_LEVEL)) {
                    prefs.edit().putInt(getString(R.string.PREF_MAX_LEVEL), maxLevel + 1).commit();
                }
            }
	    }
	}
	
	private void updateScoreViews() {
        // Posted to the main looper because the countdown and bonus threads call this.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                scoreText.setText("" + (int) score);
                bubblesText.setText("" + hitCount);
            }
        });
	}
    
    private int ratingFor(double remainingTimePercent) {
    	// Maps the remaining-time fraction to stars at 0.2, 0.4 and 0.6; for example, 0.55 gives 2
    	// stars.
    	if (remainingTimePercent < 0.20) {
            return 0; // 0 star
    	} else if (remainingTimePercent < 0.40) {
            return 1; // 1 star
    	} else if (remainingTimePercent < 0.60) {
    		return 2; // 2 stars
    	}
    		return 3; // 3 stars
    }
	
    /**
     * Shows a bonus label near a popped bubble for one second and adds its points. The constructor
     * must run on the UI thread because it adds the label to rootLayout.
     */
    class FloatingScoreBonus extends Thread {
        TextView label;
        private int x, y;
        private int points;

        private Runnable showTask = new Runnable() {
            @Override
            public void run() {
                label.setVisibility(View.VISIBLE);
            }
        };

        private Runnable hideTask = new Runnable() {
            @Override
            public void run() {
                rootLayout.removeView(label);
            }
        };

        public FloatingScoreBonus(int x, int y, int points) {
            Drawable image = getResources().getDrawable(R.drawable.extra_points);
            int width = image.getIntrinsicWidth();
            int height = image.getIntrinsicHeight();
            int marginWidth = width / 2;
            int marginHeight = height / 2;

            this.points = points;

            // Keeps the label on screen. If it would cross the right edge, it is right-aligned;
            // otherwise it is centred on x. For example, with a width of 100 on a 480 px screen, x
            // = 420 gives 380 and x = 200 gives 150.
            if (x + width >= metrics.widthPixels) {
                this.x = metrics.widthPixels - width;
            }
            else {
                this.x = x - marginWidth;
            }

            // Same rule vertically, with the header height taken off the usable screen height.
            if (y + height >= metrics.heightPixels - headerHeight) {
                this.y = metrics.heightPixels - height - headerHeight;
            }
            else {
                this.y = y - marginHeight;
            }

            // A point near the top or left edge minus half the label's size can go negative, so it
            // is clamped to 0.
            if (this.x < 0) {
                this.x = 0;
            }

            if (this.y < 0) {
                this.y = 0;
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(this.x, this.y, 0, 0);

            label = new TextView(GameActivity.this);

            label.setGravity(Gravity.CENTER);
            label.setBackgroundDrawable(image);
            label.setTextColor(Color.WHITE);
            label.setTextSize(30);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            label.setText(points + "x");
            // Starts hidden and is shown by showTask once the thread runs.
            label.setVisibility(View.GONE);
            label.setLayoutParams(params);

            rootLayout.addView(label);
        }

        @Override
        public void run() {
            // The bonus reaches the score when the thread starts, but the score text updates only
            // after the label is hidden.
            score += points;
            label.post(showTask);

            try {
                Thread.sleep(1 * MILLIS_PER_SECOND);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            rootLayout.post(hideTask);

            updateScoreViews();
        }
    }
    
	/**
	 * Loads saved local scores from the red or normal file, depending on redMode.
	 */
	class LocalScoreLoader extends Thread {
		@Override
		public void run() {
			try {
				FileInputStream inputStream = openFileInput(redMode ? "bwglocal_red.xml" : "bwglocal_nored.xml");
				
				savedEntries = ScoreBoardAPI.getScores(inputStream);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (savedEntries == null) {
				savedEntries = new APIRecord[0];
			}
		}
	}
    
    class CountdownThread extends PauseableThread {
        
        /**
         * Resets the clock only in challenge mode, so free play keeps seconds at 0.
         */
        public CountdownThread(int secs) {
            if (isChallenge) {
                seconds = secs;
            }
        }
        
        @Override
        public void run() {
            long start;
            
            // A challenge loop ends when seconds reaches 0. A free-play loop runs until the thread
            // is dismissed.
            while (seconds > 0 || !isChallenge) {
                
                if (!active) {
                    return;
                }
                
                start = System.currentTimeMillis();
                
                // sleep one second
                try {
                    Thread.sleep(1 * MILLIS_PER_SECOND);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Each tick clears the red tint from the oldest highlighted bubble, 80% of the
                // time.
                if (!highlightedBubbles.isEmpty() && Math.random() < 0.8) {
                    ImageView imageView = highlightedBubbles.poll();
                    
                    imageView.getDrawable().getCurrent().clearColorFilter();
                    imageView.postInvalidate();
                }
                
                if (redMode && Math.random() < 0.5) {
                    ImageView imageView;
                    
                    // Keeps drawing random bubbles until it finds a whole one to tint.
                    do {
                        imageView = allBubbles.get((int) (totalBubbles * Math.random()));
                    }
                    while (!isEvenLevel(imageView.getDrawable().getLevel()));
                    
                    highlightedBubbles.add(imageView);
                    
                    imageView.getDrawable().getCurrent()
                            .setColorFilter(Color.argb(100, 255, 0, 0), PorterDuff.Mode.SRC_ATOP);
                    imageView.postInvalidate();
                }
                
                // Time is subtracted only while the thread is unpaused. A normal one-second sleep
                // counts as 1 second; an interrupted, shorter sleep counts as 0.
                if (!paused && isChallenge) {
                    long elapsed = System.currentTimeMillis() - start;
                                        
                    int elapsedSeconds = (int) (elapsed / MILLIS_PER_SECOND);
                    seconds -= elapsedSeconds;
                    
                    // Clamped so the loop condition sees exactly 0 and the game ends.
                    if (seconds < 0) {
                    	seconds = 0;
                    }
                    
                    progressBar.setProgress(progressBar.getProgress() - elapsedSeconds);
                }
                
                if (!active) {
                    return;
                }
                
                updateScoreViews();
            }

            // A dismissed thread does not report time up, which is what restartGame and onDestroy
            // depend on.
            if (active) {
                endGame(true);
            }
        }

        Runnable noopTask = new Runnable() {
            @Override
            public void run() {
            }
        };
    }
    
    /**
     * Turns popped bubbles whole again, in timed batches in challenge mode and one at a time in
     * free play. The drawable change runs on the UI thread through a posted task.
     */
    class BubbleRefillThread extends PauseableThread {
        
        BubbleRefillThread() {
        }
        
        /**
         * A new task is made for each refill, and its bubble field is set just before it is posted.
         */
        BubbleRefillTask refillTask = new BubbleRefillTask();
        
        class BubbleRefillTask implements Runnable {
            
            public ImageView bubble;
            
            @Override
            public void run() {
                // A task posted before dismiss does nothing if it runs afterwards.
                if (!active) {
                    return;
                }
            	int soundId = (int) (fillSoundIds.length * Math.random());
                                                
                soundPool.setLoop(fillSoundIds[soundId], 1);
                
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GameActivity.this);
                
                if (prefs.getBoolean(getString(R.string.PREF_SOUND), true)) {
                	// Refill sounds play at half the pop volume.
                	soundPool.play(fillSoundIds[soundId], volume / 2, volume / 2, 1, 0, 1.0f);
                }

                Drawable drawable = bubble.getDrawable();
                
                // A random even level with solid alpha makes the bubble whole again.
                drawable.setLevel(randomLevel(true));
                drawable.getCurrent().mutate();
                drawable.setAlpha(ALPHA_SOLID);
            }
            
        }
        
        @Override
        public void run() {
            while (true) {
                if (!active) {
                    break;
                }
                
                if (!paused) {
                    try {
                        if (isChallenge) {
                            for (int i = 0; i < spawnCount; i++) {
                            	// Waits out a pop in progress, and still returns promptly if the
                            	// thread is dismissed during the wait.
                            	while (touchBusy) {
                            		try {
										Thread.sleep(10);
                                        if (!active) {
                                            return;
                                        }
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
                            	}
				
	                            // With nothing popped there is nothing to refill, and activeCount
	                            // is left unchanged. The bubble is taken under the lock that the
	                            // touch listener and restartGame hold.
	                            refillTask = new BubbleRefillTask();
	                            synchronized (GameActivity.this) {
	                                if (poppedBubbles.size() > 0 && active) {
	                                    activeCount++;
	                                    Random rand = new Random();
	                                    int nextBubble = rand.nextInt(poppedBubbles.size());
	
	                                    refillTask.bubble = poppedBubbles.get(nextBubble);
	                                    poppedBubbles.remove(nextBubble);
	                                }
	                            }
	                            // The bubble is null when nothing was popped, and then the loop
	                            // moves on without the pause between refills.
	                            if (refillTask.bubble != null) {
	                                refillTask.bubble.post(refillTask);
	                                
	                                try {
										// Refills within a batch are spaced 100 ms apart on small
										// devices and 300 ms apart otherwise.
										if (isSmallDevice()) {
											Thread.sleep(100);
										} else {
											Thread.sleep(300);
										}
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
	                            }
                            }
                        }
                        else {
                            refillTask = new BubbleRefillTask();
                            synchronized (GameActivity.this) {
                                // Free play refills the bubble that has been popped longest. It
                                // leaves activeCount alone, since that count is only checked in
                                // challenge mode.
                                refillTask.bubble = poppedBubbles.getFirst();
                                // getFirst throws NoSuchElementException when nothing is popped;
                                // the empty catch below skips the refill.
                                poppedBubbles.removeFirst();
                            }
                            refillTask.bubble.post(refillTask);
                        }
                    }
                    catch (NoSuchElementException e) {
                    }
                }
            	
                if (isChallenge) {
					try {
						if (isSmallDevice()) {
							// Cycles get shorter as spawnCount grows. For example, spawnCount 4
							// waits 3600 ms on a small device and 4800 ms otherwise.
							Thread.sleep((4000 - (spawnCount * 100)));
						} else {
							Thread.sleep((6000 - (spawnCount * 300)));						
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
                }
                else {
                    try {
						// Free play waits 20 ms per whole bubble, for example 800 ms with 40 whole
						// bubbles. With none left it does not wait, so refilling is fastest when
						// the grid is emptiest.
						Thread.sleep(20 * (totalBubbles - poppedBubbles.size()));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                }
			}
        }
    }
}
