/*
 * Drives the paid edition's GameActivity under Robolectric. Each test builds the activity from an
 * intent that carries the challenge flag and the level. Bubbles are popped by touches sent to the
 * bubble container. The tests then check the score, the stored preferences, the activity started
 * next and the game's worker threads. Those threads run for real, so the tests poll with waitUntil
 * or run the main looper to deliver what the threads and pops have posted.
 */
package com.rentanor.android.paid.bubblewrapgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentanor.android.paid.R;
import com.talleto.bubblewrapgame.GameActivityTest;
import com.talleto.scoreboard.APIRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static com.talleto.bubblewrapgame.GameActivityTest.waitUntil;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PaidGameActivityTest {

	/**
	 * setup() takes the activity through create, start and resume before returning. Tests that
	 * later pause, destroy or recreate the activity keep the controller instead of just the
	 * activity.
	 */
	static ActivityController<GameActivity> setup(boolean challenge, int level) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra(GameActivity.EXTRA_IS_CHALLENGE, challenge)
				.putExtra(GameActivity.EXTRA_LEVEL, level);
		return Robolectric.buildActivity(GameActivity.class, intent).setup();
	}

	static GameActivity start(boolean challenge, int level) {
		return setup(challenge, level).get();
	}

	static void pop(GameActivity game, ImageView bubble) {
		// The touch goes to the container at the bubble's position rather than to the bubble, so
		// the container's own touch handling runs, as it would for a finger.
		GameActivityTest.touchThrough(game.bubbleContainer, bubble);
	}

	@Test
	public void popsScoreAndSomeShowABonusThatAddsItsPoints() throws InterruptedException {
		// Only some pops show a bonus, so up to five fresh sheets are tried. The first bonus found
		// ends the test, and five sheets without one fail it.
		for (int sheet = 0; sheet < 5; sheet++) {
			GameActivity game = start(false, 1);
			ImageView first = game.allBubbles.getFirst();
			pop(game, first);
			// A second touch on a bubble that is already popped must not count, which is why
			// hitCount is 1.
			pop(game, first);
			assertEquals(1, game.hitCount);
			// A popped bubble's drawable level fails isEvenLevel; a refilled bubble passes it
			// again, as the refill test below relies on.
			assertFalse(GameActivity.isEvenLevel(first.getDrawable().getLevel()));
			for (ImageView bubble : game.allBubbles.toArray(new ImageView[0])) {
				pop(game, bubble);
				// The bonus is the root layout's second child, and its text is the points with an
				// x: a text of x3 gives 3.
				if (game.rootLayout.getChildCount() > 1) {
					TextView bonus = (TextView) game.rootLayout.getChildAt(1);
					int points = Integer.parseInt(bonus.getText().toString().replace("x", ""));
					// Once the bonus view has gone, its points must be in the score: 7 hits with a
					// bonus of 3 must give a score of 10.
					waitUntil(() -> game.rootLayout.getChildCount() == 1);
					assertEquals(game.hitCount + points, game.score, 0.001);
					return;
				}
			}
		}
		fail("no bonus in five sheets");
	}

	@Test
	public void clearedChallengeStoresTopScoreUnlocksNextLevelAndShowsStars() {
		GameActivity game = start(true, 1);
		for (ImageView bubble : game.allBubbles.toArray(new ImageView[0])) {
			pop(game, bubble);
		}
		// Runs what the last pop posted, such as the end of the level, before the preferences and
		// the next intent are read.
		ShadowLooper.idleMainLooper();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(game);
		// The top-score key is the PREF_TOP_SCORE string with the level number appended, here 1.
		int top = prefs.getInt(game.getString(R.string.PREF_TOP_SCORE) + 1, 0);
		assertEquals(game.localRecord, top);
		// The stored score must be at least twice the bubble count, so a sheet of 40 bubbles needs
		// 80 or more.
		assertTrue(top >= 2 * game.allBubbles.size());
		// The default 1 is what a missing key reads as, so the 2 expected here must have been
		// written when level 1 was cleared.
		assertEquals(2, prefs.getInt(game.getString(R.string.PREF_MAX_LEVEL), 1));

		Intent score = Shadows.shadowOf(game).getNextStartedActivity();
		assertEquals(ScoreActivity.class.getName(), score.getComponent().getClassName());
		assertTrue(score.getBooleanExtra(ScoreActivity.isPassed, false));
		assertEquals(3, score.getIntExtra(ScoreActivity.starsScoreExtra, 0));
	}

	@Test
	public void theGridClearsAfterARestartOrARecreation() {
		// Level 1 refills nothing.
		GameActivity game = start(true, 1);
		pop(game, game.allBubbles.get(0));
		pop(game, game.allBubbles.get(1));
		// A new game after two pops must bring both bubbles back. The sheet then clears only when
		// bubble 0 is popped again as well.
		Shadows.shadowOf(game).clickMenuItem(R.id.menu_new_game);
		for (ImageView bubble : game.allBubbles.subList(1, game.allBubbles.size())) {
			pop(game, bubble);
		}
		ShadowLooper.idleMainLooper();
		// No score screen yet, because bubble 0 is whole again after the restart.
		assertNull(Shadows.shadowOf(game).peekNextStartedActivity());
		pop(game, game.allBubbles.get(0));
		ShadowLooper.idleMainLooper();
		assertEquals(ScoreActivity.class.getName(), Shadows.shadowOf(game).getNextStartedActivity().getComponent().getClassName());

		// A separate activity, recreated after one pop, must still reach the score screen once
		// every bubble in the recreated grid has been touched.
		ActivityController<GameActivity> controller = setup(true, 1);
		pop(controller.get(), controller.get().allBubbles.get(0));
		game = controller.recreate().get();
		for (ImageView bubble : game.allBubbles) {
			pop(game, bubble);
		}
		ShadowLooper.idleMainLooper();
		assertEquals(ScoreActivity.class.getName(), Shadows.shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRestartStartsTheLevelsClockAgainAndStopsTheOldThreads() throws InterruptedException {
		// Level 5 has 70 seconds.
		ActivityController<GameActivity> controller = setup(true, 5);
		GameActivity game = controller.get();
		// The bar is moved off its full value first, so only a restart can bring it back to 70.
		game.progressBar.setProgress(30);
		// The old threads are read before the restart, because the restart puts new ones in these
		// fields.
		Thread oldRefill = game.bubbleRefillThread, oldCountdown = game.countdownThread;
		Shadows.shadowOf(game).clickMenuItem(R.id.menu_new_game);
		// One second of drift is allowed, because the countdown thread keeps running while the
		// assertions execute.
		assertEquals(70, game.seconds, 1);
		assertEquals(70, game.progressBar.getMax());
		assertEquals(70, game.progressBar.getProgress(), 1);
		waitUntil(() -> !oldRefill.isAlive() && !oldCountdown.isAlive());
		assertFalse(oldRefill.isAlive() || oldCountdown.isAlive());

		Thread refill = game.bubbleRefillThread, countdown = game.countdownThread;
		// The lifecycle runs in the order the platform uses, and the new threads must also end by
		// the time destroy has run.
		controller.pause().stop().destroy();
		waitUntil(() -> !refill.isAlive() && !countdown.isAlive());
		assertFalse(refill.isAlive() || countdown.isAlive());
	}

	@Test
	public void everyBubbleTakenForRefillIsRestored() throws InterruptedException {
		GameActivity game = start(false, 1);
		// All but one, so the refills come tens of milliseconds apart and the sheet isn't cleared.
		int popped = game.allBubbles.size() - 1;
		for (ImageView bubble : game.allBubbles.subList(1, game.allBubbles.size())) {
			pop(game, bubble);
		}
		// The refill thread takes three before the main looper runs any of them.
		for (int wait = 0; wait < 100 && game.poppedBubbles.size() > popped - 3; wait++) {
			Thread.sleep(100);
		}
		// The pause comes first, then the sleep gives the refill thread time to post, and then
		// idleMainLooper runs the restores it posted.
		game.pauseGame();
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();

		int restored = 0;
		for (ImageView bubble : game.allBubbles) {
			boolean whole = GameActivity.isEvenLevel(bubble.getDrawable().getLevel());
			restored += whole ? 1 : 0;
			// Every bubble must be either whole or still listed as popped; a bubble taken off the
			// list but never restored fails here.
			assertTrue(whole || game.poppedBubbles.contains(bubble));
		}
		// More than three restored bubbles shows that the refills the thread posted were actually
		// run.
		assertTrue(restored > 3);
	}

	@Test
	public void timeUpShowsTheLevelAsFailed() throws InterruptedException {
		GameActivity game = start(true, 2);
		// With one second left, the countdown ends almost at once, and waitUntil allows it up to
		// ten seconds.
		game.seconds = 1;
		waitUntil(() -> Shadows.shadowOf(game).peekNextStartedActivity() != null);
		Intent score = Shadows.shadowOf(game).getNextStartedActivity();
		assertEquals(ScoreActivity.class.getName(), score.getComponent().getClassName());
		assertFalse(score.getBooleanExtra(ScoreActivity.isPassed, true));
		assertEquals(2, score.getIntExtra(ScoreActivity.passedLevelExtra, 0));
	}

	@Test
	public void pauseScreenResumesOrClosesTheGame() {
		// Each choice gets a fresh game, because the main-menu choice finishes the game it is
		// given.
		for (int choice : new int[] { R.id.menuResumeButton, R.id.menuMainButton }) {
			GameActivity game = start(false, 1);
			game.pauseButton.performClick();
			assertTrue(game.countdownThread.isPaused());
			Intent menu = Shadows.shadowOf(game).getNextStartedActivity();
			assertEquals(PauseDialogActivity.class.getName(), menu.getComponent().getClassName());

			// The pause screen is built from the exact intent the game started, and its result
			// code is handed back to the game as an activity result.
			Activity pause = Robolectric.buildActivity(PauseDialogActivity.class, menu).setup().get();
			pause.findViewById(choice).performClick();
			Shadows.shadowOf(game).receiveResult(menu, Shadows.shadowOf(pause).getResultCode(), null);

			boolean resumed = choice == R.id.menuResumeButton;
			assertEquals(resumed, !game.isFinishing());
			assertEquals(resumed, !game.countdownThread.isPaused());
		}
	}

	@Test
	public void storedLocalScoresAreLoaded() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A record with score 300 is written, in the XML that getXml produces, to
		// bwglocal_nored.xml before the game starts, so the game finds it while loading.
		APIRecord saved = new APIRecord("A", "", "", "", "", "Cy", "SE", "NO_RED", "", "300");
		try (FileOutputStream out = app.openFileOutput("bwglocal_nored.xml", Context.MODE_PRIVATE)) {
			out.write(new com.talleto.scoreboard.ScoreBoardAPI("u", "u", "a", "m").getXml(new APIRecord[] { saved }).getBytes("UTF-8"));
		}
		GameActivity game = start(false, 1);
		// The game fills savedEntries some time after setup, so the test polls for it.
		waitUntil(() -> game.savedEntries != null);
		assertEquals(1, game.savedEntries.length);
		assertEquals("Cy", game.savedEntries[0].displayName);
	}
}
