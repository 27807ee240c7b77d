package com.talleto.bubblewrapgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

	static Intent scoreIntent(int level, boolean passed, int stars, int score) {
		return new Intent(RuntimeEnvironment.getApplication(), ScoreActivity.class)
				.putExtra(ScoreActivity.PASSED_LEVEL_EXTRA, level)
				.putExtra(ScoreActivity.IS_PASSED, passed)
				.putExtra(ScoreActivity.STARS_SCORE_EXTRA, stars)
				.putExtra(ScoreActivity.LEVEL_SCORE_EXTRA, score);
	}

	static Intent clickAndGetNext(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	static int shownResource(View view) {
		return Shadows.shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void scoreScreenShowsTheLevelAndOffersContinueReplayAndLevels() {
		int[][] buttons = { { R.id.score_screen_button_continue, 4 }, { R.id.score_screen_button_reply, 3 } };
		for (int[] button : buttons) {
			Activity score = Robolectric.buildActivity(ScoreActivity.class, scoreIntent(3, true, 2, 120)).setup().get();
			assertEquals(R.drawable.number_level_unlocked_btn_3, shownResource(score.findViewById(R.id.imageButton1)));
			assertEquals(R.drawable.star_full, shownResource(score.findViewById(R.id.secondStarImageView)));
			assertEquals(R.drawable.star_empty, shownResource(score.findViewById(R.id.thirdStarImageView)));
			assertEquals(R.drawable.number_level_unlocked_btn_2, shownResource(score.findViewById(R.id.newHighScore2)));

			Intent next = clickAndGetNext(score, button[0]);
			assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(next.getBooleanExtra(GameActivity.EXTRA_IS_CHALLENGE, false));
			assertEquals(button[1], next.getIntExtra(GameActivity.EXTRA_LEVEL, 0));
			assertTrue(score.isFinishing());
		}
		Activity score = Robolectric.buildActivity(ScoreActivity.class, scoreIntent(3, true, 2, 120)).setup().get();
		assertEquals(LevelsActivity.class.getName(),
				clickAndGetNext(score, R.id.score_screen_button_levels).getComponent().getClassName());
	}

	@Test
	public void aFailedLevelOffersNoContinueAndShowsTheStoredHighScore() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt(RuntimeEnvironment.getApplication().getString(R.string.PREF_TOP_SCORE) + 5, 340).commit();
		Activity score = Robolectric.buildActivity(ScoreActivity.class, scoreIntent(5, false, 0, 90)).setup().get();
		assertEquals(View.VISIBLE, score.findViewById(R.id.score_screen_layout_footer_short).getVisibility());
		assertEquals(View.INVISIBLE, score.findViewById(R.id.score_screen_layout_footer).getVisibility());
		// The stored best, 340, follows its title as three digits.
		assertEquals(4, ((android.view.ViewGroup) score.findViewById(R.id.highScoreLayout)).getChildCount());

		Intent next = clickAndGetNext(score, R.id.score_screen_reply_short);
		assertEquals(5, next.getIntExtra(GameActivity.EXTRA_LEVEL, 0));
		score = Robolectric.buildActivity(ScoreActivity.class, scoreIntent(5, false, 0, 90)).setup().get();
		assertEquals(LevelsActivity.class.getName(),
				clickAndGetNext(score, R.id.score_screen_button_levels_short).getComponent().getClassName());
	}

	@Test
	public void levelsOpenUpToTheStoredMaximum() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt(RuntimeEnvironment.getApplication().getString(R.string.PREF_MAX_LEVEL), 3).commit();
		Activity levels = Robolectric.buildActivity(LevelsActivity.class).setup().get();
		assertEquals(View.VISIBLE, levels.findViewById(R.id.levelImg3).getVisibility());
		assertEquals(View.INVISIBLE, levels.findViewById(R.id.levelImg4).getVisibility());

		assertNull(clickAndGetNext(levels, R.id.levelBtn4));
		Intent next = clickAndGetNext(levels, R.id.levelBtn3);
		assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(3, next.getIntExtra(GameActivity.EXTRA_LEVEL, 0));
		assertTrue(next.getBooleanExtra(GameActivity.EXTRA_IS_CHALLENGE, false));

		levels = Robolectric.buildActivity(LevelsActivity.class).setup().get();
		assertEquals(MainScreen.class.getName(),
				clickAndGetNext(levels, R.id.levels_activity_button_main_menu).getComponent().getClassName());
	}

	@Test
	public void informationShowsTheCreditsAndGoesBackToTheMenu() {
		Activity info = Robolectric.buildActivity(InformationActivity.class).setup().get();
		assertEquals(info.getString(R.string.TEXT_CREDITS), ((TextView) info.findViewById(R.id.infoText)).getText().toString());
		assertEquals(MainScreen.class.getName(),
				clickAndGetNext(info, R.id.information_activity_button_main_menu).getComponent().getClassName());
		assertTrue(info.isFinishing());
	}

	@Test
	public void enteredNameComesBackAsOkOrOnBackAsCancelled() {
		Intent ask = new Intent(RuntimeEnvironment.getApplication(), EnterNameActivity.class)
				.putExtra(BWGConstants.KEY_LOCAL_RECORD, 150);
		Activity enter = Robolectric.buildActivity(EnterNameActivity.class, ask).setup().get();
		assertEquals("New local record: 150", enter.getTitle().toString());
		((EditText) enter.findViewById(R.id.enter_name)).setText("Ann");
		enter.findViewById(R.id.button_enter_name).performClick();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(enter).getResultCode());
		assertEquals("Ann", Shadows.shadowOf(enter).getResultIntent().getStringExtra(BWGConstants.KEY_DISPLAY_NAME));

		enter = Robolectric.buildActivity(EnterNameActivity.class, ask).setup().get();
		((EditText) enter.findViewById(R.id.enter_name)).setText("Bo");
		enter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		enter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(enter).getResultCode());
		assertEquals("Bo", Shadows.shadowOf(enter).getResultIntent().getStringExtra(BWGConstants.KEY_DISPLAY_NAME));
		assertTrue(enter.isFinishing());
	}
}
