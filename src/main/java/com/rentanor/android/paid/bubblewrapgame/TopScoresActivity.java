/*
 * Shows the scoreboard after a game, combining this device's best scores with the day's top scores
 * from a remote score service, and hands the player's choice back to the caller as an activity
 * result. Local scores live in a private XML file whose name depends on the red-bubble mode, so
 * each mode keeps its own list. onStart starts ScoreLoadThread, which fills localScores and
 * topScores off the main thread and then posts to scoreHandler, which rebuilds the list on the
 * main thread. A new local record sends the player to EnterNameActivity first. onActivityResult
 * then merges the named record into the local list, saves it with ScoreSaveThread and posts it
 * with ScoreSubmitThread, which reloads the scores afterwards.
 */
package com.rentanor.android.paid.bubblewrapgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.rentanor.android.paid.R;
import com.talleto.bubblewrapgame.BWGConstants;
import com.talleto.bubblewrapgame.EnterNameActivity;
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
import java.util.List;

public class TopScoresActivity extends Activity {

	static final String SCOREBOARD_URL = "http://scores.example/scoreboard/api.php?";
	static final String GAME_ID = "YOUR_GAME_ID";

	/**
	 * Built in onCreate from the device id, game id and device name; every network call and every
	 * XML conversion goes through it.
	 */
	ScoreBoardAPI scoreClient;

	ExpandableListView scoresList;
	TopscoreAdapter scoresAdapter;
	TextView finalScoreView;
	Button playAgainButton;
	Button resetButton;
	Bundle extras = null;

	/**
	 * Both arrays are replaced as a whole by worker threads, never edited in place, and
	 * scoreHandler reads whatever array is current when it runs.
	 */
	APIRecord[] localScores = new APIRecord[0];
	APIRecord[] topScores = new APIRecord[0];
	/**
	 * Set and cleared by ScoreSaveThread; onDestroy polls it so the activity does not finish while
	 * the file is still being written.
	 */
	volatile boolean saving = false;

	/**
	 * The new best score passed in by the caller, or -1 if the extra is missing; only a value
	 * above 0 starts the name-entry flow.
	 */
	int localRecord = 0;
	String countryCode;
	boolean recordSubmitted = false;
	//Do not show the ENTER NAME screen multiple times for the same high score
	boolean enterNameShown = false;

	static final int ENTER_NAME_REQUEST = BWGConstants.REQUEST_ENTER_NAME;
	private boolean redBubble;

