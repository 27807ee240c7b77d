/*
 * Asks the player for a display name and returns it to the calling activity. The title comes from
 * the KEY_TITLE extra or is built from the KEY_LOCAL_RECORD score. The button returns the typed
 * name with RESULT_OK and closes the screen, while Back returns it with RESULT_CANCELED.
 */
package com.talleto.bubblewrapgame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class EnterNameActivity extends Activity {

   private EditText enterName;
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

		// The launching intent must carry extras, or getExtras returns null and the next line
		// throws; a missing KEY_LOCAL_RECORD reads as 0.
		Bundle extras = getIntent().getExtras();

      int recordScore = extras.getInt(BWGConstants.KEY_LOCAL_RECORD);
      String title = extras.getString(BWGConstants.KEY_TITLE);

      if (title == null)
        title = "New local record: " + recordScore;

      setContentView(R.layout.enter_name);
      setTitle(title);

      enterName = (EditText) findViewById(R.id.enter_name);
      Button buttonEnterName = (Button) findViewById(R.id.button_enter_name);

      buttonEnterName.setOnClickListener(
              new View.OnClickListener() {
         public void onClick(View v) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();

            bundle.putString(BWGConstants.KEY_DISPLAY_NAME, EnterNameActivity.this.enterName.getText().toString());
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
         }
      });
   }

   /**
    * The cancelled result is set on the key-down of Back, and finishing is left to the default
    * handling through super. The typed name therefore still reaches the caller.
    */
   public boolean dispatchKeyEvent(KeyEvent event) {
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
         if(event.getAction()==KeyEvent.ACTION_DOWN) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();

            bundle.putString(BWGConstants.KEY_DISPLAY_NAME, EnterNameActivity.this.enterName.getText().toString());
            intent.putExtras(bundle);
            setResult(Activity.RESULT_CANCELED, intent);
         }

      return super.dispatchKeyEvent(event);
   }
}
