/*
 * Checks the paid edition's main menu, score screen and top-scores screen. Each test clicks a view
 * and reads the intent the activity started, which Robolectric records instead of launching. It
 * then compares the target class and the extras. The top-scores test also needs a server started
 * for the test, and it reads the local score file the screen writes.
 */
package com.rentanor.android.paid.bubblewrapgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.rentanor.android.paid.R;
import com.talleto.bubblewrapgame.EnterNameActivity;
import com.talleto.bubblewrapgame.GameActivityTest;
import com.talleto.bubblewrapgame.LevelsActivity;
import com.talleto.bubblewrapgame.MainScreenTest;
import com.talleto.scoreboard.APIRecord;
import com.talleto.scoreboard.ScoreBoardAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PaidScreensTest {

	static Intent clickAndGetNext(Activity activity, int id) {
		// getNextStartedActivity returns null when the click started nothing, so callers that
		// dereference the result expect the click to start something.
		activity.findViewById(id).performClick();
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void mainMenuOpensLevelsAndFreePlayAndFlipsSound() {
		Activity menu = Robolectric.buildActivity(MainScreen.class).setup().get();
		assertEquals(LevelsActivity.class.getName(),
				clickAndGetNext(menu, R.id.main_screen_button_challenge).getComponent().getClassName());
		Intent free = clickAndGetNext(menu, R.id.main_screen_button_freeplay);
		assertEquals(GameActivity.class.getName(), free.getComponent().getClassName());
		assertFalse(free.getBooleanExtra(GameActivity.EXTRA_IS_CHALLENGE, true));

		menu.findViewById(R.id.main_screen_button_sound).performClick();
		// A missing PREF_SOUND key would read as the default true and fail, so the one click must
		// have written false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(menu).getBoolean(menu.getString(R.string.PREF_SOUND), true));
	}

	@Test
	public void cloudsStayAtTenWhenTheMenuIsResumed() {
		// Frames come from the looper as the clock moves on, so the clouds drift.
		ShadowChoreographer.setPaused(true);
		// Each frame moves the clock by 50 ms, so one second of looper time gives 20 frames.
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(50));
		ActivityController<MainScreen> controller = Robolectric.buildActivity(MainScreen.class).setup();
		MainScreenTest.assertCloudsStayAtTen(controller, controller.get().findViewById(R.id.main_screen_layout_clouds));
	}

	@Test
	public void scoreScreenOffersContinueReplayAndLevels() {
		// Each pair is a button id and the level the next game should get, with 0 meaning the
		// levels screen: after level 7 is passed, continue opens 8 and replay opens 7.
		int[][] buttons = { { R.id.score_screen_button_continue, 8 }, { R.id.score_screen_button_reply, 7 }, { R.id.score_screen_button_levels, 0 } };
		for (int[] button : buttons) {
			// A new score screen is built for each button, because every click finishes the screen
			// it is made on.
			Intent passed = new Intent(RuntimeEnvironment.getApplication(), ScoreActivity.class)
					.putExtra(ScoreActivity.passedLevelExtra, 7).putExtra(ScoreActivity.isPassed, true)
					.putExtra(ScoreActivity.starsScoreExtra, 1).putExtra(ScoreActivity.levelScoreExtra, 80);
			Activity score = Robolectric.buildActivity(ScoreActivity.class, passed).setup().get();
			Intent next = clickAndGetNext(score, button[0]);
			if (button[1] == 0) {
				assertEquals(LevelsActivity.class.getName(), next.getComponent().getClassName());
			} else {
				assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
				assertEquals(button[1], next.getIntExtra(GameActivity.EXTRA_LEVEL, 0));
			}
			assertTrue(score.isFinishing());
		}
	}

	@Test
	public void topScoresSaveANamedRecordLocallyAndPostIt() throws Exception {
		StandInServer server = StandInServer.startAsProxy();
		try {
			// A score of 180 with the red bubble on and not yet submitted: the screen first asks
			// for a name.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), TopScoresActivity.class)
					.putExtra("finalScore", "180").putExtra("localRecord", 180)
					.putExtra("redBubble", true).putExtra("recordSubmitted", false);
			TopScoresActivity screen = Robolectric.buildActivity(TopScoresActivity.class, intent).setup().get();
			Intent ask = Shadows.shadowOf(screen).getNextStartedActivity();
			assertEquals(EnterNameActivity.class.getName(), ask.getComponent().getClassName());
			// The name comes back as EnterNameActivity's result, as the platform would deliver it.
			Shadows.shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("displayName", "Flo"));
			// Saving and posting happen after the name arrives, so the test polls until group 1 of
			// the adapter has a row.
			GameActivityTest.waitUntil(() -> screen.scoresAdapter != null && screen.scoresAdapter.getChildrenCount(1) > 0);

			// redBubble is true, so the local copy is read from bwglocal_red.xml.
			APIRecord[] local = ScoreBoardAPI.getScores(screen.openFileInput("bwglocal_red.xml"));
			assertEquals("Flo", local[0].displayName);
			// Reading the scores back from the server shows that the post reached it with the name
			// and the score.
			APIRecord[] online = screen.scoreClient.getScores("10", "RED", "today", "higher");
			assertEquals("Flo", online[0].displayName);
			assertEquals("180", online[0].score);
			assertEquals("Flo", screen.scoresAdapter.getChild(1, 0).displayName);
		} finally {
			// Stopping the server in finally means a failed assertion can't leave it running for
			// the next test.
			server.stop();
		}
	}
}