	/**
	 * Both exits return RESULT_OK and differ only in the string flag "false" or "true", which
	 * tells the caller whether to start a new game.
	 */
	void resumeGame() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(BWGConstants.RESULT_NEW_GAME, "false");
		setResult(RESULT_OK,returnIntent);
		finish();
	}

	void startNewGame() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra(BWGConstants.RESULT_NEW_GAME, "true");
		setResult(RESULT_OK,returnIntent);
		finish();    	
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {

			case R.id.button_play_again:
				startNewGame();
				break;

			case R.id.reset_local:
				AlertDialog.Builder dialog = new AlertDialog.Builder(TopScoresActivity.this)
				.setMessage("Do you want to reset the local scoreboard?")
				.setPositiveButton("Reset", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the current mode's file is deleted, so the other mode's list is
						// kept; the handler message then redraws the list and disables the reset
						// button.
						deleteFile(TopScoresActivity.this.redBubble ? "bwglocal_red.xml" : "bwglocal_nored.xml");
						TopScoresActivity.this.localScores = new APIRecord[0];
						TopScoresActivity.this.scoreHandler.sendEmptyMessage(-1);
					}
				})
				.setNegativeButton("Cancel", null);
				dialog.show();
				break;

			default:
				break;
			}
		} 
	};

	@SuppressWarnings("deprecation")
	Handler scoreHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Ignores the message contents: every message, whatever its code, rebuilds the adapter
			// from the current arrays, and the first group is expanded each time.
			scoresAdapter = new TopscoreAdapter(TopScoresActivity.this, TopScoresActivity.this.localScores, TopScoresActivity.this.topScores);
			scoresList.setAdapter(scoresAdapter);
			scoresList.expandGroup(0);	

			TopScoresActivity.this.resetButton.setEnabled(TopScoresActivity.this.localScores.length > 0);
		};
	};

	@Override
	public void onDestroy() { 
		super.onDestroy();

		try {
			// Waits on the calling thread in 50 ms steps until the save thread clears the flag in
			// its finally block.
			while (this.saving) {
				Thread.sleep(50);	
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) { 

		if ((requestCode == ENTER_NAME_REQUEST) && (resultCode == RESULT_OK)) {

			Bundle unpackBundle = intent.getExtras();
			String displayName = unpackBundle.getString(BWGConstants.KEY_DISPLAY_NAME);

			//Update the local scores list
			List<APIRecord> newScores = new ArrayList<APIRecord>(GameActivity.MAX_LOCAL_RECORDS);

			APIRecord localRecordScore = 
					new APIRecord("A", "", "", "", "",
							displayName,
							TopScoresActivity.this.countryCode,
							TopScoresActivity.this.redBubble ? "RED" : "NO_RED",
									"",
									TopScoresActivity.this.localRecord + ""
							);

			boolean inserted = false;
			// Builds a new descending list capped at MAX_LOCAL_RECORDS. Example with scores 90,
			// 70, 40 and a record of 80: 90 is kept, 70 is not higher, so 80 goes in and i--
			// visits 70 again, which is then added, giving 90, 80, 70, 40. An old score equal to
			// the record ends up below the new entry.
			for (int i = 0; (i < this.localScores.length) && (newScores.size() < GameActivity.MAX_LOCAL_RECORDS) ; i++) {				
				APIRecord sc = this.localScores[i]; 
				if (Integer.parseInt(sc.score) > this.localRecord) {

					newScores.add(sc);

				} else if (!inserted) {

					inserted = true;
					newScores.add(localRecordScore);
					i--; //we need to go through this entry again

				} else if (newScores.size() < GameActivity.MAX_LOCAL_RECORDS) {

					newScores.add(sc);
				}
			}

			// Handles an empty list or a list whose scores are all higher. If the list is already
			// full of higher scores, the record is left out locally but is still submitted below.
			if (!inserted && newScores.size() < GameActivity.MAX_LOCAL_RECORDS) {

				//Just add the new entry
				newScores.add(localRecordScore);
			}

			//Update
			this.localScores = newScores.toArray(GameActivity.EMPTY_ENTRIES);

			//Make sure this is saved - launch in another thread
			new ScoreSaveThread().start();
			// The new record's fields go to the submit thread by position, so the order here must
			// match the order of postScore's parameters.
			new ScoreSubmitThread(localRecordScore.displayName, localRecordScore.country, localRecordScore.level, 
					localRecordScore.score, localRecordScore.scoresId, localRecordScore.createdTime).start();

			//Mark the record as submitted
			this.recordSubmitted = true;
		} 
	}



	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// The fixed suffix is added to the Android id before the value is used as the client's
		// unique id.
		String uniqueId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID) + "00000";    	
		String deviceName = android.os.Build.DEVICE;

		this.countryCode = tm.getSimCountryIso().trim().toUpperCase();
		this.countryCode = this.countryCode == null ? "" : this.countryCode;

		this.scoreClient = new ScoreBoardAPI(SCOREBOARD_URL, uniqueId, GAME_ID, deviceName);    

		setContentView(R.layout.topscores);

		extras = this.getIntent().getExtras();
		this.redBubble = extras.getBoolean(BWGConstants.KEY_RED);

		this.scoresList = (ExpandableListView) this.findViewById(R.id.expandable_scores);
		this.playAgainButton = (Button) this.findViewById(R.id.button_play_again);   	
		this.resetButton = (Button) this.findViewById(R.id.reset_local);
		this.finalScoreView = (TextView) this.findViewById(R.id.popped);

		this.playAgainButton.setOnClickListener(this.clickListener);
		this.resetButton.setOnClickListener(this.clickListener);

		int finalScore = 0;
		// On a first launch the final score comes from the intent as a string, and a parse failure
		// leaves it at 0. On re-creation both lists are rebuilt from the XML saved in
		// onSaveInstanceState, so they show before the reload finishes.
		if (savedInstanceState == null) {

			try {
				finalScore = Integer.parseInt(extras.getString(BWGConstants.KEY_FINAL_SCORE));
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.recordSubmitted = extras.getBoolean(BWGConstants.KEY_RECORD_SUBMITTED, false);

		} else {

			this.localScores = ScoreBoardAPI.getScores(savedInstanceState.getString(BWGConstants.KEY_LOCAL_SCORE)); 
			this.topScores = ScoreBoardAPI.getScores(savedInstanceState.getString(BWGConstants.KEY_TOP_SCORE));  	 		
			finalScore = savedInstanceState.getInt(BWGConstants.KEY_FINAL_SCORE); 
			this.recordSubmitted = savedInstanceState.getBoolean(BWGConstants.KEY_RECORD_SUBMITTED, false);
			this.enterNameShown = savedInstanceState.getBoolean(BWGConstants.KEY_ENTER_NAME_SHOW, false);
		}

		this.finalScoreView.setText(finalScore + "");
		// Read from the intent extras in both cases, because the saved state does not store it.
		this.localRecord = extras.getInt(BWGConstants.KEY_LOCAL_RECORD, -1);

		// enterNameShown survives re-creation, so after a rotation the name screen is not opened a
		// second time while it is still pending.
		if ((this.localRecord > 0) && !this.recordSubmitted && !this.enterNameShown) {

			//There is a new record that is not yet submitted - we need to have a name entered for this new record
			extras.putInt(BWGConstants.KEY_LOCAL_RECORD, this.localRecord);
			Intent toEnterName = new Intent(this, EnterNameActivity.class);
			// The whole extras bundle, including the record, is forwarded to the name screen.
			toEnterName.putExtras(extras);
			startActivityForResult(toEnterName, ENTER_NAME_REQUEST);

			this.enterNameShown = true;
		}

		//Go back to the onStart to launch scoreboard threads
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		// Hides the score and red-mode items on this screen and shows resume, which leads back
		// through resumeGame.
		menu.findItem(R.id.menu_score).setVisible(false);
		menu.findItem(R.id.menu_resume).setVisible(true);
		menu.findItem(R.id.menu_red).setVisible(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	 
		switch (item.getItemId()) {
		case R.id.menu_resume:
			resumeGame();
			break;
		case R.id.menu_new_game:
			startNewGame();
			break;
		case R.id.menu_about:
			showDialog(BWGConstants.DIALOG_ABOUT);			
			break;
		}
		return true;
	}

	@Override
	public Dialog onCreateDialog(int id) {

		// Only the about dialog is built here.
		if (id != BWGConstants.DIALOG_ABOUT) {
			return null;
		}

		// Build and return the about dialog 
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.about);
		dialog.setTitle("About");

		Button okButton = (Button) dialog.findViewById(R.id.about_ok); 
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();     
			}
		});

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		savedInstanceState.putString(BWGConstants.KEY_LOCAL_SCORE, this.scoreClient.getXml(this.localScores)); 
		savedInstanceState.putString(BWGConstants.KEY_TOP_SCORE, this.scoreClient.getXml(this.topScores)); 
		// Reads the score back from the view, which onCreate always fills with an int written as
		// text.
		savedInstanceState.putInt(BWGConstants.KEY_FINAL_SCORE, Integer.parseInt(this.finalScoreView.getText().toString()));
		savedInstanceState.putBoolean(BWGConstants.KEY_RECORD_SUBMITTED, this.recordSubmitted);
		savedInstanceState.putBoolean(BWGConstants.KEY_ENTER_NAME_SHOW, this.enterNameShown);
	}

	@Override
	public void onStart() {
		super.onStart();

		//Launch scoreboard threads
		ScoreLoadThread t = new ScoreLoadThread();
		// Runs on every start, including a return from the name screen, so the lists are refreshed
		// each time the activity becomes visible.
		t.start();  	
	}

	class ScoreLoadThread extends Thread {

		/**
		 * Zero for the normal load; the submit thread passes 2500 ms so the reload happens after
		 * the new score has been posted.
		 */
		long delayMillis = 0;

		public ScoreLoadThread() {}
		public ScoreLoadThread(long initialDelay) {
			this.delayMillis = initialDelay;
		}

		@Override
		public void run() {
			try {

				try { 
					Thread.sleep(this.delayMillis);
				} catch (InterruptedException e) { 
				}  			

				//Load in the previous records
				try {
					// If the file is missing or cannot be parsed, the local list becomes empty and
					// no redraw is sent here; the redraw after the network fetch still shows it.
					FileInputStream localIS = 
							TopScoresActivity.this.openFileInput(TopScoresActivity.this.redBubble ? "bwglocal_red.xml" : "bwglocal_nored.xml");
					TopScoresActivity.this.localScores = ScoreBoardAPI.getScores(localIS);
					TopScoresActivity.this.scoreHandler.sendEmptyMessage(-1);
				} catch (Exception e) {
					TopScoresActivity.this.localScores = new APIRecord[0];
				}

				// Fetch today's top 10 scores.
				TopScoresActivity.this.topScores = TopScoresActivity.this.scoreClient.getScores("10", TopScoresActivity.this.redBubble ? "RED" : "NO_RED",
						"today", "higher");
				TopScoresActivity.this.scoreHandler.sendEmptyMessage(-1); 

			} catch (IOException e) {

				e.printStackTrace();				
			}  
		}
	};

	class ScoreSubmitThread extends Thread {

		String playerName;
		String countryCode;
		String colorMode;
		String score;
		String scoreType;
		String createdTime;

		public ScoreSubmitThread(String playerName, String countryCode, String colorMode, 
				String score, String scoreType, String createdTime) {
			this.playerName = playerName;
			this.countryCode = countryCode;
			this.colorMode = colorMode;
			this.score = score;
			this.scoreType = scoreType; 
			this.createdTime = createdTime; 
		}  	

		@Override
		public void run() {
			try {
				// Blocks this worker until the post completes; the reload only starts if no
				// IOException is thrown.
				TopScoresActivity.this.scoreClient.postScore(this.playerName, this.countryCode,
						this.colorMode, this.score, this.scoreType, this.createdTime);
				//Now reload the scores - after a 2.5sec delay
				ScoreLoadThread t = new ScoreLoadThread(2500l);
				t.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	class ScoreSaveThread extends Thread {

		@Override
		public void run() {

			TopScoresActivity.this.saving = true;
			FileOutputStream localOS = null;
			BufferedWriter writer = null;

			try {		   	
				// MODE_PRIVATE replaces the whole file with the current list.
				localOS = TopScoresActivity.this.openFileOutput(TopScoresActivity.this.redBubble ? "bwglocal_red.xml" : "bwglocal_nored.xml", MODE_PRIVATE);
				writer = new BufferedWriter(new OutputStreamWriter(localOS));
				writer.append(TopScoresActivity.this.scoreClient.getXml(TopScoresActivity.this.localScores));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();    	  
			} catch (Exception e) {
				e.printStackTrace();    	  
			} finally {
				try {
					// The writer is closed before the stream so the buffered XML is flushed into
					// the file first.
					if (writer != null) writer.close(); 
				} catch (IOException e) {
					e.printStackTrace();	
				}
				try {
					if (localOS != null) localOS.close(); 
				} catch (IOException e) {
					e.printStackTrace();	
				}
				TopScoresActivity.this.saving = false;
			}

			// Redraws after every save attempt, successful or not, which also updates the reset
			// button's state.
			TopScoresActivity.this.scoreHandler.sendEmptyMessage(-1); 
		}
	}
}
