/*
 * Runs the end-of-game score screen. It shows the final score, opens a name-entry screen when the
 * extras carry a positive local record, merges the named record into the local high-score list,
 * saves that list to a private XML file and posts the score to a remote scoreboard. Worker threads
 * (RefreshScores, SaveLocalRecords, ReportScore) read or replace the shared localRecords and
 * topScores arrays, then message populateScores, which rebuilds the expandable list on the UI
 * thread. The red flag from the extras picks both the local file and the "RED"/"NO_RED" level.
 * Leaving the screen returns RESULT_OK with a string flag that tells the caller whether to start a
 * new game or resume.
 */
package com.talleto.bubblewrapgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.ads.AdSenseSpec;
import com.google.ads.GoogleAdView;
import com.talleto.bubblewrapgame.topscore.TopscoreAdapter;
import com.talleto.scoreboard.APIRecord;
import com.talleto.scoreboard.ScoreBoardAPI;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class TopScoresActivity extends Activity {
	static final String APIURL = "http://scores.example/scoreboard/api.php?";
	static final String APPID = "YOUR_APP_ID";

	/**
	 * SIM country ISO code, upper-cased; it is stored in every new record and sent with its
	 * report.
	 */
	String country;

	ScoreBoardAPI api;
	ExpandableListView expandableScores;
	Button playAgain, reset;
	TopscoreAdapter expandableAdapter;
	TextView finalScore;

	Bundle bundle = null;

	/**
	 * Both lists start as empty arrays, so the handler and getXml have something to read before
	 * the first refresh finishes.
	 */
	APIRecord[] localRecords = new APIRecord[0],
			topScores = new APIRecord[0];

	/**
	 * Volatile because SaveLocalRecords sets it on a worker thread while onDestroy polls it on the
	 * UI thread.
	 */
	volatile boolean saving = false;
	/**
	 * Value of KEY_LOCAL_RECORD from the extras, or -1 if absent; a positive value opens name
	 * entry, and the same value becomes the score of the new record.
	 */
	int record = 0;
	/**
	 * recordSubmitted stops a finished name entry from reopening, and enterNameShow stops a
	 * recreated activity from opening the name screen a second time.
	 */
	boolean recordSubmitted = false, enterNameShow = false;
	private boolean red;

	/**
	 * newGame and resumeGame both finish with RESULT_OK and differ only in the string "true" or
	 * "false" under RESULT_NEW_GAME.
	 */
	void newGame() {
		Intent intent = new Intent();
		intent.putExtra(BWGConstants.RESULT_NEW_GAME, "true");

		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	void resumeGame() {
		Intent intent = new Intent();
		intent.putExtra(BWGConstants.RESULT_NEW_GAME, "false");

		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// The device id has "00000" appended before it is passed to ScoreBoardAPI as the device
		// identifier.
		String deviceId = tManager.getDeviceId() + "00000";
		String deviceName = Build.DEVICE;
		
		// take care of country retrieval here
		country = tManager.getSimCountryIso().trim().toUpperCase();
		if (country == null) country = "";
		
		// One api instance serves every thread, both for XML conversion and for network calls.
		api = new ScoreBoardAPI(APIURL, deviceId, APPID, deviceName);

		setContentView(R.layout.topscores);
		
		GoogleAdView ad = (GoogleAdView) findViewById(R.id.ad);
		AdSenseSpec adSenseSpec =
			new AdSenseSpec("YOUR_PUBLISHER_ID") // TODO: replace with your Publisher Id
					.setCompanyName("Sample Studio")
					.setAppName("Bubble Wrap Game")
					.setKeywords("games free fun android apps")
					.setChannel("YOUR_CHANNEL_ID") // TODO: replace with your channel
					.setAdType(AdSenseSpec.AdType.TEXT_IMAGE);

		ad.showAds(adSenseSpec);
		
		// The extras are read on every creation, including recreation, because red and the local
		// record come only from them.
		bundle = getIntent().getExtras();
		red = bundle.getBoolean(BWGConstants.KEY_RED);

		expandableScores = (ExpandableListView) findViewById(R.id.expandable_scores);
		playAgain = (Button) findViewById(R.id.button_play_again);
		reset = (Button) findViewById(R.id.reset_local);

		finalScore = (TextView) findViewById(R.id.popped);

		playAgain.setOnClickListener(buttonListener);
		reset.setOnClickListener(buttonListener);

		int fScore = 0;
		// On first creation the final score comes from a string extra, and a missing or
		// non-numeric value leaves 0; on recreation the lists, score and flags come from
		// onSaveInstanceState, so saved lists show before the refresh ends.
		if (savedInstanceState == null) {
			try {
				fScore = Integer.parseInt(bundle.getString(BWGConstants.KEY_FINAL_SCORE));
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			recordSubmitted = bundle.getBoolean(BWGConstants.KEY_RECORD_SUBMITTED, false);
		}
		else {
			localRecords = ScoreBoardAPI.getScores(savedInstanceState.getString(BWGConstants.KEY_LOCAL_SCORE));
			topScores = ScoreBoardAPI.getScores(savedInstanceState.getString(BWGConstants.KEY_TOP_SCORE));
			fScore = savedInstanceState.getInt(BWGConstants.KEY_FINAL_SCORE);
			recordSubmitted = savedInstanceState.getBoolean(BWGConstants.KEY_RECORD_SUBMITTED, false);
			enterNameShow = savedInstanceState.getBoolean(BWGConstants.KEY_ENTER_NAME_SHOW, false);
		}
		
		finalScore.setText(fScore + "");

		record = bundle.getInt(BWGConstants.KEY_LOCAL_RECORD, -1);
		// Example: with record 5 and both flags false, the name screen opens with the same extras
		// and enterNameShow becomes true, so a recreation will not open it again.
		if (record > 0 && !recordSubmitted && !enterNameShow) {
			bundle.putInt(BWGConstants.KEY_LOCAL_RECORD, record);
			Intent intent = new Intent(this, EnterNameActivity.class);
			intent.putExtras(bundle);
			this.startActivityForResult(intent, BWGConstants.REQUEST_ENTER_NAME);

			enterNameShow = true;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case BWGConstants.REQUEST_ENTER_NAME:
			// Only RESULT_OK does anything; a cancelled name entry leaves the lists unchanged and
			// recordSubmitted false.
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<APIRecord> newRecords = new ArrayList<APIRecord>(GameActivity.MAX_LOCAL_RECORDS);

				// save the score with the name in the local scores file
				// then submit to the web for reporting or broadcasting the new
				// highscores.

				Bundle localBundle = data.getExtras();
				String displayName = localBundle.getString(BWGConstants.KEY_DISPLAY_NAME);
				// The new record keeps the entered name, the country, the level string and record
				// as its score; every other field is empty.
				APIRecord newRecord = new APIRecord("A", "", "", "", "", displayName, country, (red ? "RED" : "NO_RED"), "", record + ""),
						existing;
				boolean insertedNewRecord = false, endedLoop = false;

				// Inserts the new record before the first existing score that is lower or equal,
				// keeping descending order with the newest ahead of ties, and caps the list at
				// MAX_LOCAL_RECORDS; the i-- makes the loop visit that existing record again so it
				// follows. Example, max 3, scores 50,30,10, record 30: 50 is kept, the new 30 goes
				// in, the old 30 follows, and 10 is dropped.
				for (int i = 0; !endedLoop && i < localRecords.length; i++) {
					existing = localRecords[i];

					if (newRecords.size() < GameActivity.MAX_LOCAL_RECORDS) {
						if (Integer.parseInt(existing.score) <= record && !insertedNewRecord) {
							insertedNewRecord = true;
							i--;
							newRecords.add(newRecord);
						}
						else {
							if (newRecords.size() < GameActivity.MAX_LOCAL_RECORDS) newRecords.add(existing);
							else endedLoop = true;
						}
					}
					else endedLoop = true;
				}
				// When every existing score is higher, the new record goes last if room remains; a
				// full list of higher scores leaves it out locally, though it is still reported
				// below.
				if (!insertedNewRecord && newRecords.size() < GameActivity.MAX_LOCAL_RECORDS) newRecords.add(newRecord);

				localRecords = newRecords.toArray(GameActivity.APIRECORDARRAY);
				// Saving and reporting run on separate threads; the save ends with a redraw, and a
				// successful report schedules a delayed refresh.
				new SaveLocalRecords().start();
				new ReportScore(newRecord.displayName, newRecord.country, newRecord.level, newRecord.score, newRecord.scoresId, newRecord.createdTime).start();

				recordSubmitted = true;
			}
			break;
		}
	}

	/*
	 * Ensures that threads still saving to file are done before stopping the activity.
	 */
	@Override
	public void onDestroy() {
		// Blocks in 50 ms steps until the save thread clears saving; an interrupt stops the wait
		// early.
		super.onDestroy();

		try {
			while (saving) {
				Thread.sleep(50);
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Lists are kept as XML strings from getXml and parsed back by ScoreBoardAPI.getScores in
		// onCreate; the final score is read back from the TextView text.
		outState.putString(BWGConstants.KEY_LOCAL_SCORE, api.getXml(localRecords));
		outState.putString(BWGConstants.KEY_TOP_SCORE, api.getXml(topScores));
		outState.putInt(BWGConstants.KEY_FINAL_SCORE, Integer.parseInt(finalScore.getText().toString()));
		outState.putBoolean(BWGConstants.KEY_RECORD_SUBMITTED, recordSubmitted);
		outState.putBoolean(BWGConstants.KEY_ENTER_NAME_SHOW, enterNameShow);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Every start, including the return from the name screen, reloads the local file and the
		// server list.
		new RefreshScores().start();
	}

	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		// This screen hides the score and red items and shows resume.
		menu.findItem(R.id.menu_score).setVisible(false);
		menu.findItem(R.id.menu_resume).setVisible(true);
		menu.findItem(R.id.menu_red).setVisible(false);
		return true;
	}
	
	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_resume:
			resumeGame();
			break;
		case R.id.menu_about:
			showDialog(BWGConstants.DIALOG_ABOUT);
			break;
		case R.id.menu_new_game:
			newGame();
			break;
		}
		return true;
	}

	/*
	 * Creates the about screen, doesn't actually get shown until user clicks on about menu item.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		// Only DIALOG_ABOUT builds a dialog; any other id returns null.
		switch (id) {
			case BWGConstants.DIALOG_ABOUT:
				final Dialog dialog = new Dialog(this);

				dialog.setContentView(R.layout.about);
				dialog.setTitle("About");

				Button okButton = (Button) dialog.findViewById(R.id.about_ok);
				okButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				return dialog;

			default:
				break;
		}
		return null;
	}

	/*
	 * Watches all click events in this activity.
	 */
	View.OnClickListener buttonListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_play_again:
				newGame();
				break;
			case R.id.reset_local:
				new AlertDialog.Builder(TopScoresActivity.this)
						.setMessage("Do you want to reset the local scoreboard?")
						.setPositiveButton("Reset", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The file name must match the ones in SaveLocalRecords and
								// RefreshScores; the redraw with an empty list also disables the
								// reset button.
								deleteFile(red ? "bwglocal_red.xml" : "bwglocal_nored.xml");
								localRecords = new APIRecord[0];
								populateScores.sendEmptyMessage(-1);
							}
						})
						.setNegativeButton("Cancel", null)
						.show();
				break;
			}
		}
	};

	/*
	 * Simple class that writes out the local scores to a local file.
	 */
	class SaveLocalRecords extends Thread {

		public SaveLocalRecords() {}

		@Override
		public void run() {
			// Cleared in the finally block, so onDestroy stops waiting even when the write fails.
			saving = true;
			
			FileOutputStream fos = null;
			BufferedWriter writer = null;

			try {
				// MODE_PRIVATE replaces the file, and the whole current list is written each time.
				fos = openFileOutput(red ? "bwglocal_red.xml" : "bwglocal_nored.xml", MODE_PRIVATE);
				writer = new BufferedWriter(new OutputStreamWriter(fos));

				String xml = api.getXml(localRecords);
				writer.append(xml);
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					if (writer != null) writer.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (fos != null) fos.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				
				saving = false;

				// The handler was created on the UI thread, so this message from the worker is
				// handled there.
				populateScores.sendEmptyMessage(-1);
			}
		}
	}

	/*
	 * Class that retrieves the top 10 and local top 3 scores and adds them to the handler.
	 */
	class RefreshScores extends Thread {
		/**
		 * Milliseconds to wait before reading: 0 from onStart, 2500 after a score is posted.
		 */
		long delay = 0;

		public RefreshScores() {
		}
		public RefreshScores(long delay) {
			this.delay = delay;
		}

		@Override
		public void run() {
			try {
				try {
					Thread.sleep(delay);
				}
				catch (InterruptedException e) {
				}

				try {
					// A missing or unreadable local file gives an empty list without a redraw; the
					// redraw after the network fetch still shows it.
					FileInputStream fis = openFileInput(red ? "bwglocal_red.xml" : "bwglocal_nored.xml");
					localRecords = ScoreBoardAPI.getScores(fis);
					populateScores.sendEmptyMessage(-1);
				}
				catch (Exception e) {
					localRecords = new APIRecord[0];
				}

				// Fetches 10 scores for the current level with the "today" and "higher" arguments;
				// if this throws IOException, the previous topScores stay in place.
				topScores = api.getScores("10", (red ? "RED" : "NO_RED"), "today", "higher");
				populateScores.sendEmptyMessage(-1);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Thread that submits the highscore to the scoreboard server.
	 */
	class ReportScore extends Thread {
		String displayName, country, level, score, scoreType, createdTime;

		public ReportScore(String displayName, String country, String level, String score, String scoreType, String createdTime) {
			this.displayName = displayName;
			this.country = country;
			this.level = level;
			this.score = score;
			this.scoreType = scoreType;
			this.createdTime = createdTime;
		}

		@Override
		public void run() {
			try {
				// A successful post schedules a refresh 2.5 s later; a failure is only logged.
				api.postScore(displayName, country, level, score, scoreType, createdTime);
				new RefreshScores(2500).start();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Simple handler class that pushes the top 10 and local records to the expandable list view.
	 */
	Handler populateScores = new Handler() {
		// Builds a new adapter from both arrays on each message, expands the first group, and
		// enables reset only when local records exist.
		public void handleMessage(Message msg) {
			expandableAdapter = new TopscoreAdapter(TopScoresActivity.this, localRecords, topScores);
			expandableScores.setAdapter(expandableAdapter);
			expandableScores.expandGroup(0);
			
			reset.setEnabled(localRecords.length > 0);
		}
	};
}
