/*
 * Shows the game_menu layout without a title bar and returns the player's choice to the activity
 * that started it. Resume finishes with RESULT_RESUME (11) and Main Menu finishes with
 * RESULT_MAIN_MENU (12).
 */
package com.talleto.bubblewrapgame;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class PauseDialogActivity extends Activity{

	public static final int RESULT_RESUME = 11;
	public static final int RESULT_MAIN_MENU = 12;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, because Android rejects them
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.game_menu);
		Button resumeBtn = (Button)findViewById(R.id.menuResumeButton);
		resumeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setResult comes before finish so the caller receives this code in its activity
				// result.
				setResult(RESULT_RESUME);
				finish();
			}
		});
		
		Button mainMenuBtn = (Button)findViewById(R.id.menuMainButton);
		mainMenuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_MAIN_MENU);
				finish();
			}
		});
	}
	
}
