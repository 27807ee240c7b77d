package com.talleto.bubblewrapgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.talleto.bubblewrapgame.topscore.TopscoreAdapter;
import com.talleto.scoreboard.APIRecord;
import com.talleto.scoreboard.ScoreBoardAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TopScoresActivityTest {

	static final String LOCAL_FILE = "bwglocal_nored.xml";

	StandInServer server;
	ScoreBoardAPI api = new ScoreBoardAPI(TopScoresActivity.APIURL, "test", TopScoresActivity.APPID, "test");
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		server = StandInServer.startAsProxy();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		Shadows.shadowOf(phone).setSimCountryIso("fi");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static Intent topScores(int record) {
		return new Intent(RuntimeEnvironment.getApplication(), TopScoresActivity.class)
				.putExtra("finalScore", "" + record)
				.putExtra("localRecord", record)
				.putExtra("redBubble", false)
				.putExtra("recordSubmitted", false);
	}

	/** Opens the screen, answers its name request with the name, and waits for the saving, posting and refreshing. */
	static TopScoresActivity enterRecord(int record, String name) throws InterruptedException {
		TopScoresActivity screen = Robolectric.buildActivity(TopScoresActivity.class, topScores(record)).setup().get();
		Intent ask = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(EnterNameActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals(record, ask.getIntExtra(BWGConstants.KEY_LOCAL_RECORD, 0));
		Shadows.shadowOf(screen).receiveResult(ask, Activity.RESULT_OK,
				new Intent().putExtra(BWGConstants.KEY_DISPLAY_NAME, name));
		// Shown once the posted score has come back from the server.
		GameActivityTest.waitUntil(() -> screen.expandableAdapter != null && screen.expandableAdapter.getChildrenCount(1) > 0);
		return screen;
	}

	void writeLocalBoard(APIRecord... records) throws Exception {
		try (FileOutputStream out = app.openFileOutput(LOCAL_FILE, Context.MODE_PRIVATE)) {
			out.write(api.getXml(records).getBytes("UTF-8"));
		}
	}

	static APIRecord record(String name, int score) {
		return new APIRecord("A", "", "", "", "", name, "SE", "NO_RED", "", "" + score);
	}

	APIRecord[] localBoard() throws Exception {
		return ScoreBoardAPI.getScores(app.openFileInput(LOCAL_FILE));
	}

	@Test
	public void aNamedRecordIsSavedPostedAndShownInBothGroups() throws Exception {
		writeLocalBoard(record("Cy", 300), record("Di", 200));
		TopScoresActivity screen = enterRecord(250, "Ann & \"Bo\"");

		APIRecord[] local = localBoard();
		assertEquals(3, local.length);
		assertEquals("Cy", local[0].displayName);
		assertEquals("Ann & \"Bo\"", local[1].displayName);
		assertEquals("250", local[1].score);
		assertEquals("NO_RED", local[1].level);
		assertEquals("Di", local[2].displayName);

		APIRecord[] online = api.getScores("10", "NO_RED", "today", "higher");
		assertEquals(1, online.length);
		assertEquals("Ann & \"Bo\"", online[0].displayName);
		assertEquals("FI", online[0].country);

		TopscoreAdapter shown = screen.expandableAdapter;
		assertEquals("Ann & \"Bo\"", shown.getChild(0, 1).displayName);
		assertEquals("Ann & \"Bo\"", shown.getChild(1, 0).displayName);
		TextView country = (TextView) shown.getChildView(1, 0, false, null, null).findViewById(R.id.topscore_country_name);
		assertEquals("FINLAND", country.getText().toString());
		assertEquals("250", ((TextView) screen.findViewById(R.id.popped)).getText().toString());
	}

	@Test
	public void aRecordBelowThreeStoredOnesIsNotKeptLocally() throws Exception {
		writeLocalBoard(record("Cy", 300), record("Di", 200), record("Ed", 150));
		enterRecord(100, "Ann");
		APIRecord[] local = localBoard();
		assertEquals(3, local.length);
		assertEquals("Ed", local[2].displayName);
	}

	static void waitForThreads(Class<?> kind) throws InterruptedException {
		GameActivityTest.waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(kind::isInstance));
	}

	@Test
	public void theLocalBoardStaysWhenTheScoreboardCantBeReached() throws Exception {
		server.stop();
		writeLocalBoard(record("Rafa", 640), record("Lena", 560), record("Omar", 470));
		TopScoresActivity screen = Robolectric.buildActivity(TopScoresActivity.class, topScores(600)).setup().get();
		waitForThreads(TopScoresActivity.RefreshScores.class);
		ShadowLooper.idleMainLooper();
		assertEquals(3, screen.expandableAdapter.getChildrenCount(0));

		Shadows.shadowOf(screen).receiveResult(Shadows.shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(BWGConstants.KEY_DISPLAY_NAME, "Zoe"));
		waitForThreads(TopScoresActivity.SaveLocalRecords.class);
		assertThrows(IOException.class, () -> api.postScore("Zoe", "FI", "NO_RED", "600", "A", ""));
		APIRecord[] local = localBoard();
		assertEquals(3, local.length);
		assertEquals("Rafa", local[0].displayName);
		assertEquals("Zoe", local[1].displayName);
		assertEquals("Lena", local[2].displayName);
	}

	@Test
	public void resetEmptiesTheLocalBoard() throws Exception {
		writeLocalBoard(record("Cy", 300));
		TopScoresActivity screen = Robolectric.buildActivity(TopScoresActivity.class, topScores(0)).setup().get();
		GameActivityTest.waitUntil(() -> screen.expandableAdapter != null);
		assertEquals(1, screen.expandableAdapter.getChildrenCount(0));
		assertTrue(screen.reset.isEnabled());

		screen.reset.performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(app.getFilesDir(), LOCAL_FILE).exists());
		assertEquals(0, screen.expandableAdapter.getChildrenCount(0));
		assertFalse(screen.reset.isEnabled());
	}

	@Test
	public void menuResumesOrStartsANewGame() {
		for (int item : new int[] { R.id.menu_resume, R.id.menu_new_game }) {
			TopScoresActivity screen = Robolectric.buildActivity(TopScoresActivity.class, topScores(0)).setup().get();
			Shadows.shadowOf(screen).clickMenuItem(item);
			assertTrue(screen.isFinishing());
			assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
			assertEquals(item == R.id.menu_new_game ? "true" : "false",
					Shadows.shadowOf(screen).getResultIntent().getStringExtra("newGame"));
		}
	}

	@Test
	public void theGamePostsANamedScore() throws Exception {
		GameActivity game = GameActivityTest.start(false, 1).get();
		game.onActivityResult(BWGConstants.REQUEST_ENTER_NAME, Activity.RESULT_OK,
				new Intent().putExtra(BWGConstants.KEY_DISPLAY_NAME, "Bea"));
		GameActivityTest.waitUntil(() -> {
			try {
				return api.getScores("10", "NO_RED", "today", "higher").length > 0;
			} catch (java.io.IOException e) {
				return false;
			}
		});
		assertEquals("Bea", api.getScores("10", "NO_RED", "today", "higher")[0].displayName);
	}
}
