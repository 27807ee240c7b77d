/*
 * Shared constants for the game's screens: request codes, Intent and Bundle keys, dialog and
 * message codes, and a paid-version flag.
 */
package com.talleto.bubblewrapgame;

public class BWGConstants
{
   /**
    * The request codes 100, 105 and 106 all differ, so a caller comparing them can tell the
    * returning screens apart.
    */
   public static final int REQUEST_TOPSCORE_ACTIVITY = 100;
   public static final int REQUEST_CODE_MENU         = 106;

   public static final String RESULT_NEW_GAME = "newGame";

   /**
    * Extras and saved state are keyed by these strings, so sender and reader must use the same
    * constant; a misspelt literal would just read a default.
    */
   public static final String KEY_GAME_SCORE = "gameScore";
   public static final String KEY_FINAL_SCORE = "finalScore";
   public static final String KEY_TOP_SCORE = "topScore";
   public static final String KEY_RECORD_SUBMITTED = "recordSubmitted";
   public static final String KEY_DISPLAY_NAME = "displayName";

   public static final String KEY_LOCAL_SCORE  = "localScore";
   public static final String KEY_LOCAL_SCORES  = "localScores";
   public static final String KEY_LOCAL_RECORD = "localRecord";

	public static final String KEY_COLUMNS = "columns";
	public static final String KEY_SECONDS = "seconds";
	public static final String KEY_BUBBLE_STATES = "bubbleStates";
	public static final String KEY_HIT_COUNT = "hitCount";
	public static final String KEY_POPPED_COUNT = "poppedCount";
	public static final String KEY_RED = "redBubble";

	public static final String KEY_ENTER_NAME_SHOW = "enterNameShow";

   public static final int REQUEST_ENTER_NAME = 105;

   public static final boolean IS_PAID_VERSION = false;

   
	//Dialog codes
	public static final int DIALOG_ABOUT = 202;
	
	//message codes
	public static final int MSG_SHOW_EXTRA_POINTS = 0;
	public static final int MSG_HIDE_EXTRA_POINTS = 1;

 /**
  * KEY_TITLE lets a caller override EnterNameActivity's title; when it is absent, that screen
  * builds one from KEY_LOCAL_RECORD.
  */
 public static final String KEY_TITLE = "title";
}
