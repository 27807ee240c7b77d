/*
 * Tests AppFeedsActivity with a server that is started before each test and stopped after it. The
 * screen's loading thread fetches the feed, and the list gets its adapter only after that
 * succeeds. open() waits for that adapter. The tests then check the titles, an image, the link a
 * tapped row opens, the contest dialog's mail intent and the start-game button.
 */
package com.talleto.appfeeds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talleto.bubblewrapgame.GameActivity;
import com.talleto.bubblewrapgame.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;


import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppFeedsActivityTest {

	StandInServer server;
	AppFeedsActivity screen;

	@Before
	public void startServer() throws Exception {
		server = StandInServer.startAsProxy();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Opens the screen and gives its loading thread time to finish. */
	void open() throws InterruptedException {
		screen = Robolectric.buildActivity(AppFeedsActivity.class).setup().get();
		// Up to 50 rounds of 100 ms, about five seconds, each one running what the loading thread
		// posted. The loop stops early once an adapter is set, and when the feed never loads it
		// just ends with the adapter still null.
		for (int wait = 0; wait < 50 && screen.listView.getAdapter() == null; wait++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void listsTheFeedsGamesAndOpensTheTappedOnesLink() throws Exception {
		open();
		ListAdapter games = screen.listView.getAdapter();
		assertNotNull(games);
		String[] titles = new String[games.getCount()];
		for (int i = 0; i < titles.length; i++) {
			// A null convertView makes the adapter inflate and bind a fresh row, so the title is
			// read just as the list would show it.
			TextView title = (TextView) games.getView(i, null, screen.listView).findViewById(R.id.app_feed_item_title);
			titles[i] = title.getText().toString();
		}
		assertArrayEquals(new String[] { "Bubble Wrap", "Balloon Pop", "Cloud Hopper" }, titles);
		// getBitmap fetches the image during this call if it hasn't been loaded yet, so the image
		// must be reachable as well.
		assertNotNull(((AppFeedsRecord) games.getItem(1)).getBitmap());

		// Position 1 is the second game, and its link must be opened with a view intent.
		screen.listView.performItemClick(null, 1, 1);
		Intent opened = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://feeds.example/games/balloon-pop", opened.getDataString());
	}

	@Test
	public void anUnreachableFeedLeavesTheListEmpty() throws Exception {
		// The server is stopped before the screen opens, so the feed can't load and no adapter is
		// ever set.
		server.stop();
		open();
		assertNull(screen.listView.getAdapter());
	}

	@Test
	public void startGameAndTheContestButtonStartTheirIntents() throws Exception {
		open();
		// The contest dialog is already showing once the screen has opened, and its positive
		// button must start a send intent.
		AlertDialog contest = ShadowAlertDialog.getLatestAlertDialog();
		contest.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent mail = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "contest@game-contest.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		screen.findViewById(R.id.start_game).performClick();
		assertEquals(GameActivity.class.getName(), Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
