/*
 * Shows an information screen, using the small layout when BaseActivity reports a small device.
 * Its one button opens MainScreen and finishes this activity so it is not left on the back stack.
 */
package com.talleto.bubblewrapgame;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class InformationActivity extends BaseActivity {

	private ImageButton mButtonMainMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (isSmallDevice()) {
			setContentView(R.layout.information_layout_small);
		} else {
			setContentView(R.layout.information_layout);
		}
		mButtonMainMenu = (ImageButton) findViewById(R.id.information_activity_button_main_menu);
		mButtonMainMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InformationActivity.this, MainScreen.class);
            startActivity (intent);
            finish();
			}
		});
	}


}
