/*
 * Shows a menu without a title bar. Its resume and main-menu buttons each set their own result
 * code, 11 or 12, and finish, which returns the choice to the activity that started it for a
 * result.
 */
package com.rentanor.android.paid.bubblewrapgame;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.rentanor.android.paid.R;

public class PauseDialogActivity extends Activity {
    /**
     * Leaving with the back key sets neither code, so the caller gets Activity.RESULT_CANCELED.
     */
    public static final int RESUME_RESULT = 11;
    public static final int MAIN_MENU_RESULT = 12;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.game_menu);

        Button resume = (Button) findViewById(R.id.menuResumeButton);
        resume.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                PauseDialogActivity.this.setResult(RESUME_RESULT);

                finish();

            }

        });

        Button mainMenu = (Button) findViewById(R.id.menuMainButton);
        mainMenu.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                PauseDialogActivity.this.setResult(MAIN_MENU_RESULT);

                finish();

            }

        });
    }

}
