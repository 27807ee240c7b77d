/*
 * Tests the base GameActivity under Robolectric. There are two ways to pop: pop sends the touch to
 * the bubble itself, and touchThrough sends it to the container at the bubble's position. The paid
 * tests reuse touchThrough and waitUntil. Tests that depend on the game's threads poll with
 * waitUntil, and the others run the main looper once.
 */
package com.talleto.bubblewrapgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	static ActivityController<GameActivity> start(boolean challenge, int level) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra(GameActivity.EXTRA_IS_CHALLENGE, challenge)
				.putExtra(GameActivity.EXTRA_LEVEL, level);
		return Robolectric.buildActivity(GameActivity.class, intent).setup();
	}

	static void pop(ImageView bubble) {
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (5, 5) in the bubble's own coordinates, with no up event
		// afterwards, so the test relies on the down alone popping the bubble.
		bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
	}

	/** Touches the bubble through the container, as a finger would, so it sees the pops the bubble leaves. */
	public static void touchThrough(LinearLayout container, ImageView bubble) {
		// Assumes each bubble sits in a column LinearLayout directly inside the container.
		LinearLayout column = (LinearLayout) bubble.getParent();
		long now = SystemClock.uptimeMillis();
		// Container coordinates are the column's offset plus the bubble's offset inside the column
		// plus 5. A column at left 100 and top 0, holding a bubble at left 0 and top 60, gives
		// (105, 65).
		container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				column.getLeft() + bubble.getLeft() + 5, column.getTop() + bubble.getTop() + 5, 0));
	}

	static ImageView bubble(GameActivity game, int column, int row) {
		// The column index selects the container's child, and the row index selects the bubble
		// within that column.
		return (ImageView) ((LinearLayout) game.container.getChildAt(column)).getChildAt(row);
	}

	/** Lets the screen's own threads work and runs what they post, until done or ten seconds pass. */
	public static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// At most 100 rounds of 100 ms. It returns quietly on timeout, so callers assert the
		// condition again afterwards.
		for (int wait = 0; wait < 100 && !done.getAsBoolean(); wait++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void freePlayPopScoresCountsAndVibrates() {
		GameActivity game = start(false, 1).get();
		assertTrue(game.allBubbles.size() > 10);
		ImageView bubble = bubble(game, 0, 0);

		pop(bubble);
		// A second touch on a bubble that is already popped must not add a hit.
		pop(bubble);

		assertEquals(1, game.hitBubbles);
		assertTrue(game.scoreCount >= 1.0);
		assertFalse(GameActivity.isUp(bubble.getDrawable().getLevel()));
		// Each pop must request a 30 ms vibration.
		assertEquals(30, ((ShadowVibrator) Shadows.shadowOf(game.vibrator)).getMilliseconds());
	}

	@Test
	public void somePopsShowABonusStarThatAddsItsPoints() throws InterruptedException {
		// Only some pops show a star, so up to five fresh sheets are tried before the test fails.
		for (int game = 0; game < 5; game++) {
			GameActivity activity = start(false, 1).get();
			for (ImageView bubble : activity.allBubbles.toArray(new ImageView[0])) {
				touchThrough(activity.container, bubble);
				// containerRelative holds one child until a star is added as its second.
				if (activity.containerRelative.getChildCount() > 1) {
					TextView star = (TextView) activity.containerRelative.getChildAt(1);
					int extra = Integer.parseInt(star.getText().toString().replace("x", ""));
					waitUntil(() -> activity.containerRelative.getChildCount() == 1);
					assertEquals(1, activity.containerRelative.getChildCount());
					assertEquals(activity.hitBubbles + extra, activity.scoreCount, 0.001);
					return;
				}
			}
		}
		fail("no bonus star in five sheets");
	}

	@Test
	public void poppedBubblesRefillInFreePlay() throws InterruptedException {
		GameActivity game = start(false, 1).get();
		ImageView bubble = bubble(game, 0, 0);
		pop(bubble);
		// In free play a popped bubble comes back up, and the refill thread gets up to ten seconds
		// to do it.
		waitUntil(() -> GameActivity.isUp(bubble.getDrawable().getLevel()));
		assertTrue(GameActivity.isUp(bubble.getDrawable().getLevel()));
	}

	@Test
	public void everyBubbleTakenForRefillIsRestored() throws InterruptedException {
		GameActivity game = start(false, 1).get();
		// All but one, so the refills come tens of milliseconds apart and the sheet isn't cleared.
		int popped = game.allBubbles.size() - 1;
		for (ImageView bubble : game.allBubbles.subList(1, game.allBubbles.size())) {
			pop(bubble);
		}
		// The refill thread takes three before the main looper runs any of them.
		for (int wait = 0; wait < 100 && game.popped.size() > popped - 3; wait++) {
			Thread.sleep(100);
		}
		game.pauseGame();
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();

		int restored = 0;
		for (ImageView bubble : game.allBubbles) {
			boolean up = GameActivity.isUp(bubble.getDrawable().getLevel());
			restored += up ? 1 : 0;
			// A bubble still down must still be listed in popped; otherwise the take lost it.
			assertTrue(up || game.popped.contains(bubble));
		}
		assertTrue(restored > 3);
	}

	@Test
	public void aNewGameOrLeavingStopsTheOldThreads() throws InterruptedException {
		ActivityController<GameActivity> controller = start(false, 1);
		GameActivity game = controller.get();
		// The old threads are read before the new game, because the new game puts fresh ones in
		// these fields.
		Thread oldRefill = game.recoverBubbles, oldCountdown = game.secondsCount;
		Shadows.shadowOf(game).clickMenuItem(R.id.menu_new_game);
		waitUntil(() -> !oldRefill.isAlive() && !oldCountdown.isAlive());
		assertFalse(oldRefill.isAlive() || oldCountdown.isAlive());
		// The new game must have started threads of its own, and they must be alive.
		assertTrue(game.recoverBubbles.isAlive() && game.secondsCount.isAlive());

		Thread refill = game.recoverBubbles, countdown = game.secondsCount;
		controller.pause().stop().destroy();
		waitUntil(() -> !refill.isAlive() && !countdown.isAlive());
		assertFalse(refill.isAlive() || countdown.isAlive());
	}

	@Test
	public void aNewChallengeGameStartsTheLevelsClockAgain() {
		// Level 5 has 90 seconds.
		GameActivity game = start(true, 5).get();
		// Moving the bar first means only the restart can bring it back to 90.
		game.progress.setProgress(30);
		Shadows.shadowOf(game).clickMenuItem(R.id.menu_new_game);
		assertEquals(90, game.seconds, 1);
		assertEquals(90, game.progress.getMax());
		assertEquals(90, game.progress.getProgress(), 1);
	}

	@Test
	public void stateSurvivesRecreation() {
		// Level 1 refills nothing, so the popped bubble stays popped.
		ActivityController<GameActivity> controller = start(true, 1);
		pop(bubble(controller.get(), 1, 1));
		// One second of drift is allowed, because the countdown thread keeps running during the
		// recreation.
		int seconds = controller.get().seconds;
		GameActivity game = controller.recreate().get();
		assertEquals(1, game.hitBubbles);
		assertEquals(seconds, game.seconds, 1);
		assertFalse(GameActivity.isUp(bubble(game, 1, 1).getDrawable().getLevel()));
		// The restored popped list must hold the recreated activity's view, not the one from
		// before the recreation.
		assertTrue(game.popped.contains(bubble(game, 1, 1)));
	}

	@Test
	public void pauseScreenResumesOrClosesTheGame() {
		for (int choice : new int[] { R.id.menuResumeButton, R.id.menuMainButton }) {
			GameActivity game = start(false, 1).get();
			game.pauseButton.performClick();
			assertTrue(game.secondsCount.isPaused());
			Intent menu = Shadows.shadowOf(game).getNextStartedActivity();

			Activity pause = Robolectric.buildActivity(PauseDialogActivity.class, menu).setup().get();
			pause.findViewById(choice).performClick();
			// Both choices must finish the pause screen.
			assertTrue(pause.isFinishing());
			Shadows.shadowOf(game).receiveResult(menu, Shadows.shadowOf(pause).getResultCode(), null);

			boolean resumed = choice == R.id.menuResumeButton;
			assertEquals(resumed, !game.isFinishing());
			assertEquals(resumed, !game.secondsCount.isPaused());
		}
	}

	@Test
	public void clearedChallengeStoresTopScoreUnlocksNextLevelAndShowsStars() {
		GameActivity game = start(true, 1).get();
		for (ImageView bubble : game.allBubbles.toArray(new ImageView[0])) {
			pop(bubble);
		}
		ShadowLooper.idleMainLooper();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(game);
		int top = prefs.getInt(game.getString(R.string.PREF_TOP_SCORE) + 1, 0);
		assertEquals(game.record, top);
		assertTrue(top >= 2 * game.allBubbles.size());
		assertEquals(2, prefs.getInt(game.getString(R.string.PREF_MAX_LEVEL), 1));

		Intent score = Shadows.shadowOf(game).getNextStartedActivity();
		assertEquals(ScoreActivity.class.getName(), score.getComponent().getClassName());
		assertTrue(score.getBooleanExtra(ScoreActivity.IS_PASSED, false));
		assertEquals(3, score.getIntExtra(ScoreActivity.STARS_SCORE_EXTRA, 0));
		// The score screen is given the same score that was stored as the level's top score.
		assertEquals(top, score.getIntExtra(ScoreActivity.LEVEL_SCORE_EXTRA, 0));
		assertTrue(game.isFinishing());
	}

	@Test
	public void lastLevelClearedUnlocksNothingMore() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit() writes synchronously, so the game reads max level 20 as soon as it starts.
		prefs.edit().putInt(RuntimeEnvironment.getApplication().getString(R.string.PREF_MAX_LEVEL), 20).commit();
		GameActivity game = start(true, 20).get();
		for (ImageView bubble : game.allBubbles.toArray(new ImageView[0])) {
			pop(bubble);
		}
		// Clearing level 20 must leave the max level at 20 rather than raising it to 21.
		assertEquals(20, prefs.getInt(game.getString(R.string.PREF_MAX_LEVEL), 1));
	}

	@Test
	public void timeUpShowsTheLevelAsFailed() throws InterruptedException {
		GameActivity game = start(true, 2).get();
		// Even with one bubble popped, running out of time fails the level with zero stars and
		// stores nothing under level 2's top-score key.
		pop(bubble(game, 0, 0));
		game.seconds = 1;
		waitUntil(() -> Shadows.shadowOf(game).peekNextStartedActivity() != null);

		Intent score = Shadows.shadowOf(game).getNextStartedActivity();
		assertEquals(ScoreActivity.class.getName(), score.getComponent().getClassName());
		assertFalse(score.getBooleanExtra(ScoreActivity.IS_PASSED, true));
		assertEquals(0, score.getIntExtra(ScoreActivity.STARS_SCORE_EXTRA, -1));
		assertEquals(2, score.getIntExtra(ScoreActivity.PASSED_LEVEL_EXTRA, 0));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(game).getInt(game.getString(R.string.PREF_TOP_SCORE) + 2, 0));
	}
}
