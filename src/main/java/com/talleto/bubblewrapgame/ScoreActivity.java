/*
 * Shows the end-of-level result screen: onCreate reads the level number, score, star count and
 * pass flag from the launching Intent, then draws them with digit and star images. Numbers are
 * drawn digit by digit, each character mapped to a drawable by imageForChar, while the level badge
 * uses imageForInt. The stored top score for the level is read from default SharedPreferences to
 * decide whether the high-score row is shown. The footer buttons (continue, levels, replay) each
 * start another activity and finish this one.
 */
package com.talleto.bubblewrapgame;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ScoreActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent extra keys that the launching activity must use; missing extras fall back to level 1,
	 * score 0, 1 star and not passed.
	 */
	public static String LEVEL_SCORE_EXTRA = "level_score_extra";
	public static String STARS_SCORE_EXTRA = "stars_score_extra";
	public static String PASSED_LEVEL_EXTRA = "passed_score_extra";
	public static String IS_PASSED = "is_passed";

	private ImageView mImageViewStarOne;
	private ImageView mImageViewStarTwo;
	private ImageView mImageViewStarThree;
	private ImageView mImageViewPassedLevel;
	private ImageButton mButtonContinue;
	private ImageButton mButtonLevels;
	private ImageButton mButtonReplay;

	private ImageView mImageViewScoreOne;
	private ImageView mImageViewScoreTwo;
	private ImageView mImageViewScoreThree;
	private ImageView mImageViewScoreFour;
	private ImageView mImageViewScoreFive;
	private ImageView mImageViewScoreSix;

	private ImageView mImageHighScore;
	private ImageView mImageLevelCleared;

	/**
	 * These four hold the values read from the Intent in onCreate and are used by the add* helpers
	 * and onClick afterwards.
	 */
	private int stars;
	private int level;
	private boolean isPassed;
	private int score;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout choice decides which resource set is inflated; every view id looked up below
		// must exist in both layouts.
		if (isSmallDevice()) {
			setContentView(R.layout.score_layout_small);
		} else {
			setContentView(R.layout.score_layout);
		}

		mImageViewStarOne = (ImageView) findViewById(R.id.firstStarImageView);
		mImageViewStarTwo = (ImageView) findViewById(R.id.secondStarImageView);
		mImageViewStarThree = (ImageView) findViewById(R.id.thirdStarImageView);
		mImageViewScoreOne = (ImageView) findViewById(R.id.newHighScore1);
		mImageViewScoreTwo = (ImageView) findViewById(R.id.newHighScore2);
		mImageViewScoreThree = (ImageView) findViewById(R.id.newHighScore3);
		mImageViewScoreFour = (ImageView) findViewById(R.id.newHighScore4);
		mImageViewScoreFive = (ImageView) findViewById(R.id.newHighScore5);
		mImageViewScoreSix = (ImageView) findViewById(R.id.newHighScore6);

		mImageHighScore = (ImageView) findViewById(R.id.score_new_high_score_img);
		mImageLevelCleared = (ImageView) findViewById(R.id.score_level_cleared_img);

		mImageViewPassedLevel = (ImageView) findViewById(R.id.imageButton1);
		level = getIntent().getIntExtra(PASSED_LEVEL_EXTRA, 1);
		mImageViewPassedLevel.setImageResource(imageForInt(level));
		
		isPassed = getIntent().getBooleanExtra(IS_PASSED, false);

		// The continue button is wired only when the level was passed and is below 20, so onClick
		// never asks for a level past 20. Otherwise the short footer is shown, and the long one is
		// made INVISIBLE, which keeps its space in the layout.
		if(isPassed && level < 20){
			mButtonContinue = (ImageButton) findViewById(R.id.score_screen_button_continue);
			mButtonLevels = (ImageButton) findViewById(R.id.score_screen_button_levels);
			mButtonReplay = (ImageButton) findViewById(R.id.score_screen_button_reply);

			mButtonContinue.setOnClickListener(this);
		}
		else{
			mButtonLevels = (ImageButton) findViewById(R.id.score_screen_button_levels_short);
			mButtonReplay = (ImageButton) findViewById(R.id.score_screen_reply_short);
			findViewById(R.id.score_screen_layout_footer).setVisibility(View.INVISIBLE);
			findViewById(R.id.score_screen_layout_footer_short).setVisibility(View.VISIBLE);
		
		}

		// mButtonLevels and mButtonReplay are assigned in both branches above, so these calls
		// always have a view to attach to.
		mButtonLevels.setOnClickListener(this);
		mButtonReplay.setOnClickListener(this);

		score = getIntent().getIntExtra(LEVEL_SCORE_EXTRA, 0);
		Log.d("SCORE RECEIVE", "" + score);
		stars = getIntent().getIntExtra(STARS_SCORE_EXTRA , 1);
		Log.d("STARS RECEIVE", "" + stars);
		isPassed = getIntent().getBooleanExtra(IS_PASSED, false);

		if (!isPassed) {
			mImageLevelCleared.setBackgroundResource(R.drawable.txt_level_failed);
		}

		// Both helpers read fields or extras set above, so they must run after the Intent has been
		// read.
		addStarsScore();
		addLevelScore();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference key is the PREF_TOP_SCORE string with the level number appended, so each
		// level has its own stored value.
		int highScore = prefs.getInt(
				getString(R.string.PREF_TOP_SCORE) + level, 0);
		Log.d("HIGH SCORE RECEIVE", "" + highScore);

		// When the stored value is higher than this run's score, the top image changes and the
		// stored digits are drawn; otherwise the high-score image is GONE and takes no space.
		if (highScore>score){
			findViewById(R.id.score_new_high_score_top_img).setBackgroundResource(R.drawable.txt_score);
			addNewHighScore();
		}
		else{	
			mImageHighScore.setVisibility(View.GONE);
		}
	}

	/**
	 * Each branch calls finish() after starting the next screen, so Back does not return to this
	 * result screen.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.score_screen_button_levels:
		case R.id.score_screen_button_levels_short:

			Intent levelsIntent = new Intent(this, LevelsActivity.class);
			startActivity(levelsIntent);
			finish();
			break;
		case R.id.score_screen_button_reply:
		case R.id.score_screen_reply_short:

			Intent gameIntent = new Intent(this, GameActivity.class);
			gameIntent.putExtra(GameActivity.EXTRA_IS_CHALLENGE, true);
			gameIntent.putExtra(GameActivity.EXTRA_LEVEL, level);
			startActivity(gameIntent);
			finish();
			break;
		case R.id.score_screen_button_continue:

			gameIntent = new Intent(this, GameActivity.class);
			gameIntent.putExtra(GameActivity.EXTRA_IS_CHALLENGE, true);
			// Continue asks GameActivity for the next level; replay above sends the same level.
			gameIntent.putExtra(GameActivity.EXTRA_LEVEL, level + 1);
			startActivity(gameIntent);
			finish();
			break;
		}
	}

	/**
	 * Only the values 1, 2 and 3 fill stars; any other count leaves all three with the image set
	 * in the layout.
	 */
	private void addStarsScore() {
		if (stars == 1) {
			mImageViewStarOne.setImageResource(R.drawable.star_full);
		} else if (stars == 2) {
			mImageViewStarOne.setImageResource(R.drawable.star_full);
			mImageViewStarTwo.setImageResource(R.drawable.star_full);
		} else if (stars == 3) {
			mImageViewStarOne.setImageResource(R.drawable.star_full);
			mImageViewStarTwo.setImageResource(R.drawable.star_full);
			mImageViewStarThree.setImageResource(R.drawable.star_full);
		}
	}
	
	/**
	 * Adds one new ImageView per digit to highScoreLayout, so it is meant to run once per screen;
	 * a second call would append the digits again.
	 */
	private void addNewHighScore(){
		LinearLayout newScoreLayout = (LinearLayout) findViewById(R.id.highScoreLayout);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int score = prefs.getInt(
				getString(R.string.PREF_TOP_SCORE) + level, 0);

		String stringScore = score + "";

		ImageView img = null;
		for (int i = 0; i < stringScore.length(); i++) {
			img = new ImageView(this);
			img.setImageResource(imageForChar(stringScore.charAt(i)));
			img.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,
					Gallery.LayoutParams.WRAP_CONTENT));
			newScoreLayout.addView(img);
		}

	}
	

	/**
	 * Reads the score from the Intent again and fills up to six fixed image slots in order; a
	 * score of 1234567 would show only 123456, and a score of 0 shows a single 0 digit.
	 */
	private void addLevelScore() {
		int score = getIntent().getIntExtra(LEVEL_SCORE_EXTRA, 0);

		String stringScore = score + "";

		if (stringScore.length() > 0) {
			mImageViewScoreOne.setVisibility(View.VISIBLE);
			mImageViewScoreOne.setImageResource(imageForChar(stringScore
					.charAt(0)));
		}

		if (stringScore.length() > 1) {
			mImageViewScoreTwo.setVisibility(View.VISIBLE);
			mImageViewScoreTwo.setImageResource(imageForChar(stringScore
					.charAt(1)));
		}

		if (stringScore.length() > 2) {
			mImageViewScoreThree.setVisibility(View.VISIBLE);
			mImageViewScoreThree.setImageResource(imageForChar(stringScore
					.charAt(2)));
		}

		if (stringScore.length() > 3) {
			mImageViewScoreFour.setVisibility(View.VISIBLE);
			mImageViewScoreFour.setImageResource(imageForChar(stringScore
					.charAt(3)));
		}

		if (stringScore.length() > 4) {
			mImageViewScoreFive.setVisibility(View.VISIBLE);
			mImageViewScoreFive.setImageResource(imageForChar(stringScore
					.charAt(4)));
		}

		if (stringScore.length() > 5) {
			mImageViewScoreSix.setVisibility(View.VISIBLE);
			mImageViewScoreSix.setImageResource(imageForChar(stringScore
					.charAt(5)));
		}
	}

	/**
	 * Any non-digit character, such as the minus sign of a negative score, keeps the initial 1
	 * image.
	 */
	private int imageForChar(char c) {
		int id = R.drawable.number_level_unlocked_btn_1;
		switch (c) {
		case '0':
			id = R.drawable.number_level_unlocked_btn_0;
			break;
		case '1':
			id = R.drawable.number_level_unlocked_btn_1;
			break;
		case '2':
			id = R.drawable.number_level_unlocked_btn_2;
			break;
		case '3':
			id = R.drawable.number_level_unlocked_btn_3;
			break;
		case '4':
			id = R.drawable.number_level_unlocked_btn_4;
			break;
		case '5':
			id = R.drawable.number_level_unlocked_btn_5;
			break;

		case '6':
			id = R.drawable.number_level_unlocked_btn_6;
			break;

		case '7':
			id = R.drawable.number_level_unlocked_btn_7;
			break;

		case '8':
			id = R.drawable.number_level_unlocked_btn_8;
			break;

		case '9':
			id = R.drawable.number_level_unlocked_btn_9;
			break;
		default:
			break;
		}

		return id;
	}

	/**
	 * Maps the level number to its badge image. 9 has no case of its own; it and any value not
	 * listed keep the initial 9 image.
	 */
	private int imageForInt(int c) {
		int id = R.drawable.number_level_unlocked_btn_9;
		switch (c) {
		case 0:
			id = R.drawable.number_level_unlocked_btn_0;
			break;
		case 1:
			id = R.drawable.number_level_unlocked_btn_1;
			break;
		case 2:
			id = R.drawable.number_level_unlocked_btn_2;
			break;
		case 3:
			id = R.drawable.number_level_unlocked_btn_3;
			break;
		case 4:
			id = R.drawable.number_level_unlocked_btn_4;
			break;
		case 5:
			id = R.drawable.number_level_unlocked_btn_5;
			break;

		case 6:
			id = R.drawable.number_level_unlocked_btn_6;
			break;

		case 7:
			id = R.drawable.number_level_unlocked_btn_7;
			break;

		case 8:
			id = R.drawable.number_level_unlocked_btn_8;
			break;

		case 10:
			id = R.drawable.number_level_unlocked_btn_10;
			break;

		case 11:
			id = R.drawable.number_level_unlocked_btn_11;
			break;
		case 12:
			id = R.drawable.number_level_unlocked_btn_12;
			break;
		case 13:
			id = R.drawable.number_level_unlocked_btn_13;
			break;
		case 14:
			id = R.drawable.number_level_unlocked_btn_14;
			break;
		case 15:
			id = R.drawable.number_level_unlocked_btn_15;
			break;

		case 16:
			id = R.drawable.number_level_unlocked_btn_16;
			break;

		case 17:
			id = R.drawable.number_level_unlocked_btn_17;
			break;

		case 18:
			id = R.drawable.number_level_unlocked_btn_18;
			break;
			
		case 19:
			id = R.drawable.number_level_unlocked_btn_19;
			break;
			
		case 20:
			id = R.drawable.number_level_unlocked_btn_20;
			break;
		default:
			break;
		}

		return id;
	}
}
