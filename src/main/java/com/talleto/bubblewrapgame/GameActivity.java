/*
 * Runs one bubble-wrap round on a grid of ImageViews whose drawable level marks each bubble as
 * raised (even) or popped (odd), with touches popping raised bubbles for points. Two background
 * threads share the game state with the main thread: RecoverBubbles raises popped bubbles again,
 * and SecondsCount ticks once a second, tints and untints red bubbles, counts down a challenge
 * clock and ends the round when it reaches zero. The popped list is the shared record of which
 * bubbles are down, guarded by its own lock where threads add or remove. Every view change made
 * from a worker thread is posted to the main looper or to the view. A round ends either at time up
 * or when every bubble is popped, and both paths hand the result to ScoreActivity and finish this
 * activity.
 */
package com.talleto.bubblewrapgame;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.talleto.scoreboard.APIRecord;
import com.talleto.scoreboard.ScoreBoardAPI;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class GameActivity extends BaseActivity {

  final static int PLAY_SECONDS = 100; // for challenge
  final static int MAX_POP_SOUNDS = 3;
  final static int MAX_FILL_SOUNDS = 1;
  final static int MAX_LOCAL_RECORDS = 3;
  final static int BUBBLE_PADDING = -2; // will grow bubble, not shrink
  final static int BUBBLE_RECOVER_TIME = 20;
  // even drawable levels are raised bubbles, odd levels are popped ones
  static int randomState(boolean up){
    if(up) return 2*(int)(Math.random()*3.5);
    return 2*(int)(Math.random()*3.5) + 1;
  }
  static boolean isUp(int state){
    return (state % 2 == 0);
  }
  final static int BUBBLE_UP_ALFA = 200;
  final static int BUBBLE_DOWN_ALFA = 100;
  static final int MAX_STATE = 7;
  public static final String EXTRA_LEVEL = "Extra level";
  public static final String EXTRA_IS_CHALLENGE = "Extra is challenge";

  private int maxLevelPoints = 100;
  private int bubbleRefreshRate = 0;
  private int allTime = 0;

  TextView scoreText, bubblesText;
  LinearLayout container;
  RelativeLayout containerRelative;
  Button pauseButton;
  ProgressBar progress;

  int bubbleWidth, bubbleHeight, barHeight;

  DisplayMetrics displayMetrics;
  boolean isChallengeGame;
  private boolean redBubblesEnabled = false;

  /**
   * Maps the share of time left to 0 to 3 stars in steps of 0.2, e.g. 0.35 gives 1 star and
   * anything from 0.6 up gives 3.
   */
  private int getStar(double v){
    return v<0.2? 0: v<0.4? 1: v<0.6? 2: 3;
  }

  void showTopscores(boolean highScore){
    Intent newScoreIntent = new Intent(this, ScoreActivity.class);

    newScoreIntent.putExtra(ScoreActivity.PASSED_LEVEL_EXTRA, level);
    // Stars come from the time left over the full challenge time, e.g. 50 of 98 seconds is about
    // 0.51, which gives 2 stars.
    int starCnt = getStar(seconds / (double)allTime);
    newScoreIntent.putExtra(ScoreActivity.STARS_SCORE_EXTRA, starCnt);
    newScoreIntent.putExtra(ScoreActivity.IS_PASSED, true);
    newScoreIntent.putExtra(ScoreActivity.LEVEL_SCORE_EXTRA, record);
    startActivity(newScoreIntent);
    finish();
  }

  Bundle bundle = new Bundle();
  double scoreCount;
  final static int EXTRA_POINTS_TIME = 1000;

  /**
   * Shared by the main thread and both worker threads, hence volatile.
   */
  volatile int seconds = 0;
  volatile int bubblesCount = 0;
  volatile int hitBubbles = 0;

  int record = -1;

  /**
   * Time-up result: the level is reported as not passed, with no stars and the raw score rather
   * than a record.
   */
  private void showTimeUp() {
    Intent takeScoreIntent = new Intent(this, ScoreActivity.class);
    takeScoreIntent.putExtra(ScoreActivity.PASSED_LEVEL_EXTRA, level);
    takeScoreIntent.putExtra(ScoreActivity.STARS_SCORE_EXTRA, 0);
    takeScoreIntent.putExtra(ScoreActivity.IS_PASSED, false);
    takeScoreIntent.putExtra(ScoreActivity.LEVEL_SCORE_EXTRA, (int)scoreCount);
    startActivity(takeScoreIntent);
    finish();
  }

  /**
   * Shows a bonus star over the last popped spot for EXTRA_POINTS_TIME ms and adds its points;
   * built on the main thread, then started.
   */
  class ExtraPoints extends Thread{
    TextView star;
    private int extra;
    private int x, y;
    public ExtraPoints(int x, int y, int extra) {
      Drawable starDrawable =
          getResources().getDrawable(R.drawable.extra_points);
      int starWidth = starDrawable.getIntrinsicWidth();
      int starHeight = starDrawable.getIntrinsicHeight();
      this.extra = extra;
      // Clamps the star inside the screen and above the bar, otherwise centers it on the touch,
      // e.g. x 700 with a 100 px star on a 720 px screen gives 620 instead of 650.
      if(x + starWidth >= displayMetrics.widthPixels)
        this.x = displayMetrics.widthPixels - starWidth;
      else
        this.x = x - starWidth/2;
      if(y + starHeight >= displayMetrics.heightPixels - barHeight)
        this.y = displayMetrics.heightPixels - starHeight - barHeight;
      else
        this.y = y - starHeight/2;
      // Centering near the left or top edge can go negative, so both are floored at 0.
      if(this.x < 0) this.x = 0;
      if(this.y < 0) this.y = 0;
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.setMargins(this.x, this.y, 0, 0);
      star = new TextView(GameActivity.this);
      star.setGravity(Gravity.CENTER);
      star.setBackgroundDrawable(starDrawable);
      star.setTextColor(Color.WHITE);
      star.setTextSize(30);
      star.setTypeface(Typeface.DEFAULT_BOLD);
      star.setText(extra + "x");
      star.setVisibility(View.GONE);
      star.setLayoutParams(params);
      containerRelative.addView(star);
    }

    private Runnable showStar = new Runnable() {
      @Override
      public void run() {
        star.setVisibility(View.VISIBLE);
      }
    };

    private Runnable hideStar = new Runnable() {
      @Override
      public void run() {
        containerRelative.removeView(star);
      }
    };

    @Override
    public void run() {
      // Points are added at once; the score text only refreshes after the star is hidden, one
      // second later.
      scoreCount += extra;
      // View changes must run on the main thread, so both steps are posted rather than done here.
      star.post(showStar);
      try {
        sleep(EXTRA_POINTS_TIME);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      containerRelative.post(hideStar);
      updateScoreAndBubbles();
    }
  }

  /**
   * Resets score, hit count and red tints, raises every bubble, and restarts both worker threads
   * with a fresh countdown.
   */
  void newGame(){
    scoreCount = 0;
    hitBubbles = 0;
    synchronized (popped) {
      popped.clear();
    }
    redBubbles.clear();
    record = -1;
    int columns = container.getChildCount();
    for(int i = 0; i < columns; i++){
      LinearLayout column = (LinearLayout)container.getChildAt(i);
      int childCount = column.getChildCount();
      for(int j = 0; j < childCount; j++){
        ImageView ch = (ImageView)column.getChildAt(j);
        Drawable dr = ch.getDrawable();
        dr.setLevel(randomState(true));
        // Each bubble's current drawable is mutated so its alpha change does not carry over to
        // other bubbles built from the same resource.
        dr.getCurrent().mutate();
        dr.setAlpha(BUBBLE_UP_ALFA);
      }
    }
    // The old threads stop before seconds is zeroed, so the old countdown can't take the zero for
    // time up.
    secondsCount.dismiss();
    recoverBubbles.dismiss();
    seconds = 0;
    // The SecondsCount constructor sets seconds to allTime in a challenge, so the progress bar
    // below reads the full time; outside a challenge it stays 0.
    recoverBubbles = new RecoverBubbles();
    secondsCount = new SecondsCount(allTime);
    progress.setMax(seconds);
    progress.setProgress(seconds);
    recoverBubbles.start();
    secondsCount.start();
  }

  /**
   * Raises popped bubbles again while the round runs; the drawable change itself is posted to the
   * bubble's view as an UnPop.
   */
  class RecoverBubbles extends PauseableThread{

    UnPop unPop = new UnPop();

    @Override
    public void run() {
      while(active) {
        if(!paused) {
          try {
            // A challenge restores up to bubbleRefreshRate random popped bubbles every 5 seconds,
            // 100 ms apart. Each one gets its own UnPop, taken out of popped under its lock, as
            // touches add to it and a new game clears it on the main thread.
            if (isChallengeGame){
              for (int i = 0; i < bubbleRefreshRate; i++) {
                unPop = new UnPop();
                synchronized (popped) {
                  if (popped.size() > 0) {
                    Random myRandom = new Random();
                    int randPos = myRandom.nextInt(popped.size());
                    unPop.bubble = popped.remove(randPos);
                  }
                }
                if (unPop.bubble != null) {
                  unPop.bubble.post(unPop);
                  try {
                    sleep(100);
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                }
              }
            } else {
              // Outside a challenge the oldest popped bubble comes back first; when popped is
              // empty getFirst throws and the catch below skips this pass.
              unPop = new UnPop();
              synchronized (popped) {
                unPop.bubble = popped.getFirst();
                popped.removeFirst();
              }
              unPop.bubble.post(unPop);
            }
          } catch (NoSuchElementException e) {
          }
        }
        try {
          if (isChallengeGame) {
            sleep(5000);
            continue;
          }
          // Waits 20 ms per raised bubble, so the more bubbles are down, the sooner the next comes
          // back, e.g. 60 bubbles with 10 popped waits 1000 ms. The wait also runs while paused.
          sleep((bubblesCount - popped.size()) * BUBBLE_RECOVER_TIME);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }

    /**
     * Runs on the main thread: plays the fill sound at half volume if the sound preference allows,
     * then sets the bubble to a raised level and alpha.
     */
    class UnPop implements Runnable{
      public ImageView bubble;
      @Override
      public void run() {
        int curPopSound = (int)(fillSounds.length * Math.random());
        soundPool.setLoop(fillSounds[curPopSound], 1);
        boolean playSound = PreferenceManager.getDefaultSharedPreferences(GameActivity.this).getBoolean(getString(R.string.PREF_SOUND), true);
        if(playSound)
          soundPool.play(fillSounds[curPopSound], volume/2, volume/2, 1, 0, 1f);
        Drawable dr = bubble.getDrawable();
        dr.setLevel(randomState(true));
        dr.getCurrent().mutate();
        dr.setAlpha(BUBBLE_UP_ALFA);
      }
    }
  }
  RecoverBubbles recoverBubbles;

  /**
   * Game clock thread: in a challenge it counts seconds down to zero and then ends the round as
   * time up; outside a challenge it loops until dismissed.
   */
  class SecondsCount extends PauseableThread {

    Runnable refreshSeconds = new Runnable() {
      @Override
      public void run() {
      }
    };

    /**
     * Outside a challenge seconds is left as it is, so a restored or zero value stays untouched.
     */
    public SecondsCount(int startSeconds){
      if(isChallengeGame)
        seconds = startSeconds;
    }

    @Override
    public void run() {

      // In a challenge the loop ends when seconds reaches 0, which is what leads to
      // checkEndGame(true) below.
      while((seconds>0 || !isChallengeGame) && active){
        long lastTime = System.currentTimeMillis();
        try {
          sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        // Each tick has an 80% chance of clearing the tint from the oldest red bubble, so reds
        // fade in the order they appeared.
        if(!redBubbles.isEmpty() && Math.random() < 0.8){
          ImageView bubbleToReturn = redBubbles.poll();
          bubbleToReturn.getDrawable().getCurrent().clearColorFilter();
          bubbleToReturn.postInvalidate();
        }
        // With red bubbles on, each tick has a 50% chance of tinting a random raised bubble; the
        // inner loop redraws the index until the pick is raised.
        if(redBubblesEnabled && Math.random() < 0.5){
          int destBubble = (int) (bubblesCount * Math.random());
          ImageView dest = allBubbles.get(destBubble);
          while(!isUp(dest.getDrawable().getLevel()))
          {
            destBubble = (int) (bubblesCount * Math.random());
            dest = allBubbles.get(destBubble);
          }
          redBubbles.add(dest);
          dest.getDrawable().getCurrent().setColorFilter(Color.argb(100, 255, 0, 0), PorterDuff.Mode.SRC_ATOP);
          dest.postInvalidate();
        }
        if(!paused) {
          if (isChallengeGame) {
            // Elapsed time comes from the wall clock rather than being assumed to be one second; a
            // sleep of about 1000 ms usually gives 1 and a longer delay gives more.
            int elapsedSeconds = (int) ((System.currentTimeMillis() - lastTime)/1000);
            seconds -= elapsedSeconds;
            if (seconds < 0) seconds = 0;
            progress.setProgress(progress.getProgress() - elapsedSeconds);
          }
        }
        // Stops without refreshing the score once the thread has been dismissed during the sleep.
        if(!active) return;
        updateScoreAndBubbles();
      }
      // A dismissed clock does not report time up, so a new game or destroy cannot trigger the end
      // screen.
      if(active){
        checkEndGame(true);
      }
    }
  };
  SecondsCount secondsCount;

  int level = 1;
  /**
   * Every bubble in build order; bubblesCount matches its size and red picks index into it.
   */
  LinkedList<ImageView> allBubbles = new LinkedList<ImageView>();
  /**
   * Bubbles currently down, oldest first; touches add at the end and RecoverBubbles takes from it.
   */
  LinkedList<ImageView> popped = new LinkedList<ImageView>();
  /**
   * Red-tinted bubbles in the order they were tinted; popping one costs time instead of giving
   * points.
   */
  LinkedList<ImageView> redBubbles = new LinkedList<ImageView>();

  Vibrator vibrator;

  SoundPool soundPool;
  int[] fillSounds = new int[MAX_FILL_SOUNDS];
  int[] popSounds = new int[MAX_POP_SOUNDS];
  int soundPopRed;

  /**
   * The music stream's volume as a share of its maximum, 0 to 1, as SoundPool.play takes it.
   */
  float volume;

  /**
   * Points per pop by level, index level - 1, e.g. level 5 gives 1.4; 21 entries cover levels 1 to
   * 21.
   */
  static final double[] SCORE_FACTORS =
      new double[]{1.0, 1.1, 1.2, 1.3, 1.4, 1.5, 1.6, 1.7, 1.8, 1.9,
                   2.0, 2.1, 2.2, 2.3, 2.4, 2.5, 2.6, 2.7, 2.8, 2.9, 3.0};

  /**
   * Time-bonus weight per second left, by level, e.g. level 3 multiplies seconds by 1.6.
   */
  static final double[] SCORE_COEF =
      new double[]{1.0, 1.3, 1.6, 1.9, 2.2, 2.5, 2.8, 3.1, 3.4, 3.7,
                   4.0, 4.3, 4.6, 4.9, 5.2, 5.5, 5.8, 6.1, 6.4, 6.7, 7.0};

  /**
   * Time up always ends the round; otherwise the round ends only when every bubble is in popped.
   */
  private void checkEndGame(boolean isTimeUp) {
    if(isTimeUp){
      new Handler(getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          showTimeUp();
        }
      });
    }else
    if (popped.size() == allBubbles.size()) {
      int topScoreLevel = PreferenceManager
          .getDefaultSharedPreferences(this)
          .getInt(
              getString(R.string.PREF_TOP_SCORE) + level,
              0);
      boolean top = false;
      // The record doubles score plus time bonus, e.g. level 3 with score 120 and 40 seconds left
      // gives (120 + 64) * 2 = 368.
      record = ((int) scoreCount + (int) (seconds * SCORE_COEF[level - 1]))*2;
      // Top scores are kept per level under the PREF_TOP_SCORE key with the level number appended.
      if (record > topScoreLevel) {
        top = true;
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putInt(
                getString(R.string.PREF_TOP_SCORE)
                    + level, record).commit();
      }
      final boolean fTop = top;
      // Runs from touch or worker threads, so the switch to ScoreActivity is posted to the main
      // looper.
      new Handler(getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          showTopscores(fTop);
        }
      });
      int maxLevel =
          PreferenceManager
              .getDefaultSharedPreferences(this)
              .getInt(
                  getString(R.string.PREF_MAX_LEVEL),
                  1);
      // The next level unlocks only when this level is at least the highest unlocked one, up to
      // level 20. The stored maximum grows by one from its previous value.
      if (level + 1 > maxLevel && level < 20) {
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putInt(
                getString(R.string.PREF_MAX_LEVEL),
                maxLevel + 1).commit();
      }
    }
  }

  /**
   * Called from worker threads as well, so the text update is posted to the main looper.
   */
  private void updateScoreAndBubbles() {
    new Handler(getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        scoreText.setText("" + (int) scoreCount);
        bubblesText.setText("" + hitBubbles);
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Full screen and no title must be requested before setContentView below.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    if(isSmallDevice()) {
      setContentView(R.layout.bubble_main_small);
    } else {
      setContentView(R.layout.bubble_main);
    }

    Intent intent = getIntent();
    isChallengeGame = intent.getBooleanExtra(EXTRA_IS_CHALLENGE, false);
    level = intent.getIntExtra(EXTRA_LEVEL, 1);

    // Challenge time shrinks by 2 seconds per level, e.g. level 5 has 90 seconds, and up to level
    // / 2 bubbles come back every 5 seconds.
    if (isChallengeGame) {
      seconds = PLAY_SECONDS - level * 2;
      allTime = seconds;
      maxLevelPoints += level * 10;
      bubbleRefreshRate = level / 2;
    } else {
      bubbleRefreshRate = 40;
    }

    AudioManager audioManager =
        (AudioManager) getSystemService(AUDIO_SERVICE);
    // Ratio of current to maximum music volume, e.g. 7 of 15 gives about 0.47.
    volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    TelephonyManager mngr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

    String uid = mngr.getDeviceId() + "00000";
    country = mngr.getSimCountryIso().trim().toUpperCase();
    if (country == null) country = "";
    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

    String model = "and" + android.os.Build.VERSION.RELEASE;
    api = new ScoreBoardAPI(APIURL, uid, APPID, model);

    // Local records load on a background thread, as they come from a file.
    if (localRecords == null) {
      new ReadLocalRecords().start();
    }

    // Room for 300 streams at once so quick pops and refills overlap rather than cut each other
    // off.
    soundPool = new SoundPool(MAX_POP_SOUNDS * 100, AudioManager.STREAM_MUSIC, 25);
    fillSounds[0] = soundPool.load(this, R.raw.fill, 1);
    popSounds[0] = soundPool.load(this, R.raw.pop1, 1);
    popSounds[1] = soundPool.load(this, R.raw.pop2, 1);
    popSounds[2] = soundPool.load(this, R.raw.pop3, 1);
    soundPopRed = soundPool.load(this, R.raw.pop_red, 1);
    soundPool.setLoop(fillSounds[0], 1);
    soundPool.setLoop(popSounds[0], 1);
    soundPool.setLoop(popSounds[1], 1);
    soundPool.setLoop(popSounds[2], 1);
    soundPool.setLoop(soundPopRed, 1);


    displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    int width = displayMetrics.widthPixels;
    int height = displayMetrics.heightPixels;

    // Space reserved for the top bar, smaller on small devices, less the status bar height taken
    // from the visible frame.
    barHeight = 130;
    if(isSmallDevice()){
      barHeight -= 40;
    }

    Rect rect = new Rect();
    Window window = getWindow();
    window.getDecorView().getWindowVisibleDisplayFrame(rect);
    int statusBarHeight = rect.top;

    barHeight -= statusBarHeight;

    // Challenge bubbles shrink as the level rises, e.g. 100 px at level 10 on a large screen; free
    // play uses a fixed size.
    int bubbleDiameter;
    if(isChallengeGame) {
      if(isSmallDevice()){
        bubbleDiameter = 65 - level;
      }else {
        bubbleDiameter = 120 - level * 2;
      }
    } else {
      if(isSmallDevice()) {
        bubbleDiameter = 50;
      } else {
        bubbleDiameter = 80;
      }
    }

    // Fits whole bubbles across and down, then shares the leftover pixels as padding, e.g. width
    // 720 with diameter 100 gives 7 across, 20 px left, 2 px each, so a cell is 102 px wide.
    int totalInColumn = width/bubbleDiameter;
    int totalInRow = (height - barHeight)/bubbleDiameter;
    int paddingLeftRight = (width - bubbleDiameter * totalInColumn) / totalInColumn;
    int paddingUpDown = (height - barHeight - bubbleDiameter * totalInRow) / totalInRow;

    bubbleWidth = bubbleDiameter + paddingLeftRight;
    bubbleHeight = bubbleDiameter + paddingUpDown;

    int columns = 0;
    int rows = 0;
    int[][] bubbleStates = null;
    int i;

    if(savedInstanceState == null){
      // A fresh start fills the grid with raised bubbles; a restore reuses the saved column count
      // and takes rows from column 0's saved array.
      columns = width/bubbleWidth;
      rows = (height - barHeight)/bubbleHeight;
      bubbleStates = new int[columns][rows];
      for(i = 0; i < columns; i++)
        for(int j = 0; j < rows; j++)
          bubbleStates[i][j] = randomState(true);
    } else {
      columns = savedInstanceState.getInt(BWGConstants.KEY_COLUMNS);
      rows = savedInstanceState.getIntArray(BWGConstants.KEY_BUBBLE_STATES + 0).length;
      bubbleStates = new int[columns][rows];
      for(i = 0; i < columns; i++){
        int[] lvls = savedInstanceState.getIntArray(BWGConstants.KEY_BUBBLE_STATES + i);
        for(int j = 0; j < rows; j++){
          bubbleStates[i][j] = lvls[j];
        }
      }
      // The score was saved as an int, so any fractional points from the level factor are lost on
      // restore.
      scoreCount = savedInstanceState.getInt(BWGConstants.KEY_POPPED_COUNT);
      hitBubbles = savedInstanceState.getInt(BWGConstants.KEY_HIT_COUNT);
      seconds = savedInstanceState.getInt(BWGConstants.KEY_SECONDS);
      record = savedInstanceState.getInt(BWGConstants.KEY_LOCAL_RECORD);
    }

    // Set by a bubble's touch listener when it leaves the event unconsumed, so the container
    // listener can tell a fresh pop from other touches.
    final AtomicBoolean swipeDeactivate = new AtomicBoolean(false);
    final Rect hitRect = new Rect();
    final Rect colRect = new Rect();

    OnTouchListener containerOnTouchListener = new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (swipeDeactivate.get() == true) {
          swipeDeactivate.set(false);
          // Bonus is 5, 10, 15 or 20 points.
          int bonus = 5 * ((int) (4 * Math.random()) + 1);
          // The bonus spot takes x from the popped bubble's column in the container and y from the
          // bubble inside that column, each shrunk to one cell at its right or bottom edge.
          colRect.left = colRect.right - bubbleWidth;
          hitRect.top = hitRect.bottom - bubbleHeight;

          new ExtraPoints(colRect.centerX(), hitRect.centerY(), bonus).start();
        }
        return false;
      }
    };

    containerRelative = (RelativeLayout)findViewById(R.id.container_relative);
    container = (LinearLayout)findViewById(R.id.container);
    progress = (ProgressBar)findViewById(R.id.bubbleProgress);
    progress.setMax(seconds);
    progress.setProgress(seconds);
    scoreText = (TextView)findViewById(R.id.bubbleScore);
    bubblesText = (TextView)findViewById(R.id.bubbleBubbles);
    pauseButton = (Button)findViewById(R.id.bubblePauseButton);
    pauseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pauseGame();
        showMenuDialog();
      }
    });
    container.setOnTouchListener(containerOnTouchListener);

    OnTouchListener onBubbleClickListener = new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        ImageView oldBubble = (ImageView) v;
        Drawable dr = oldBubble.getDrawable();
        // Pops only a raised bubble that is not already down, while challenge time is left; later
        // events of the same gesture see a popped level and skip.
        if ((isUp(oldBubble.getDrawable().getLevel()))
            && (seconds > 0 || !isChallengeGame)
            && !popped.contains(oldBubble)) {

          int curPopSound = (int)(popSounds.length * Math.random());
          soundPool.setLoop(popSounds[curPopSound], 1);
          boolean playSound = PreferenceManager.getDefaultSharedPreferences(GameActivity.this).getBoolean(getString(R.string.PREF_SOUND), true);
          if(playSound) {
            soundPool.play(popSounds[curPopSound], volume, volume, 1, 0, 1f);
          }
          vibrator.vibrate(30);

          // Locked because RecoverBubbles removes from popped on its own thread.
          synchronized (popped) {
            popped.add(oldBubble);
          }

          // A red bubble costs 10 challenge seconds and gives no points; any other gives the
          // level's point factor.
          if (redBubbles.contains(oldBubble)) {
            if(isChallengeGame)
              seconds -= 10;
            vibrator.vibrate(60);
            soundPool.setLoop(soundPopRed, 1);
            if(playSound)
              soundPool.play(soundPopRed, volume, volume, 1, 0, 1f);
          } else {
            scoreCount += SCORE_FACTORS[level-1];
          }
          hitBubbles++;

          dr.setLevel(randomState(false));
          dr.getCurrent().mutate();
          dr.setAlpha(BUBBLE_DOWN_ALFA);

          // Keeps this bubble's and its column's rects for the container listener's bonus spot.
          oldBubble.getHitRect(hitRect);
          LinearLayout column = (LinearLayout)oldBubble.getParent();
          column.getHitRect(colRect);

          checkEndGame(false);
          // In 10% of pops the event is left unconsumed and the container listener sees it through
          // swipeDeactivate.
          final double SWIPE_CHANCE = 0.1;
          if(Math.random() < SWIPE_CHANCE){
            swipeDeactivate.set(true);
            return false;
          } else {
            swipeDeactivate.set(false);
          }

        }
        // Consuming the event keeps the container listener from seeing it.
        return true;
      }
    };
    LinearLayout.LayoutParams columnParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                      LinearLayout.LayoutParams.WRAP_CONTENT);

    for (i = 0; i < columns; i++) {
      LinearLayout column = new LinearLayout(this);
      column.setOrientation(LinearLayout.VERTICAL);
      column.setGravity(Gravity.CENTER);
      column.setLayoutParams(columnParams);

      for (int j = 0; j < rows; j++) {
        ImageView ch = new ImageView(this);
        if(isSmallDevice()) {
          ch.setImageResource(R.drawable.bubble_small);
        } else {
          ch.setImageResource(R.drawable.bubble);
        }
        ch.setPadding(BUBBLE_PADDING, BUBBLE_PADDING,
                      BUBBLE_PADDING, BUBBLE_PADDING);
        ch.setImageLevel(bubbleStates[i][j]);
        // Bubbles restored in a popped state go into popped so they can be raised again later.
        if (!isUp(bubbleStates[i][j])) {
          popped.add(ch);
          ch.setAlpha(BUBBLE_DOWN_ALFA);
        } else {
          ch.setAlpha(BUBBLE_UP_ALFA);
        }
        Drawable dr = ch.getDrawable();
        dr.getCurrent().mutate();
        ch.setOnTouchListener(onBubbleClickListener);
        column.addView(ch, bubbleWidth, bubbleHeight);
        allBubbles.add(ch);
        bubblesCount++;
      }

      container.addView(column);
    }

    recoverBubbles = new RecoverBubbles();
    secondsCount = new SecondsCount(seconds);
    // A restored challenge with no time left starts neither thread, leaving the board frozen.
    if(seconds>0 || !isChallengeGame){
      recoverBubbles.start();
      secondsCount.start();
    }

  }

  /**
   * The pause dialog's choice comes back through onActivityResult under REQUEST_CODE_MENU.
   */
  private void showMenuDialog(){
    Intent gameMenu = new Intent(this, PauseDialogActivity.class);
    startActivityForResult(gameMenu, BWGConstants.REQUEST_CODE_MENU);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu, menu);
    // Resume, score and red items are hidden here and onPrepareOptionsMenu leaves the menu as it
    // is.
    menu.findItem(R.id.menu_resume).setVisible(false);
    menu.findItem(R.id.menu_score).setVisible(false);
    menu.findItem(R.id.menu_red).setVisible(false);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu (Menu menu) {
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The game stays paused while About is open; the dialog's dismiss listener resumes it.
      case R.id.menu_about:
        pauseGame();
        showDialog(BWGConstants.DIALOG_ABOUT);
        break;
      case R.id.menu_new_game:
        newGame();
        break;
    }
    return true;
  }

  static final APIRecord[] APIRECORDARRAY = new APIRecord[0];
  static final String APPID = "YOUR_APP_ID";

  static final String APIURL = "http://scores.example/scoreboard/api.php?";

  ScoreBoardAPI api ;
  APIRecord[] localRecords = null;
  String country;

  @Override
  public void onActivityResult (int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case BWGConstants.REQUEST_TOPSCORE_ACTIVITY:
        // The top scores screen starts over only when the result carries newGame set to "true".
        if (data != null && "true".equals(data.getStringExtra(BWGConstants.RESULT_NEW_GAME))) {
          newGame();
        }
        break;
      case BWGConstants.REQUEST_ENTER_NAME:
        if (resultCode == RESULT_OK) {
            // The entered name goes into a record with the device's country, a red or no-red tag
            // and the record score as text.
            final String displayName = data.getExtras().getString(BWGConstants.KEY_DISPLAY_NAME);
            final APIRecord newRecord = new APIRecord("A", "", "", "", "", displayName, country, redBubblesEnabled?"RED":"NO_RED", "", "" + record);
            // Posting does network I/O, so it runs on its own thread; a failure is only printed.
            new Thread() {
              public void run() {
                try {
                  api.postScore(
                      newRecord.displayName,
                      newRecord.country,
                      newRecord.level,
                      newRecord.score,
                      newRecord.scoresId,
                      newRecord.createdTime);
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            }.start();
            newGame();
        }
        break;
      case BWGConstants.REQUEST_CODE_MENU:
        // Result codes other than main menu and resume leave the game paused.
        switch (resultCode){
          case PauseDialogActivity.RESULT_MAIN_MENU:
            finish();
            break;
          case PauseDialogActivity.RESULT_RESUME:
            resumeGame();
            break;
        }
    }
  }

  @Override
  public Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id) {
      case BWGConstants.DIALOG_ABOUT:
      {
        final Dialog aboutDialog = new Dialog(this);
        aboutDialog.setContentView(R.layout.about);
        aboutDialog.setTitle("About");
        aboutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            GameActivity.this.resumeGame();
          }
        });
        Button okButton = ((Button) aboutDialog.findViewById(R.id.about_ok));
        okButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            aboutDialog.dismiss();
          }
        });
        dialog = aboutDialog;
      }
      break;

      default:
        dialog = null;
    }

    return dialog;
  }

  /**
   * Reads stored local records from a file chosen by the red-bubble setting.
   */
  class ReadLocalRecords extends Thread{
    @Override
    public void run() {
      try {
        FileInputStream fis = openFileInput(
            redBubblesEnabled?"bwglocal_red.xml": "bwglocal_nored.xml");
        localRecords = ScoreBoardAPI.getScores(fis);
      } catch (IOException e1) {
        e1.printStackTrace();
      }

      // A failed read leaves an empty array, so localRecords is not null once this thread
      // finishes.
      if (localRecords == null) {
        localRecords = new APIRecord[0];
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedState) {


    // The countdown is paused before its value is saved. Keys and the per-column KEY_BUBBLE_STATES
    // + i arrays must match what onCreate reads back.
    secondsCount.setPaused(true);
    savedState.putInt(BWGConstants.KEY_SECONDS, seconds);
    savedState.putInt(BWGConstants.KEY_POPPED_COUNT, (int) scoreCount);
    savedState.putInt(BWGConstants.KEY_HIT_COUNT, hitBubbles);
    savedState.putInt(BWGConstants.KEY_LOCAL_RECORD, record);
    int columns = container.getChildCount();
    savedState.putInt(BWGConstants.KEY_COLUMNS, columns);
    for(int i = 0; i < columns; i++){
      LinearLayout column = (LinearLayout)container.getChildAt(i);
      int childCount = column.getChildCount();
      int[] lvls = new int[childCount];
      for(int j = 0; j < childCount; j++){
        ImageView ch = (ImageView)column.getChildAt(j);
        Drawable dr = ch.getDrawable();
        lvls[j] = dr.getLevel();
      }
      savedState.putIntArray(BWGConstants.KEY_BUBBLE_STATES + i, lvls);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration config) {
    // Reports portrait with the keyboard hidden to the base class whatever the device's actual
    // state.
    config.orientation = Configuration.ORIENTATION_PORTRAIT;
    config.keyboardHidden = Configuration.KEYBOARDHIDDEN_YES;
    super.onConfigurationChanged(config);
  }

  /**
   * Both worker threads keep looping while paused but skip their game work.
   */
  void pauseGame(){
    secondsCount.setPaused(true);
    recoverBubbles.setPaused(true);
  }

  void resumeGame(){
    secondsCount.setPaused(false);
    recoverBubbles.setPaused(false);
  }

  @Override
  public void onPause() {
    super.onPause();
    pauseGame();
  }

  @Override
  public void onResume() {
    super.onResume();
    resumeGame();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Dismisses both worker threads and releases the sound pool once the activity is gone.
    secondsCount.dismiss();
    recoverBubbles.dismiss();
    soundPool.release();
  }
}
